package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ClValue;
import gov.zenleza.velmautils.DdValue;
import gov.zenleza.velmautils.DelineatorEngine;
import gov.zenleza.velmautils.DoubleArrayLineLoader;
import gov.zenleza.velmautils.FlowAccumulatorEngine;
import gov.zenleza.velmautils.FlowDirectionEngine;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Reference_MD_RhodeRiver_WS109;
import gov.zenleza.velmautils.SpatialFileHeader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests that CellDataWriterManager.load keeps one writer per valid location. It drops entries
 * whose name or cell repeats an earlier one, and entries whose x or y falls outside the DEM grid.
 */
public class CellDataWriterManagerTest {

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
   * Three distinct names at three distinct on-grid cells, so each must yield exactly one writer.
   */
  @Test
  public void testLoadValid() {
    // Create a simulator engine with the data we need.
    StubVelmaSimulatorEngine stubSimEngine = new StubVelmaSimulatorEngine(Reference_MD_RhodeRiver_WS109.demDataText, 20, 15);

    // Create the simulator configuration to contain the
    // cell writer data.
    List<String> cwTexts = Arrays.asList("one:1:1", 
                                         "two:3:5", 
                                         "three:2:8");
    ISimulatorConfiguration stubSimConfig = createStubSimConfig(cwTexts);
    
    // Now load the cell data writers
    CellDataWriterManager cdwm = new CellDataWriterManager();
    cdwm.load(stubSimEngine, stubSimConfig);
    
    // To verify that the cell data writers were loaded correctly,
    // we use the global state and the location data from the
    // cell writer config data input texts.
    GlobalState gS = stubSimEngine.getGlobalState();
    for (String cwText : cwTexts) {
      String[] cwFields = cwText.split(":");
      // Converts the x:y pair in the text to the flat cell index that hasWriterAt expects.
      int iCell = getCellIndex(gS, cwText);

      Assert.assertTrue(new StringBuilder().append("Has cellwriter at iCell=").append(iCell).toString(), 
                        cdwm.hasWriterAt(iCell));
      
      int xCell = Integer.parseInt(cwFields[1]);
      int yCell = Integer.parseInt(cwFields[2]);
      List<CellDataWriter> writers = cdwm.getWritersAt(xCell, yCell);
      Assert.assertThat("One (and only 1) writer at location", writers.size(), 
                        org.hamcrest.CoreMatchers.equalTo(Integer.valueOf(1)));
      CellDataWriter cdw = writers.get(0);
      // The trailing space keeps a short name from matching a longer one. For example, "=one "
      // does not match "=ones ".
      String targetText = String.format("=%s ", cwFields[0]);
      Assert.assertTrue("Specified name appears in details text", 
                        cdw.getDetailsText().contains(targetText));
    }
  }

  @Test
  public void testLoadDupNames() {
    // Create a simulator engine with the data we need.
    StubVelmaSimulatorEngine stubSimEngine = new StubVelmaSimulatorEngine(Reference_MD_RhodeRiver_WS109.demDataText, 20, 15);

    // Create the simulator configuration to contain the
    // cell writer data. The two "one" entries define different locations.
    List<String> cwTexts = Arrays.asList("one:1:1", 
                                         "two:3:5",
                                         "one:2:8", 
                                         "four:10:10");
    ISimulatorConfiguration stubSimConfig = createStubSimConfig(cwTexts);

    // Create a cell data writer manager and load the data.
    CellDataWriterManager cdwm = new CellDataWriterManager();
    cdwm.load(stubSimEngine, stubSimConfig);

    // To verify that the cell data writers were loaded correctly,
    // we use the global state and the location data from the
    // cell writer config data input texts.
    GlobalState gS = stubSimEngine.getGlobalState();

    // Four entries with one repeated name leave three writers. Which of the two "one" entries is
    // kept is not fixed here.
    Assert.assertThat("After load call, only 3 of the 4 writers should be present.",
                      cdwm.size(),
                      CoreMatchers.equalTo(Integer.valueOf(3)));

    // Either of the two "one" writers may have been kept; the other
    // one must be gone.
    int iDup0 = getCellIndex(gS, cwTexts.get(0));
    int iDup2 = getCellIndex(gS, cwTexts.get(2));
    // Whichever "one" cell still has a writer is the kept one, so the other must be empty.
    int iDropped = (cdwm.hasWriterAt(iDup0)) ? iDup2 : iDup0;

    Assert.assertThat(String.format("Dropped duplicate writer i%1$s", iDropped),
                      Boolean.valueOf(cdwm.hasWriterAt(iDropped)),
                      CoreMatchers.equalTo(Boolean.valueOf(false)));
  }
  
