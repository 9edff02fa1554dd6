/*
 * Tests that WaterDrainDisturbanceModel keeps drain records whose outlets follow their inlet in
 * sid order and drops others with a warning. setUp builds a stub engine over a small proxy grid
 * and picks the first, second, penultimate and last cells in sid order; testVerifyTestingData
 * checks the layout facts the other tests rely on. Each drain test builds a model from property
 * settings plus record strings, calls apply, and compares the kept waterDrainsData with the
 * initialWaterDrainsData it started from. Warnings are caught by attaching a trapping handler to
 * the shared static engine logger.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Reference_OR_BlueRiver_WS10;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WaterDrainDisturbanceModelTest {

	private StubVelmaSimulatorEngine simEngine;
	private GlobalState gS;
	private ISimulatorClock clock;
	
	private Properties wdmProps;

	private int iFirstSidCell;
	private int iSecondSidCell;
	private int iLastSidCell;
	private int iPenultimateSidCell;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		simEngine = new StubVelmaSimulatorEngine();
		gS = simEngine.getGlobalState();
		// Cells are taken by their position in sid order, so the tests do not depend on the grid's
		// actual cell numbers.
		iFirstSidCell = gS.getSidAt(0);
		iSecondSidCell = gS.getSidAt(1);
		iPenultimateSidCell = gS.getSidAt(gS.getSidCount() - 2);
		iLastSidCell = gS.getSidAt(gS.getSidCount() - 1);
		
		// The clock years match the initializeActiveYears range set below.
		clock = new SimulatorClock(2003, 2005);
		
		wdmProps = new Properties();
		wdmProps.setProperty("initializeActiveJdays", "1-366");
		wdmProps.setProperty("initializeActiveLoops", "1");
		wdmProps.setProperty("initializeActiveYears", "2003-2005");
		wdmProps.setProperty("modelClass", "WaterDrainDisturbanceModel");
		// Each test passes its drain records to the model constructor as a list of strings.
		wdmProps.setProperty("waterDrainDataFileName", "NONE");
	}

	@After
	public void tearDown() throws Exception {
		simEngine = null;
		gS = null;
		clock = null;
		wdmProps = null;
	}

	// Are my main test configurations as expected?
	@Test
	public void testVerifyTestingData() {
		Assert.assertThat("last sid cell is the outlet", iLastSidCell, CoreMatchers.equalTo(gS.getOutletI()));
		// Adjacency is found by scanning one cell's neighbour index array for the other cell.
		Assert.assertFalse("first and second sid cells are NOT adjacent",
						Arrays.stream(gS.getAdjacentCellIndices(iSecondSidCell)).anyMatch(i -> i == iFirstSidCell));
		Assert.assertTrue("penultimate and last sid cells ARE adjacent",
						Arrays.stream(gS.getAdjacentCellIndices(iLastSidCell)).anyMatch(i -> i == iPenultimateSidCell));
	}

	@Test
	public void testApply_validatedLatch() {
		String testName = "Checking apply validated latch";
		List<String> drainConfigs = new ArrayList<>();
		List<IDisturbance> dList = new ArrayList<>();
		
		// Record format is inlet, total fraction, outlet count, then outlet/fraction pairs. Here
		// all the water goes from the first sid cell to the last.
		drainConfigs.add(String.format("%1$s,1.0,1,%2$s,1.0", iFirstSidCell, iLastSidCell));

		WaterDrainDisturbanceModel wdm = new WaterDrainDisturbanceModel(wdmProps, drainConfigs);
		Assert.assertThat(testName + ": Before apply, expect NOT validated", wdm.hasBeenValidated(), CoreMatchers.equalTo(false));
		wdm.apply(true, clock, simEngine, dList);
		Assert.assertThat(testName + ": After apply, expect IS validated", wdm.hasBeenValidated(), CoreMatchers.equalTo(true));
	}

	@Test
	public void testApply_sidOutOfOrder() {
		List<String> drainConfigs = new ArrayList<>();
		List<IDisturbance> dList = new ArrayList<>();
		int initialDrainsCount = 0;
		
		String testName = "VALID case: SID first-cell to last-cell";
		drainConfigs.clear();
		drainConfigs.add(String.format("%1$s,1.0,1,%2$s,1.0", iFirstSidCell, iLastSidCell));
		WaterDrainDisturbanceModel wdm = new WaterDrainDisturbanceModel(wdmProps, drainConfigs);
		// This is the size before apply. apply keeps only records that pass validation, so equal
		// sizes mean nothing was dropped.
		initialDrainsCount = wdm.initialWaterDrainsData.size();
		wdm.apply(true, clock, simEngine, dList);
		Assert.assertThat(testName + ": 1 of 1 records OK and kept", wdm.waterDrainsData.size(), CoreMatchers.equalTo(initialDrainsCount));

		String logMessageTrapText = "Drain outlet out-of-sid-order";
		// The handler is attached only after the valid case, and only records whose message
		// contains the trap text are kept in lastRecord.
		LogTrappingHandler trapHandler = new LogTrappingHandler();
		trapHandler.messageTrap = s -> s != null && s.contains(logMessageTrapText);
		trapHandler.setLevel(Level.WARNING);
		// anonLogger is static and shared, so the handler is removed after the check to keep it
		// out of other tests.
		VelmaSimulatorEngine.anonLogger.addHandler(trapHandler);
		
		testName = "INVALID case: SID last-cell to first-cell";
		drainConfigs.clear();
		drainConfigs.add(String.format("%1$s,1.0,1,%2$s,1.0", iLastSidCell, iFirstSidCell));
		wdm = new WaterDrainDisturbanceModel(wdmProps, drainConfigs);
		initialDrainsCount = wdm.initialWaterDrainsData.size();
		wdm.apply(true, clock, simEngine, dList);
		Assert.assertThat(testName + ": 1 of 1 records out-of-sid-order", wdm.waterDrainsData.size(), CoreMatchers.not(CoreMatchers.equalTo(initialDrainsCount)));
		Assert.assertThat(testName + ": zero bad records kept", wdm.waterDrainsData.size(), CoreMatchers.equalTo(0));
		// lastRecord stays null unless a matching message was published during apply.
		Assert.assertTrue(testName + ": out-of-sid-order logged", trapHandler.lastRecord.getMessage().contains(logMessageTrapText));
		VelmaSimulatorEngine.anonLogger.removeHandler(trapHandler);

		testName = "SID CW3-153 case";
		drainConfigs.clear();
		// The inlet is the second sid cell, and the outlets are the last, first and penultimate
		// cells with fractions 0.5 + 0.25 + 0.25 = 1.0. The first cell comes before the inlet in
		// sid order, and the whole record is expected to be dropped.
		drainConfigs.add(String.format("%1$s,1.0,3,%2$s,0.5,%3$s,0.25,%4$s,0.25", iSecondSidCell, iLastSidCell, iFirstSidCell, iPenultimateSidCell));
		wdm = new WaterDrainDisturbanceModel(wdmProps, drainConfigs);
		initialDrainsCount = wdm.initialWaterDrainsData.size();
		wdm.apply(true, clock, simEngine, dList);
		Assert.assertThat(testName + ": zero bad records kept", wdm.waterDrainsData.size(), CoreMatchers.equalTo(0));
		Assert.assertThat(testName + ": 1 of 1 records out-of-sid-order", wdm.waterDrainsData.size(), CoreMatchers.not(CoreMatchers.equalTo(initialDrainsCount)));
		
	}

	
	/**
	 * Stub engine whose getGlobalState returns the proxy grid, so the model under test reads its
	 * cells and sid order from the proxy.
	 */
	class StubVelmaSimulatorEngine extends VelmaSimulatorEngine {
		
		// 24x24 grid built on the flat standard DEM of the Blue River WS10 reference data
		private GlobalStateProxy gS = new GlobalStateProxy(24, 24, 30.0F, 4896005.08068300, 558832.11763088, -9999.0, Reference_OR_BlueRiver_WS10.demStdFlat, 16, 4);
		
		public StubVelmaSimulatorEngine() {
			// The proxy is prepared here, before setUp reads sid cells from it.
			gS.mimicInitializeForRun();
		}

		@Override
		public GlobalState getGlobalState() {
			return gS;
		}

	}
	
	/**
	 * Log handler that remembers the latest record whose message passes messageTrap. messageTrap
	 * must be set before the handler is attached, and flush and close do nothing because nothing
	 * is buffered.
	 */
	class LogTrappingHandler extends Handler {
		public Predicate<String> messageTrap = null;
		public LogRecord lastRecord = null;
		
		@Override
		public void publish(LogRecord record) {
			if (record.getMessage() != null && messageTrap.test(record.getMessage())) {
				lastRecord = record;
			}
		}

		@Override
		public void flush() { /* no-op */ }

		@Override
		public void close() { /* no-op */ }
		
	}
}
