/*
 * Tests the simulator's GlobalState through a GlobalStateProxy built from reference watershed DEM
 * text. They check grid metadata, outlet indexing, delineation, sid ordering, reach mapping, reach
 * contributors and flow accumulation, both against reference arrays and against the separate
 * velmautils engines. Most tests get fresh state from the three private factories, which construct
 * the proxy and then call mimicInitializeForRun. The flow-accumulation tests instead construct the
 * proxy directly and set the flow direction grid themselves. Each reach test calls
 * GlobalState.reachMap before reading iCellToReachMap, reachOutlets or the counts derived from
 * them.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmautils.DelineatorEngine;
import gov.zenleza.velmautils.FlowAccumulatorEngine;
import gov.zenleza.velmautils.FlowAccumulatorLegacyEngine;
import gov.zenleza.velmautils.FlowDirectionEngine;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.ILayeredDataFlt;
import gov.zenleza.velmautils.ITopographicData;
import gov.zenleza.velmautils.ReachMapEngine;
import gov.zenleza.velmautils.Reference_MD_RhodeRiver_WS109;
import gov.zenleza.velmautils.Reference_MD_RhodeRiver_WS109_map2;
import gov.zenleza.velmautils.Reference_OR_BlueRiver_WS10;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * No state is shared between tests, so the lifecycle hooks below are empty and every test builds
 * its own proxy.
 */
public class GlobalStateTest {
   
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Each factory returns a new, fully initialized proxy, so a test that moves the outlet or
	 * remaps reaches cannot affect another test. The two trailing arguments are the outlet row
	 * then column: testGetOutletY and testGetOutletX expect y=20, x=15 from the arguments 20, 15.
	 */
	private GlobalStateProxy createRhodeRiverWS109map2gS() {
		GlobalStateProxy gS = new GlobalStateProxy(
			Reference_MD_RhodeRiver_WS109_map2.demDataText, 
			20, 15);
		// Initialization runs before the proxy is returned, so callers can read fid, sid, fdir and
		// facc straight away.
		gS.mimicInitializeForRun();
		return gS;
	}
	/**
	 * Same outlet arguments as the map2 factory, but built on the Rhode River WS109 DEM that the
	 * reference sid, fdir and reach-contributor arrays in this file describe.
	 */
	private GlobalStateProxy createRhodeRiverWS109gS() {
	    GlobalStateProxy gS = new GlobalStateProxy(
	    		Reference_MD_RhodeRiver_WS109.demDataText, 
	    		20, 15);
		gS.mimicInitializeForRun();
		return gS;
	}
	/**
	 * Blue River WS10 is a 24 by 24 grid (576 cells) with its outlet at x=4, y=16, which is cell
	 * 16*24+4 = 388.
	 */
	private GlobalStateProxy createBlueRiverWS10gS() {
	    GlobalStateProxy gS = new GlobalStateProxy(
	    		Reference_OR_BlueRiver_WS10.demDataText, 
	    		16, 4);
		gS.mimicInitializeForRun();
		return gS;
	}
	