  @Test
  public void testLoadDupLocations() {
    // Create a simulator engine with the data we need.
    StubVelmaSimulatorEngine stubSimEngine = new StubVelmaSimulatorEngine(Reference_MD_RhodeRiver_WS109.demDataText, 20, 15);

    // Create the simulator configuration to contain the
    // cell writer data. The two "10:10" entries define different names.
    List<String> cwTexts = Arrays.asList("one:1:1", 
                                         "two:3:5",
                                         "three:10:10", 
                                         "four:10:10");
    ISimulatorConfiguration stubSimConfig = createStubSimConfig(cwTexts);

    // Create a cell data writer manager and load the data.
    CellDataWriterManager cdwm = new CellDataWriterManager();
    cdwm.load(stubSimEngine, stubSimConfig);

    // Same cell under two names: only one writer may remain at 10:10.
    Assert.assertThat("After load call, only 3 of the 4 writers should be present.",
                      cdwm.size(),
                      CoreMatchers.equalTo(Integer.valueOf(3)));
    
    // To check for the loaded content, just verify that we have only one
    // writer at that location.
    int xDup = Integer.parseInt(cwTexts.get(2).split(":")[1]);
    int yDup = Integer.parseInt(cwTexts.get(2).split(":")[2]);
    List<CellDataWriter> writers = cdwm.getWritersAt(xDup, yDup);
    Assert.assertThat("1 (and only 1) writer at duplicate location", writers.size(),
                      CoreMatchers.equalTo(Integer.valueOf(1)));
  }
  
  @Test
  public void testLoadOffGrid() {
    // Create a simulator engine with the data we need.
    StubVelmaSimulatorEngine stubSimEngine = new StubVelmaSimulatorEngine(Reference_MD_RhodeRiver_WS109.demDataText, 20, 15);
    GlobalState gS = stubSimEngine.getGlobalState();

    // Create the simulator configuration to contain the
    // cell writer data. Four entries, three will be off the grid.
    String cwOffGrid0 = new StringBuilder().append("one:").append(gS.getColCount()).append(":1").toString();
    String cwOffGrid1 = new StringBuilder().append("two:1:").append(gS.getRowCount()).toString();
    String cwOffGrid2 = new StringBuilder().append("three:").append(gS.getColCount()).append(":").append(gS.getRowCount()).toString();
    List<String> cwTexts = Arrays.asList(cwOffGrid0, 
                                         cwOffGrid1,
                                         cwOffGrid2, 
                                         "four:10:10");
    ISimulatorConfiguration stubSimConfig = createStubSimConfig(cwTexts);

    // Create a cell data writer manager and load the data.
    CellDataWriterManager cdwm = new CellDataWriterManager();
    cdwm.load(stubSimEngine, stubSimConfig);

    Assert.assertThat("After load call, only 1 of the 4 writers should be present.",
                      cdwm.size(),
                      CoreMatchers.equalTo(Integer.valueOf(1)));
    
    // To check for the loaded content, just verify that we have only one
    // writer at that location.
    String[] fields = cwTexts.get(3).split(":");
    int xCell = Integer.parseInt(fields[1]);
    int yCell = Integer.parseInt(fields[2]);
    List<CellDataWriter> writers = cdwm.getWritersAt(xCell, yCell);
    Assert.assertThat("One (and only 1) writer at location", writers.size(), 
                      CoreMatchers.equalTo(Integer.valueOf(1)));
    
    // Check to verify that the loaded writer is the one we expect.
    CellDataWriter cdw = writers.get(0);
    String targetText = String.format("=%s ", fields[0]);
    Assert.assertTrue("Specified name appears in details text", 
                      cdw.getDetailsText().contains(targetText));
  }

  @Test
  public void testLoadMultiBad() {
    // Create a simulator engine with the data we need.
    StubVelmaSimulatorEngine stubSimEngine = new StubVelmaSimulatorEngine(Reference_MD_RhodeRiver_WS109.demDataText, 20, 15);
    GlobalState gS = stubSimEngine.getGlobalState();

    // Create the simulator configuration to contain the
    // cell writer data. Three entries, two of them off the grid at the same location.
    String cwOffGrid1 = new StringBuilder().append("one:").append(gS.getColCount()).append(":").append(gS.getRowCount()).toString();
    // Both entries name the same off-grid cell. Neither may survive, so only "three" is counted.
    String cwOffGrid2 = new StringBuilder().append("two:").append(gS.getColCount()).append(":").append(gS.getRowCount()).toString();
    List<String> cwTexts = Arrays.asList(cwOffGrid1, 
                                         cwOffGrid2,
                                         "three:10:10");
    ISimulatorConfiguration stubSimConfig = createStubSimConfig(cwTexts);

    // Create a cell data writer manager and load the data.
    CellDataWriterManager cdwm = new CellDataWriterManager();
    cdwm.load(stubSimEngine, stubSimConfig);

    Assert.assertThat("After load call, only 1 of the 3 writers should be present.",
                      cdwm.size(),
                      CoreMatchers.equalTo(Integer.valueOf(1)));
    
    // To check for the loaded content, just verify that we have only one
    // writer at that location.
    String[] fields = cwTexts.get(2).split(":");
    int xCell = Integer.parseInt(fields[1]);
    int yCell = Integer.parseInt(fields[2]);
    List<CellDataWriter> writers = cdwm.getWritersAt(xCell, yCell);
    Assert.assertThat("One (and only 1) writer at location", writers.size(), 
                      CoreMatchers.equalTo(Integer.valueOf(1)));
    
    // Check to verify that the loaded writer is the one we expect.
    CellDataWriter cdw = writers.get(0);
    String targetText = String.format("=%s ", fields[0]);
    Assert.assertTrue("Specified name appears in details text", 
                      cdw.getDetailsText().contains(targetText));
  }
  
  /**
   * Engine whose global state is built from in-memory DEM text rather than a run configuration.
   */
  class StubVelmaSimulatorEngine extends VelmaSimulatorEngine {
    private StubGlobalState ownGlobalState;
    
    /**
     * Argument order is y before x. The tests pass 20, 15, giving outlet y = 20 and outlet x = 15.
     */
    public StubVelmaSimulatorEngine(String demFileAsText, int outy, int outx) {
      super();
      this.ownGlobalState = new StubGlobalState(demFileAsText, outy, outx);
      // The grids must be built here, before load is called, so writer locations can be checked
      // against a delineated watershed.
      this.ownGlobalState.mimicInitializeForRun();
    }
    
    @Override
    public GlobalState getGlobalState() {
      return this.ownGlobalState;
    }
    
    @Override
    public List<IContaminantModel> getContaminants() {
      // Returns a new empty list on every call, so load sees no contaminants.
      return new ArrayList<IContaminantModel>();
    }
  }
  
  class StubGlobalState extends GlobalState {
    public StubGlobalState(String demFileAsText, int outy, int outx) {
      super();
      // The same text is read twice. The first pass consumes the header lines, and the second
      // starts from the top again and skips demHeaderLineCount lines. Exceptions are only printed,
      // so a bad DEM shows up later as failures in the grid setup.
      try (BufferedReader rdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(demFileAsText.getBytes())))) {
        initializeDemHeaderData(rdr);
      } catch (Exception exAll) {
        exAll.printStackTrace();
      }
      