	@Test
	public void testGlobalStateInitForReachMap() {
		final boolean expectThrow = false;
		boolean actualThrow = false;
		// The catch below takes only Exception. A failed assertThat raises AssertionError, which
		// still fails the test directly, so actualThrow records only exceptions thrown while
		// building or reading the state.
		try {
		    GlobalStateProxy gSws10 = createBlueRiverWS10gS();
		    int actualWs10dlnCount = 0;
			// Counts cells whose fid is 1 over all 24*24 = 576 cells. The expected 162 equals the
			// size of the reference delineation and the single-outlet reach size in
			// testGetReachCellCounts.
			for (int iCell=0; iCell<576; iCell++) {
		        if (gSws10.getFidAt(iCell)==1)
		        	actualWs10dlnCount++;
		    }
		    assertThat("ws10 delineation count", actualWs10dlnCount, 
		    		equalTo(162));
		    
		    GlobalStateProxy gSmd10 = createRhodeRiverWS109gS(); 
		    // The DEM check runs through iCell 1778 inclusive, while the sid loop below stops
		    // before 1778.
		    for (int iCell=0; iCell<=1778; iCell++) {
		    	double expect = Reference_MD_RhodeRiver_WS109.demStdFlat[iCell];
		    	double actual = gSmd10.getDemAt(iCell);
		    	String msg = String.format("md10 DEM : iCell=%1$s expect=%2$s actual=%3$s",iCell,expect,actual);
		    	assertThat(msg, actual, equalTo(expect));
		    }
		    for (int iCell=0; iCell<1778; iCell++) {
		    	int expect = Reference_MD_RhodeRiver_WS109.sid[iCell]; 
		    	int actual = gSmd10.getSidAt(iCell);
				String msg = String.format("md10 sid : iCell=%1$s expect=%2$s actual=%3$s",iCell,expect,actual);
		    	assertThat(msg, actual, equalTo(expect));
		    }
		    // 5762 is 86*67, the column and row counts also passed to GridUtils.getCellIndex in
		    // testVerifySidSequence, so the flow direction grid is compared over every cell.
		    for (int iCell=0; iCell<5762; iCell++) {
		    	int expect = Reference_MD_RhodeRiver_WS109.fdir[iCell];
		    	int actual = gSmd10.getFdirAt(iCell);
				String msg = String.format("md10 fdir : iCell=%1$s expect=%2$s actual=%3$s",iCell,expect,actual);
		    	assertThat(msg, actual, equalTo(expect));
		    }
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		assertThat("Can construct GlobalState for ReachMap testing", actualThrow, equalTo(expectThrow));
	}
	@Test
	public void testGlobalStateDelineation() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
	    // Both sides are turned into sets, so this checks only that the same cells are delineated,
	    // not the order in which sid lists them.
	    Set<Integer> expect = new HashSet<>();
	    for (int i=0; i<162; i++)
	    	expect.add(Reference_OR_BlueRiver_WS10.deliJpdemExp[i]);
	    Set<Integer> actual = new HashSet<>();
	    for (int i=0; i<gS.getSidCount(); i++)
	    	actual.add(gS.getSidAt(i));
	    assertThat(actual, equalTo(expect));
	}
	