      // Load the data for the loaded file.
      try (BufferedReader rdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(demFileAsText.getBytes())))) {
        inputDemElevationData(rdr);
      } catch (Exception exAll) {
        exAll.printStackTrace();
      }
      
      this.setOutletX(outx);
      this.setOutletY(outy);
      this.forcing_start = 1997;
      this.forcing_end = 1999;
      this.syear = 1997;
      this.eyear = 1999;
    }
    
    /**
     * Stays -1 until a header has loaded. inputDemElevationData relies on it to skip the header,
     * so it must run after initializeDemHeaderData.
     */
    private int demHeaderLineCount = -1;
    
    public void initializeDemHeaderData(BufferedReader rdr) throws Exception {
      SpatialFileHeader demHeader = new SpatialFileHeader();
      this.demHeaderLineCount = demHeader.load(rdr);
      // SpatialFileHeader.load returns -1 when no header could be read. Grid sizes would then be
      // unset, so loading stops here.
      if (this.demHeaderLineCount != -1) {
        this.ncol = demHeader.getColCount();
        this.nrow = demHeader.getRowCount();
        this.cell = demHeader.getCellSize();
        this.xllOrigin = demHeader.getXll();
        this.yllOrigin = demHeader.getYll();
        this.isLlCenter = demHeader.isLlCenter();
        this.demNoDataValue = demHeader.getNoDataValue();
        this.ddVelma = new DdValue(this.cell);
        this.clVelma = new ClValue(this.cell);
      } else {
        throw new RuntimeException("Cannot load DEM file from stream");
      }
    }

    public void inputDemElevationData(BufferedReader rdr) throws Exception {
      // One value per cell in a flat array. For example, 10 rows by 20 columns give 200 entries.
      int cellCount = this.nrow * this.ncol;
      this.dem = new double[cellCount];
      DoubleArrayLineLoader doubleLoader = new DoubleArrayLineLoader(this.dem);
      IoUtils.loadData(rdr, this.demHeaderLineCount, doubleLoader);
      this.maxdem = doubleLoader.getMaxValue();
      this.mindem = doubleLoader.getMinValue();
      VelmaSimulatorEngine.anonLogger.config(new StringBuilder().append("DEM Elevation Data: maxdem=").append(maxdem).append(" mindem=").append(mindem).toString());
      VelmaSimulatorEngine.anonLogger.config(" DONE: Loading DEM Elevation Data");

      // Must follow the DEM load, because the topographic arrays are sized from nrow and ncol set
      // by the header.
      this.allocateTopographicDataSpace();
    }
    
    @Override
    public boolean isGroundwaterStorageEnabled() {
      return false;
    }
    
    // Sets up the flow direction, delineation, flow accumulation and sid grids
    // as a simulation run would.
    public void mimicInitializeForRun() {
      // Order matters. Delineation and flow accumulation read the flow-direction grid, so it is
      // set first. Min/max values are computed only after each grid is filled.
      FlowDirectionEngine.setFdirGrid(this);
      List<Integer> dlnCells = DelineatorEngine.createDelineation(this, this.getOutletI());
      DelineatorEngine.setFidGrid(this, dlnCells);
      this.setFidMinMaxValues(true);

      FlowAccumulatorEngine.setFaccGrid(this, this.getOutletI(), null, null);
      this.setFaccMinMaxValues(true);
      
      // The sid grid is created last, after delineation and accumulation, and is then checked
      // before any test uses it.
      this.sid = DelineatorEngine.createSid(this, this.getOutletI());
      
      verifySidSequence(this);
    }
  }
  
  private static String CELL_X = "cellX";
  private static String CELL_Y = "cellY";
  /**
   * Keys are built per writer from this group key, the unique name and the property name.
   */
  private static String CW_GROUP_KEY = ISimulatorConfiguration.GroupKey.CELL_WRITER.getKeyText();
  
  private ISimulatorConfiguration createStubSimConfig(List<String> cellwriterTexts) {
    ISimulatorConfiguration stubSimConfig = new SimulationConfiguration();
    for (String cwText : cellwriterTexts) {
      // Names and coordinates are split on ':', so a name containing ':' would shift the fields.
      String[] tokens = cwText.split(":");  // [0] UniqueName  [1] CellX  [2] CellY

      // Add instance of cellwriter group to the configuration
      String uname = tokens[0];
      // The group instance is registered before its cellX and cellY properties are set under the
      // same name.
      stubSimConfig.addGroupData(ISimulatorConfiguration.GroupKey.CELL_WRITER, uname);

      // Add configuration values to the cell writer instance
      stubSimConfig.setProperty(SimulationConfiguration.makeKeyText(CW_GROUP_KEY, uname, CELL_X), tokens[1]);
      stubSimConfig.setProperty(SimulationConfiguration.makeKeyText(CW_GROUP_KEY, uname, CELL_Y), tokens[2]);
    }
    
    return stubSimConfig;
  }
  
  /**
   * Uses the same x:y parsing as createStubSimConfig, so the index matches the cell the writer was
   * configured at.
   */
  private static int getCellIndex(GlobalState gS, String cellwriterText) {
    String[] tokens = cellwriterText.split(":");  // [0] UniqueName  [1] CellX  [2] CellY
    int xPos = Integer.parseInt(tokens[1]);
    int yPos = Integer.parseInt(tokens[2]);
    return gS.getCellIndex(xPos, yPos);
  }
  
}