	@Test
	public void testGetDemAt() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
	    for (int iCell=0; iCell<576; iCell++) {
	    	double expect = Reference_OR_BlueRiver_WS10.demStdFlat[iCell];
	    	double actual = gS.getDemAt(iCell);
	    	String msg = String.format("iCell=%1$s expect=%2$s actual=%3$s",iCell,expect,actual);
	    	assertThat(msg, actual, equalTo(expect));
	    }
	}

	@Test
	public void testGetDemCols() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getColCount(), equalTo(24));
	}

	@Test
	public void testGetDemRows() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getRowCount(), equalTo(24));
	}

	@Test
	public void testGetDemCellCount() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getCellCount(), equalTo(24*24));
	}

	@Test
	public void testGetDemNoDataValue() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getNoDataValue(), equalTo(-9999.0));
	}

	@Test
	public void testGetDemXll() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getXll(), equalTo(558832.11763088));
	}

	@Test
	public void testGetDemYll() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getYll(), equalTo(4.896005080683E06));
	}

	@Test
	public void testGetDemIsLlCenter() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.isLlCenter(), equalTo(false));
	}

	@Test
	public void testGetCellSize() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		assertThat(gS.getCellSize(), equalTo(30.0f));
	}

	@Test
	public void testGetCellArea() {
	    GlobalStateProxy gS = createBlueRiverWS10gS(); 
		float expectArea = 30.0f*30.0f; 
		assertThat(gS.getCellArea(), equalTo(expectArea));
	}

	@Test
	public void testReachMapGlobalStateIntInt() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
		// Maps reaches from the single primary outlet, given as column then row.
		GlobalState.reachMap(gS, gS.getOutletX(), gS.getOutletY());
		for (int iCell=0; iCell<gS.getCellCount(); iCell++) {
		    // The reference marks cells outside every reach with the no-data value, cast to int
		    // (-9999.0 becomes -9999). Such cells are turned into null because iCellToReachMap.get
		    // returns null for a cell with no entry.
		    Integer expectReach = Reference_OR_BlueRiver_WS10.autoDlnReachIds[iCell]==(int)gS.getNoDataValue() ?
		    		null : Reference_OR_BlueRiver_WS10.autoDlnReachIds[iCell];
		    Integer actualReach = gS.iCellToReachMap.get(iCell);
		    String msg = String.format("iCell=%1$s iReach expect=%2$s actual=%3$s",iCell,expectReach,actualReach);
			assertThat(msg, actualReach, equalTo(expectReach));
		}
	}
	
	@Test
	public void testReachMapGlobalStateListOfInteger() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
		// The user outlet list produces several reaches. Cells outside them are again expected to
		// have no map entry.
		List<Integer> reachOutlets = Reference_OR_BlueRiver_WS10.userOutlets;
		GlobalState.reachMap(gS, reachOutlets);
		for (int iCell=0; iCell<gS.getCellCount(); iCell++) {
		    Integer expectReach = Reference_OR_BlueRiver_WS10.userDlnReachIds[iCell]==(int)gS.getNoDataValue() ?
		    		null : Reference_OR_BlueRiver_WS10.userDlnReachIds[iCell];
		    Integer actualReach = gS.iCellToReachMap.get(iCell);
		    String msg = String.format("userDln: iCell=%1$s iReach expect=%2$s actual=%3$s",iCell,expectReach,actualReach);
			assertThat(msg, actualReach, equalTo(expectReach));
		}
		// A fresh proxy is needed because reachMap has already filled this one's maps.
		gS = createBlueRiverWS10gS();
		reachOutlets = new ArrayList<Integer>();
		// getCellIndex(4, 16) is the primary outlet itself. With it as the only outlet, every
		// delineated cell (fid 1) should land in reach 0 and every other cell should be unmapped.
		reachOutlets.add(gS.getCellIndex(4, 16));
		GlobalState.reachMap(gS, reachOutlets);
		for (int iCell=0; iCell<gS.getCellCount(); iCell++) {
		    Integer expectReach = gS.getFidAt(iCell)==1 ? 0 : null;
		    Integer actualReach = gS.iCellToReachMap.get(iCell);
		    String msg = String.format("singleDln: iCell=%1$s iReach expect=%2$s actual=%3$s",iCell,expectReach,actualReach);
			assertThat(msg, actualReach, equalTo(expectReach));
		}
	}

	
	
	@Test
	public void testGlobalStateVsReachMapEngine() {
	    GlobalStateProxy gS = createRhodeRiverWS109map2gS();
		// Outlet cell indices on the 86-column map2 grid. 1735 is 20*86+15, the primary outlet
		// used as iPrime in testGlobalStateVsFlowAccumulatorEngine.
		List<Integer> subOutlets = Arrays.asList(
				1735,1736,1822,1823,1909,1997, 2083,2082,2257,2256, 2347,2433,2866,2865, 2954,3040,
				2270,2356,2357,2443,  3390,3476,3060,3059,  3505,3590);

		// Both implementations get the same outlets, and their three outputs must match as whole
		// collections.
		GlobalState.reachMap(gS, subOutlets);
		
		ReachMapEngine.ReachMapResults rmr = ReachMapEngine.doReachMapping(gS, subOutlets);
		
		assertThat("iCellToReachMap", gS.iCellToReachMap, equalTo(rmr.iCellToReachMap));
		assertThat("reachOutlets", gS.reachOutlets, equalTo(rmr.reachOutlets));
		assertThat("reachTree", gS.reachTree, equalTo(rmr.reachTree));

		// reachOutlets is a map whose values are outlet cells, so each supplied outlet is looked
		// up by value.
		for (int iOutlet : subOutlets) {
			String msg = new StringBuilder().append("iOutlet=").append(iOutlet).append(" in gS.ReachOutlets").toString();
			assertTrue(msg, gS.reachOutlets.containsValue(iOutlet));
		}
		assertThat("check outlets count", gS.reachOutlets.size(), equalTo(subOutlets.size()));  // assume reachMap contains all outlets

		// confirm ability to detect differences
		rmr.iCellToReachMap.put(-1, -1);   
		// Adding a key to the engine's map and expecting inequality shows that the equalTo
		// comparison above would catch a difference.
		assertThat("differing iCellToReachMap", gS.iCellToReachMap, not(equalTo(rmr.iCellToReachMap)));
	}
	
	
	
	@Test
	public void testGetAllReachContributors() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
		List<Integer> reachOutlets = Reference_OR_BlueRiver_WS10.userOutlets;
		GlobalState.reachMap(gS, reachOutlets);
		// Expected contributor sets for the three user reaches: reach 0 is fed by reaches 1 and 2,
		// which have no contributors. TreeSet and the returned sets compare by Set.equals, so
		// their ordering does not matter.
		Map<Integer,Set<Integer>> expect = new HashMap<Integer,Set<Integer>>();
		expect.put(0, new TreeSet<Integer>(Arrays.asList(1,2)));
		expect.put(1, new TreeSet<Integer>());
		expect.put(2, new TreeSet<Integer>());
		Map<Integer,Set<Integer>> actual = GlobalState.getAllReachContributors(gS);
		// Key counts are compared first because the loop below walks only the expected keys and
		// would not notice extra keys in the actual map.
		assertThat("Same size keysets", actual.keySet().size(), equalTo(expect.keySet().size()));
		for (int expectKey : expect.keySet()) {
			Set<Integer> expectVal = expect.get(expectKey);
			Set<Integer> actualVal = actual.get(expectKey);
			String msg = String.format("expectKey=%1$s expectVal=%2$s actualVal=%3$s",expectKey,expectVal,actualVal);
			assertThat(msg, actualVal, equalTo(expectVal));
		}
		gS = createRhodeRiverWS109gS();
		// The Rhode River case uses the single primary outlet and compares against the reference
		// contributor map.
		GlobalState.reachMap(gS, gS.getOutletX(), gS.getOutletY());
		expect = Reference_MD_RhodeRiver_WS109.reachContributors;
		actual = GlobalState.getAllReachContributors(gS);
		assertThat("Same size keysets", actual.keySet().size(), equalTo(expect.keySet().size()));
		for (int expectKey : expect.keySet()) {
			Set<Integer> expectVal = expect.get(expectKey);
			Set<Integer> actualVal = actual.get(expectKey);
			String msg = String.format("expectKey=%1$s expectVal=%2$s actualVal=%3$s",expectKey,expectVal,actualVal);
			assertThat(msg, actualVal, equalTo(expectVal));
		}
	}

	@Test
	public void testGetAllReachContributorIds() {
	    GlobalStateProxy gS = createRhodeRiverWS109gS();
		GlobalState.reachMap(gS, gS.getOutletX(), gS.getOutletY());
		// Checks one reach on its own, so getAllReachContributorIds must agree with entry 10 of
		// the full reference map.
		Set<Integer> expect = Reference_MD_RhodeRiver_WS109.reachContributors.get(10);
		Set<Integer> actual = GlobalState.getAllReachContributorIds(10, gS);
		assertThat("iReach=10", actual, equalTo(expect));
	}

	@Test
	public void testGetReachCellCounts() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
		List<Integer> reachOutlets = Reference_OR_BlueRiver_WS10.userOutlets;
		GlobalState.reachMap(gS, reachOutlets);
		Map<Integer,Integer> expectCounts = new HashMap<Integer,Integer>(); 
		// The three user reaches hold 96+27+39 = 162 cells, the same total as the single-outlet
		// case below, so splitting into reaches neither loses nor duplicates delineated cells.
		expectCounts.put(0, 96);
		expectCounts.put(1, 27);
		expectCounts.put(2, 39);
		Map<Integer,Integer> actualCounts = GlobalState.getReachCellCounts(gS);
		assertThat("userDln", actualCounts, equalTo(expectCounts));
		gS = createBlueRiverWS10gS();
		reachOutlets = new ArrayList<Integer>();
		reachOutlets.add(gS.getCellIndex(4, 16));
		GlobalState.reachMap(gS, reachOutlets);
		expectCounts = new HashMap<Integer,Integer>(); 
		expectCounts.put(0, 162);
		actualCounts = GlobalState.getReachCellCounts(gS);
		assertThat("singleDln", actualCounts, equalTo(expectCounts));
	}

	@Test
	public void testGetOutletX() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
		assertThat("BlueRiver_WS10", gS.getOutletX(), equalTo(4));
		gS = createRhodeRiverWS109gS();
		assertThat("RhodeRiver_WS109", gS.getOutletX(), equalTo(15));
	}
	@Test
	public void testGetOutletY() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
		assertThat("BlueRiver_WS10", gS.getOutletY(), equalTo(16));
		gS = createRhodeRiverWS109gS();
		assertThat("RhodeRiver_WS109", gS.getOutletY(), equalTo(20));
	}
	@Test
	public void testGetOutletI() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
	    // Row-major index with 24 columns: 16*24+4 = 388. For Rhode River, 86 columns give
	    // 20*86+15 = 1735.
	    int iActual = 16*24+4;
		assertThat("BlueRiver_WS10", gS.getOutletI(), equalTo(iActual));
		gS = createRhodeRiverWS109gS();
		iActual = 20*86+15;
		assertThat("RhodeRiver_WS109", gS.getOutletI(), equalTo(iActual));
	}

	@Test
	public void testSetOutletX() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
	    // Moving the outlet must change the derived index. Blue River becomes 16*24+5 = 389, and
	    // Rhode River becomes 20*86+16 = 1736.
	    int xExpect = gS.getOutletX()+1;
	    gS.setOutletX(xExpect);
	    int iActual = 16*24+xExpect;
		assertThat("BlueRiver_WS10", gS.getOutletI(), equalTo(iActual));
		
		gS = createRhodeRiverWS109gS();
	    xExpect = gS.getOutletX()+1;
	    gS.setOutletX(xExpect);
		iActual = 20*86+xExpect;
		assertThat("RhodeRiver_WS109", gS.getOutletI(), equalTo(iActual));
	}

	@Test
	public void testSetOutletY() {
	    GlobalStateProxy gS = createBlueRiverWS10gS();
	    // Moving up one row lowers the index by one row width: 15*24+4 = 364 for Blue River, and
	    // 19*86+15 = 1649 for Rhode River.
	    int yExpect = gS.getOutletY()-1;
	    gS.setOutletY(yExpect);
	    int iActual = yExpect*24+4;
		assertThat("BlueRiver_WS10", gS.getOutletI(), equalTo(iActual));

		gS = createRhodeRiverWS109gS();
	    yExpect = gS.getOutletY()-1;
	    gS.setOutletY(yExpect);
		iActual = yExpect*86+15;
		assertThat("RhodeRiver_WS109", gS.getOutletI(), equalTo(iActual));
	}
	
	@Test
	public void testFlowAccumulatorLegacyEngineCfacc() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
		    // Built without mimicInitializeForRun, so only the DEM is loaded. The flow direction
		    // grid is set explicitly before any accumulation.
		    GlobalStateProxy gS = new GlobalStateProxy(
		    		Reference_OR_BlueRiver_WS10.demDataText, 
		    		16, 4);
			FlowDirectionEngine.setFdirGrid(gS);
			// The legacy engine returns a new facc array rather than storing it in the state, so
			// the double[] overload of confirmGridData checks it.
			double[] vfacc = FlowAccumulatorLegacyEngine.createFacc(gS);
		    confirmGridData("OR_BlueRiver_WS10", vfacc, Reference_OR_BlueRiver_WS10.facc);
		} catch (Exception e) {
			actualThrow = true;
		    e.printStackTrace();
		}
		assertThat("OR_BlueRiver_WS10: Should NOT throw", actualThrow, equalTo(expectThrow));
		
		expectThrow = false;
		actualThrow = false;
		try {
		    GlobalStateProxy gS = new GlobalStateProxy(
			    Reference_MD_RhodeRiver_WS109.demDataText, 
				20, 15);
			FlowDirectionEngine.setFdirGrid(gS);
			double[] vfacc = FlowAccumulatorLegacyEngine.createFacc(gS);
		    confirmGridData("MD_RhodeRiver_WS109", vfacc, Reference_MD_RhodeRiver_WS109.vfacc);
		} catch (Exception e) {
			actualThrow = true;
		    e.printStackTrace();
		}
		assertThat("MD_RhodeRiver_WS109: Should NOT throw", actualThrow, equalTo(expectThrow));
		}

	
	@Test
	public void testFlowAccumulatorEngineCfaccNew() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
		    GlobalStateProxy gS = new GlobalStateProxy(
		    		Reference_OR_BlueRiver_WS10.demDataText, 
		    		16, 4);
			FlowDirectionEngine.setFdirGrid(gS);
			// This engine stores its result in the state, and confirmFaccData reads it back
			// through getFaccAt. Both extra arguments are passed as null here.
			FlowAccumulatorEngine.setFaccGrid(gS, null, null);
		    confirmFaccData("OR_BlueRiver_WS10", gS, Reference_OR_BlueRiver_WS10.facc);
		} catch (Exception e) {
			actualThrow = true;
		    e.printStackTrace();
		}
		assertThat("OR_BlueRiver_WS10: Should NOT throw", actualThrow, equalTo(expectThrow));
		
		expectThrow = false;
		actualThrow = false;
		try {
		    GlobalStateProxy gS = new GlobalStateProxy(
		    		Reference_MD_RhodeRiver_WS109.demDataText, 
		    		20, 15);
			FlowDirectionEngine.setFdirGrid(gS);
			FlowAccumulatorEngine.setFaccGrid(gS, null, null);
		    confirmFaccData("MD_RhodeRiver_WS109", gS, Reference_MD_RhodeRiver_WS109.vfacc);
		} catch (Exception e) {
			actualThrow = true;
		    e.printStackTrace();
		}
		assertThat("MD_RhodeRiver_WS109: Should NOT throw", actualThrow, equalTo(expectThrow));
	}
	
	@Test
	public void testGlobalStateVsFlowAccumulatorEngine() {
		// test should confirm that two methods of computing facc each (a) are consistent with one another
		// and (b) get the expected result.
		
		final int iPrime = 1735;
		// SOLO_MODE uses only the primary outlet 1735. MULTI_MODE uses the reference outlet list.
		// HashMap gives no iteration order for the enum keys, but each mode builds its own proxy,
		// so order does not matter.
		Map<GlobalState.ReachMappingMode,List<Integer>> modeOutlets = new HashMap<>();
		modeOutlets.put(GlobalState.ReachMappingMode.SOLO_MODE, 
				Arrays.asList(new Integer[] {iPrime}));
		modeOutlets.put(GlobalState.ReachMappingMode.MULTI_MODE, 
				Reference_MD_RhodeRiver_WS109_map2.initialReachOutlets);
		
		for (GlobalState.ReachMappingMode rmode : modeOutlets.keySet()) {
			List<Integer> subOutlets = modeOutlets.get(rmode);
		    GlobalStateProxy gS = new GlobalStateProxy(
			    Reference_MD_RhodeRiver_WS109_map2.demDataText, 
				20, 15);
		    FlowDirectionEngine.setFdirGrid(gS);
		    // The mode is set on the proxy before delineation and facc are computed.
		    gS.reachMode = rmode;
			
			// Delineation starts from the containing outlet, and the fid grid is written from
			// those cells before facc and sid are derived from the same cell list.
			gS.dependencyData.SetContainingOutlet(iPrime);
		    List<Integer> dlnCells = DelineatorEngine.createDelineation(gS, gS.dependencyData.GetContainingOutlet());
		    DelineatorEngine.setFidGrid(gS, dlnCells);
		    // facc must be consistent with gs.ireachMap, gs.reachOutlets, gs.sid
			GlobalState.setFaccGrid(gS, gS.iCellToReachMap, gS.dependencyData.GetContainingOutlet());   
		    gS.sid = DelineatorEngine.createSid(gS, dlnCells);
		    // these older methods should create same results:
		    ReachMapEngine.ReachMapResults rmr = ReachMapEngine.doReachMapping(gS,subOutlets);
		    List<Integer> faeSid = DelineatorEngine.createSid(gS, dlnCells);
		    double[] faeFacc = FlowAccumulatorEngine.createFaccGrid(
		    		gS, faeSid, rmr.iCellToReachMap, null);
		    // checks
			assertThat(rmode+" check iCellToReachMap", gS.iCellToReachMap, equalTo(rmr.iCellToReachMap));
		    // Sid is compared by position, so both must list the cells in the same order, not just
		    // the same set.
		    assertThat(rmode+" check sid sizes",	gS.getSidCount(), equalTo(faeSid.size()));
		    for (int iSid=0; iSid<faeSid.size(); iSid++) {
		    	String msg = new StringBuilder().append("iSid=").append(iSid)
		    			.append(" gSsid=").append(gS.getSidAt(iSid))
		    			.append(" faeSid=").append(faeSid.get(iSid)).toString();
		    	assertThat(msg, gS.getSidAt(iSid), equalTo(faeSid.get(iSid)));
		    }
			assertThat("rmode + check facc sizes", gS.getCellCount(), equalTo(faeFacc.length));
			for (int iCell=0; iCell<gS.getCellCount(); iCell++) {
				String msg = new StringBuilder().append("gs-vs-created facc: iCell=").append(iCell)
						.append(" gsFacc=").append(gS.getFaccAt(iCell))
						.append(" faeFacc=").append(faeFacc[iCell]).toString();
			    assertThat(msg, gS.getFaccAt(iCell), equalTo(faeFacc[iCell]));
			}
			// Only the multi-outlet run has a reference grid. The solo run is checked only for
			// agreement between the two implementations.
			if (rmode==GlobalState.ReachMappingMode.MULTI_MODE) { // confirm against reference facc grid
				for (int iCell=0; iCell<gS.getCellCount(); iCell++) {
					double refFacc = Reference_MD_RhodeRiver_WS109_map2.vfaccMulti[iCell]; 
					String msg = new StringBuilder().append("created-vs-reference facc: iCell=").append(iCell)
							.append(" faeFacc=").append(faeFacc[iCell])
							.append(" refFacc=").append(refFacc).toString();
				    assertThat(msg, faeFacc[iCell], equalTo(refFacc));
				}
			}
		}
	}


	@Test
	public void testVerifySidSequence() {
	    // Built directly so that the sid is initialized without the verification step, which this
	    // test then calls itself.
	    GlobalStateProxy gS = new GlobalStateProxy(
	    			Reference_MD_RhodeRiver_WS109_map2.demDataText, 
	    			20, 
	    			15);
	    gS.mimicInitializeForRunWithoutSidVerify();

	    // Cell index of x=15, y=20 on the 86 by 67 map2 grid, expected to equal 1735.
	    final int expectOutletI = GridUtils.getCellIndex(15, 20, 86, 67);  // primary outlet: x==15, y==20
		assertThat("primary outlet", gS.getOutletI(), equalTo(expectOutletI));
	    assertThat("sid size", gS.getSidCount(), equalTo(Reference_MD_RhodeRiver_WS109_map2.sid.length));
	    for (int iSid=0; iSid<Reference_MD_RhodeRiver_WS109_map2.sid.length; iSid++) {
	    	String msg = new StringBuilder().append("sid value at iSid=").append(iSid).toString();
			assertThat(msg, gS.getSidAt(iSid), equalTo(Reference_MD_RhodeRiver_WS109_map2.sid[iSid]));
	    }
	    
	    // confirm consistency check on sid format
	    
	    Exception actualEx = null;
	    try {
	    	GlobalState.verifySidSequence(gS);
	    } catch (Exception ex) {
		    actualEx = ex;
	    }
	    assertNull("expect valid sid: NO exception", actualEx);	    

	    // confirm ability to detect invalid sids via consistency check
	    
	    actualEx = null;
	    // Swapping two interior entries breaks the order that verifySidSequence checks. A
	    // RuntimeException is expected, and the assertion below tells it apart from a checked
	    // exception.
	    gS.swapSidIndices(100, 200);
	    try {
	    	GlobalState.verifySidSequence(gS);
	    } catch (Exception ex) {
		    actualEx = ex;
	    }
	    assertNotNull("expect INVALID sid: (swapped 2 interior cells)", actualEx);
	    assertTrue("expect RuntimException: (swapped 2 interior cells)", actualEx instanceof RuntimeException);
	    // restore sid
	    gS.swapSidIndices(100,200);	  

	    actualEx = null;
	    // Swapping the first two entries is checked separately, because position 0 is an edge case
	    // in the sequence. Swapping 100 and 200 again first undid the earlier change, since a swap
	    // is its own inverse.
	    gS.swapSidIndices(0,1);
	    try {
	    	GlobalState.verifySidSequence(gS);
	    } catch (Exception ex) {
		    actualEx = ex;
	    }
	    assertNotNull("expect INVALID sid: (swapped first two cells)", actualEx);
	    assertTrue("expect RuntimException: (swapped first two cells)", actualEx instanceof RuntimeException);
	    // don't bother restoring
	}
	
	@Test
	public void testILayeredDataReflection() {
		// step through the fields within the ISpatialDataProvider, and confirm that the name of the field exists
		String dataSourceName = "SnowDepth";
		// A plain GlobalState is used here, because the search runs over the runtime class's own
		// declared fields.
		GlobalState gS = new GlobalState();
		ISpatialDataProvider iProviderClass = gS;
		Exception caughtException = null;
		boolean isFound = false;
		try {
		    // getDeclaredFields returns only fields declared in the class itself, not inherited
		    // ones. setAccessible lets private fields be inspected.
		    Field[] fields = iProviderClass.getClass().getDeclaredFields();
		    for (Field field : fields) {
				field.setAccessible(true);
				// if it is an ILayeredData object, check for a matching name
				if (field.getType() == ILayeredDataFlt.class) {
					if (field.getName() == dataSourceName) {
						isFound = true;
						break;
					}
				}
		    }
		} catch (Exception ex) {
			caughtException = ex;
		}
		assertThat("expect no exception", caughtException, equalTo(null));
		assertThat("field exists", isFound, equalTo(true));
	}
	
	//----------------------------------------------------------------------------------------------------------
	
	   protected static void confirmGridData(String prefix, int[] actualValues, int[] expectValues) {
	        // Iterates over the expected array's length. Extra actual values are ignored, and a
	        // shorter actual array throws ArrayIndexOutOfBoundsException.
	        for (int iCell=0; iCell<expectValues.length; iCell++) {
	            int expect = expectValues[iCell];
	            int actual = actualValues[iCell];
	            String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s",prefix,iCell,expect,actual);
	            assertThat(msg, actual, equalTo(expect));
	        }
	    }

	    /**
	     * equalTo on boxed doubles uses Double.equals, so values must match exactly. Double.equals
	     * also treats NaN as equal to NaN and 0.0 as unequal to -0.0.
	     */
	    protected static void confirmGridData(String prefix, double[] actualValues, double[] expectValues) {
	        for (int iCell=0; iCell<expectValues.length; iCell++) {
	            double expect = expectValues[iCell];
	            double actual = actualValues[iCell];
	            String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s",prefix,iCell,expect,actual);
	            assertThat(msg, actual, equalTo(expect));
	        }
	    }

	    /**
	     * Reads accumulation through the topographic interface, so it works for any implementation
	     * that stores facc rather than returning an array.
	     */
	    protected static void confirmFaccData(String prefix,
	                                          ITopographicData topoActual, double[] expectValues) {
	        for (int iCell=0; iCell<expectValues.length; iCell++) {
	            double expect = expectValues[iCell];
	            double actual = (double)topoActual.getFaccAt(iCell);
	            String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s",prefix,iCell,expect,actual);
	            assertThat(msg, actual, equalTo(expect));
	        }
	    }

	    /**
	     * Compares two topographic objects cell by cell over the expected object's cell count.
	     */
	    protected static void confirmFaccData(
	            String prefix, ITopographicData topoActual, ITopographicData topoExpect) {
	        for (int iCell=0; iCell<topoExpect.getCellCount(); iCell++) {
	            double expect = (double)topoExpect.getFaccAt(iCell);
	            double actual = (double)topoActual.getFaccAt(iCell);
	            String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s",prefix,iCell,expect,actual);
	            assertThat(msg, actual, equalTo(expect));
	        }
	    }
}
