package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.zenleza.velmautils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Testing for <code>DefaultSedimentModel</code> class.
 *
 */
public class DefaultSedimentModelTest {
	
	/**
	 * @throws Exception shim for junit-defined exceptions
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		//nothing to do
	}

	/**
	 * @throws Exception shim for junit-defined exceptions
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		//nothing to do
	}

	/**
	 * @throws Exception shim for junit-defined exceptions
	 */
	@Before
	public void setUp() throws Exception {
		//nothing to do
	}

	/**
	 * @throws Exception shim for junit-defined exceptions
	 */
	@After
	public void tearDown() throws Exception {
		//nothing to do
	}//tearDown()

	/**
	 * Test method for default DefaultSedimentModel constructor.
	 * {@link gov.zenleza.velmasimulator.DefaultSedimentModel#DefaultSedimentModel()}.
	 */
	@Ignore("Pending")
	@Test
	public void testDefaultSedimentModel() {
		fail("Not yet implemented");
	}

	
	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getUniqueName()}.
	 */
	@Test
	public void testGetUniqueName() 
	{
		DefaultSedimentModel dsm = new DefaultSedimentModel();

		// Compare actual and expected values
		assertThat("default value", dsm.getUniqueName(), equalTo(""));
		
	}//testGetUniqueName
	

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getUniqueId()}.
	 */
	@Test
	public void testGetUniqueId() {
		DefaultSedimentModel dsm = new DefaultSedimentModel();

		// Compare actual and expected values
		assertThat("default value", dsm.getUniqueId(), equalTo(0));

	}//testGetUniqueId()

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#initialize(java.util.Properties)}.
	 */
	@Test
	public void testInitializeProperties() 
	{
		
		// --- valid config ---
		// define valid configuration values - runtime properties parameters
		Properties sourceProps = new Properties();
		sourceProps.setProperty("modelClass", "gov.zenleza.velmasimulator.DefaultSedimentModel");

		// These tables have one to four entries and are keyed 1..4, not by any cover id.
		// initialize receives no GlobalState and still returns true with them.
		sourceProps.setProperty("setBiomassLeafTransportScalarB", "1:0.10");
		sourceProps.setProperty("setDetritusLeafDryWeight", "1:0.20 2:0.20");
		sourceProps.setProperty("setDetritusLeafToHumusTransportRatioKs", "1:0.30 2:0.30 3:0.30");
		sourceProps.setProperty("setDetritusLeafTransportScalarB", "1:0.40 2:0.40 3:0.40 4:0.40");

		sourceProps.setProperty("setFaccTransportScalarA", "1.0");
		sourceProps.setProperty("setFaccTransportScalarB", "0.5");
		sourceProps.setProperty("setSlopeTransportScalarA", "1.0");
		sourceProps.setProperty("setSlopeTransportScalarB", "0.5");

		sourceProps.setProperty("uniqueId", "1");
		sourceProps.setProperty("uniqueName", DefaultSedimentModel.class.getSimpleName());


		// Instance under test
		//   - calling init with good props
		DefaultSedimentModel dsm = new DefaultSedimentModel();
		

		// Evaluate results
		boolean actualStatus = false;
		Exception actualEx = null;
		try {
			actualStatus = dsm.initialize(sourceProps);
		} catch (Exception ex) {
			actualEx = ex;
		}

		// Compare actual and expected values
		// values successfully assigned to instance under test are effectively returned
		assertThat("valid props do NOT throw exception", actualEx, nullValue());
		assertThat("valid props return status", actualStatus, equalTo(true));
		assertThat("valid uniqueId", dsm.getUniqueId(), equalTo(1));
		assertThat("valid uniqueName", dsm.getUniqueName(), equalTo(DefaultSedimentModel.class.getSimpleName()));

		
		// --- Malformed data does NOT throw exception. ----
		
		// define invalid (empty) configuration value
		sourceProps.setProperty("setSlopeTransportScalarA", ""); 

		// Set overriding log handler with captured record 
		class LogTrappingHandler extends Handler {	
			/**
			 * Only the most recent record is kept, so the assertions check the last message logged
			 * during the call.
			 */
			public LogRecord lastRecord = null;
			@Override public void publish(LogRecord record) { lastRecord = record; }
			@Override public void close() {}
			@Override public void flush() {}
		}//LogTrappingHandler
		LogTrappingHandler trapHandler = new LogTrappingHandler();
		trapHandler.setLevel(Level.SEVERE);
		// anonLogger is static and shared by every test. The handler is removed at the end so it
		// does not collect records from later tests.
		VelmaSimulatorEngine.anonLogger.addHandler(trapHandler);
		
		// Instance under test
		//   - calling init with ill-formated props
		dsm = new DefaultSedimentModel();

		// Evaluate results
		actualStatus = true;
		// Reset so that an exception from the first call cannot leak into these checks.
		actualEx = null;
		try {
			actualStatus = dsm.initialize(sourceProps);
		} catch (Exception ex) {
			actualEx = ex;
		}

		// Compare actual and expected values
		assertThat("invalid props DOES NOT throw exception", actualEx, nullValue());
		// actualStatus was preset to true, so false here can only come from initialize.
		assertThat("invalid props return status", actualStatus, equalTo(false));
		
		// Confirm empty parameter log message
		assertThat("invalid props log record", trapHandler.lastRecord, notNullValue());
		assertThat("invalid props log level", trapHandler.lastRecord.getLevel(), equalTo(Level.SEVERE));
		
		// un-register trap handler for clean up
		VelmaSimulatorEngine.anonLogger.removeHandler(trapHandler);
		

	}// testInitializeProperties()


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#initializeForRun(GlobalState)}.
	 */
	@Test
	public void testInitializeForRun() 
	{
		Pair<Properties, StubGlobalState> sourcePair = getValidSourceData();
		Properties sourceProps = sourcePair.getLeft();
		StubGlobalState stubgs = sourcePair.getRight();


		// Instance under test
		//   - calling init with good props
		DefaultSedimentModel dsm = new DefaultSedimentModel();
		

		// Evaluate results
		boolean actualStatus = false;
		Exception actualEx = null;
		try {
			actualStatus = dsm.initialize(sourceProps);
			
			// This runs after initialize, the same order used in getValidInitializedDsm.
			dsm.initializeForRun(stubgs);
			
		} catch (Exception ex) {
			actualEx = ex;
		}

		
		// Compare actual and expected values
		// values successfully assigned to instance under test are effectively returned
		assertThat("valid source does NOT throw exception", actualEx, nullValue());
		assertThat("valid source return status", actualStatus, equalTo(true));
		assertThat("valid uniqueId", dsm.getUniqueId(), equalTo(1));
		assertThat("valid uniqueName", dsm.getUniqueName(), equalTo(DefaultSedimentModel.class.getSimpleName()));

	}//testInitializeForRun()
	
	
	/**
	 * Builds data meeting the criteria of testing the 
	 * {@link gov.zenleza.velmasimulator.DefaultSedimentModel#initializeForRun} method.
	 * @return data meeting the criteria of testing the 
	 * {@link gov.zenleza.velmasimulator.DefaultSedimentModel#initializeForRun} method, 
	 * specifically properties used to {@link gov.zenleza.velmasimulator.DefaultSedimentModel#initialize(java.util.Properties)} 
	 * and a global state object.
	 */
	private Pair<Properties, StubGlobalState> getValidSourceData()
	{
		//   cover -> set of cover unique ids
		Map<Integer, StubCoverSpecies> sourceCover = new HashMap<>();
		// Cover ids are sparse (0, 1, 3, 8). Every cover-keyed table in the properties below must
		// give a value for each of them.
		sourceCover.put(0, new StubCoverSpecies("Cover_0", 0));
		sourceCover.put(1, new StubCoverSpecies("Cover_1", 1));
		sourceCover.put(3, new StubCoverSpecies("Cover_3", 3));
		sourceCover.put(8, new StubCoverSpecies("Cover_8", 8));
		// cell count per cover id -- all species present
		HashMap<Integer, Integer> sourceCoverCellCounts = new HashMap<>();
		for(int coverId : sourceCover.keySet())
		{
			// 4 covers × 168 cells = 672 = 24 × 28, the grid size passed to the stub.
			sourceCoverCellCounts.put(coverId , 168);
		}
		//   soil -> set of soil unique ids
		Map<Integer, StubSoilParameters> sourceSoil = new HashMap<>();
		sourceSoil.put(2, new StubSoilParameters("Soil_2", 2));
		sourceSoil.put(4, new StubSoilParameters("Soil_4", 4));
		// cell count per soil id -- all soils present
		HashMap<Integer, Integer> sourceSoilCellCounts = new HashMap<>();
		for(int soilId : sourceSoil.keySet())
		{
			// 2 soils × 336 cells = 672, so the soil counts also fill the 24 × 28 grid.
			sourceSoilCellCounts.put(soilId , 336);
		}

		StubGlobalState stubgs = new StubGlobalState(
				24, 28, 
				sourceCover, sourceCoverCellCounts,
				sourceSoil, sourceSoilCellCounts);


		// define valid configuration values - runtime properties parameters
		Properties sourceProps = new Properties();
		
		sourceProps.setProperty("enableCategorizedLossTransfersReport", "false");
		sourceProps.setProperty("modelClass", "gov.zenleza.velmasimulator.DefaultSedimentModel");

		sourceProps.setProperty("setBiomassLeafTransportScalarB", "0:0.20 1:0.40 3:0.60 8:0.80");
		sourceProps.setProperty("setDetritusLeafCtoNcorrectionConstant", "0:2.0 1:4.0 3:6.0 8:8.0");
		sourceProps.setProperty("setDetritusLeafDryWeight", "0:0.20 1:0.40 3:0.60 8:0.80");
		sourceProps.setProperty("setDetritusLeafMmPerH2Omm", "0:2.0 1:4.0 3:6.0 8:8.0");
		sourceProps.setProperty("setDetritusLeafToHumusTransportRatioKs", "0:0.20 1:0.40 3:0.60 8:0.80");
		sourceProps.setProperty("setDetritusLeafTransportScalarB", "0:0.20 1:0.40 3:0.60 8:0.80");

		sourceProps.setProperty("setFaccTransportScalarA", "1.0");
		sourceProps.setProperty("setFaccTransportScalarB", "0.5");
		// Humus values are keyed by the soil ids 2 and 4, not by cover ids.
		sourceProps.setProperty("setHumusMmPerH2Omm", "2:1.0 4:2.0");
		sourceProps.setProperty("setSlopeTransportScalarA", "1.0");
		sourceProps.setProperty("setSlopeTransportScalarB", "0.5");

		sourceProps.setProperty("uniqueId", "1");
		sourceProps.setProperty("uniqueName", DefaultSedimentModel.class.getSimpleName());
		
		// A fresh Properties and stub state are built on every call, so a test that changes them
		// does not affect another test.
		return new Pair<>(sourceProps, stubgs);
	}//getValidSourceData()


	/**
	 * Builds a model that meets the criteria defined by 
	 * {@link #getValidSourceData} as validly configured and
	 * calls initialization.
	 * 
	 * @return a <code>DefaultSedimentModel</code> that meets the criteria defined by 
	 * {@link #getValidSourceData} as validly configured and
	 * calls initialization.
	 */
	private DefaultSedimentModel getValidInitializedDsm()
	{
			Pair<Properties, StubGlobalState> sourcePair = getValidSourceData();
			Properties sourceProps = sourcePair.getLeft();
			StubGlobalState stubgs = sourcePair.getRight();
	
	
			// Build and initialize model
			DefaultSedimentModel dsm = new DefaultSedimentModel();
			// The status is not checked here. testInitializeForRun asserts that this same data
			// returns true.
			dsm.initialize(sourceProps);			
			dsm.initializeForRun(stubgs);
			
			return dsm;
			
	}//getValidInitializedDsm()
	
	
	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getCellWriterColumnDescriptors()}.
	 * 
	 * Characterizes the results for the {@link DefaultSedimentModel.SpatialPool} enum.
	 */
	@Test
	public void testGetCellWriterColumnDescriptors() 
	{

		DefaultSedimentModel dsm = getValidInitializedDsm();


		// Check basic call - returns expected count, data
		// Evaluate results
		Map<String, CellDataWriter.ColumnDescriptorData> actualColDesc 
			= dsm.getCellWriterColumnDescriptors()
					.stream()
					.collect(Collectors.toMap((d) -> d.keyText, (d) ->d));
		
				
		// Compare actual and expected values
		int expectCount = DefaultSedimentModel.SpatialPool.values().length + 1; //spatial pool + cov frac
		// The +1 is the cover fraction column. Collectors.toMap throws on a duplicate keyText, so
		// every descriptor key must be unique.
		assertThat("Descriptor count matches SpatialPool enum count", actualColDesc.size(), equalTo(expectCount));
		
		// Confirm descriptor for each SpatialPool enum values
		for(DefaultSedimentModel.SpatialPool poolInfo : DefaultSedimentModel.SpatialPool.values())
		{
			String expectKey = poolInfo.getKeyText();

			// - keyText present
			assertThat("Descriptor exists for keyText=" + expectKey, actualColDesc.containsKey(expectKey), equalTo(true));
			
			// - other values match
			CellDataWriter.ColumnDescriptorData actual = actualColDesc.get(expectKey);
			// The column text is compared for layer index 0 only.
			assertThat("Descriptor colText", actual.colText, equalTo(poolInfo.getColumnText(0)));
			assertThat("Descriptor unitsText", actual.unitsText, equalTo(poolInfo.getUnitsText()));
			assertThat("Descriptor layerCount", actual.layerCount, equalTo(poolInfo.getLayerCount()));

		}//for - each SpatialPool
		
	}//testGetCellWriterColumnDescriptors()

	
	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getTemporalData()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetTemporalData() {
		fail("Not yet implemented");
	}


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getNumberOfTemporalDataItems()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetNumberOfTemporalDataItems() {
		fail("Not yet implemented");
	}
	

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getTemporalDataKeyNames()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetTemporalDataKeyNames() {
		fail("Not yet implemented");
	}


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getTemporalDataResultsColumns()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetTemporalDataResultsColumns() {
		fail("Not yet implemented");
	}
	

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getSpatialData(int)}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetSpatialDataPool() 
	{
		fail("Not yet implemented");
	}//testGetSpatialDataPool()
	


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getNumberOfSpatialDataPools()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetNumberOfSpatialDataPools() 
	{
		fail("Not yet implemented");
	}//testGetNumberOfSpatialDataPools()


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getSpatialDataPoolKeyNames()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetSpatialDataPoolKeyNames() {
		fail("Not yet implemented");
	}


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getSpatialDataResultsColumns()}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetSpatialDataResultsColumns() 
	{
		fail("Not yet implemented");
	}//testGetSpatialDataResultsColumns()

	
	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#convertDetritusLeafGm2ToMm(double, double, double, double)}.
	 */
	@Test
	public void testConvertDetritusLeafGm2ToMm()
	{
		// define test data
		double sourceAmount = 18.0; //18 g/m2
		double sourceCtNcorrection = 1;
		double sourceCtN = 46;
		double sourceDryWeight = 0.2;
		// This is compared with exact equality, not a tolerance, so the computed double must round
		// to exactly 8.28. A change in the order of operations inside the conversion can break
		// this test.
		double expect = 8.28;
		

		// Evaluate results
		double actual = DefaultSedimentModel.convertDetritusLeafGm2ToMm(sourceAmount, sourceCtNcorrection, sourceCtN, sourceDryWeight);


		// Compare actual and expected values
		assertThat(actual, equalTo(expect));

		
	}//testConvertDetritusLeafGm2ToMm()

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#convertDetritusLeafMmToGm2(double, double, double, double)}.
	 */
	@Test
	public void testConvertDetritusLeafMmToGm2()
	{
		// define test data
		double sourceAmount = 8.28;
		double sourceCtNcorrection = 1;
		double sourceCtN = 46;
		double sourceDryWeight = 0.2;
		// This is the inverse of testConvertDetritusLeafGm2ToMm: 8.28 mm must convert back to 18
		// g/m2. A tolerance is used because the round trip is not exact in floating point.
		double expect = 18.0; //18 g/m2
		

		// Evaluate results
		double actual = DefaultSedimentModel.convertDetritusLeafMmToGm2(sourceAmount, sourceCtNcorrection, sourceCtN, sourceDryWeight);


		// Compare actual and expected values
		assertEquals(expect, actual, (1.0 / 1000000.0));

	}//testConvertDetritusLeafMmToGm2()

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#convertHumusMmToGm2(double, double, double)}.
	 * Actual value checked based on simple calculations.
	 */
	@Test
	public void testConvertHumusMmToGm2()
	{
		// define test data
		double mmHumusAmount = 10;
		double mmSoilTopLayerThickness = 100;
		double gNm2HumusTopLayerTotalAmount = 1.0;
		
		// 10 mm of humus in a 100 mm top layer holding 1.0 g/m2 gives 10 / 100 × 1.0 = 0.1. Exact
		// equality holds only if the result rounds to the same double as the literal 0.1.
		double expect = 0.1;
		// Evaluate results
		double actual = DefaultSedimentModel.convertHumusMmToGm2(mmHumusAmount, mmSoilTopLayerThickness, gNm2HumusTopLayerTotalAmount);

		// Compare actual and expected values
		assertThat("Basic Test", actual, equalTo(expect));

	}//testConvertHumusMmToGm2()

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getDetritusLeafTransportScalar(double, double)}.
	 */
	@Test
	public void testGetDetritusLeafTransportScalar()
	{

		// define test data: x -> expected scalar
		Map<Double, Double> sourceData = new HashMap<>();
		// Expected values are b^x with b=0.65: 0.65¹ = 0.65, 0.65² = 0.4225, and 0.65^0.0001 =
		// 0.999957.
		sourceData.put(0.0001, 0.999957); //avoid true zero
		sourceData.put(1.0, 0.650000);
		sourceData.put(2.0, 0.422500);
		sourceData.put(3.0, 0.274625);
		sourceData.put(4.0, 0.178506);
		sourceData.put(5.0, 0.116029);
		sourceData.put(6.0, 0.075419);
		sourceData.put(7.0, 0.049022);
		sourceData.put(8.0, 0.031864);
		sourceData.put(9.0, 0.020712);
		sourceData.put(10.0, 0.013463);
		sourceData.put(12.0, 0.005688);
		sourceData.put(14.0, 0.002403);
		sourceData.put(16.0, 0.001015);
		sourceData.put(18.0, 0.000429);
		sourceData.put(20.0, 0.000181);
		sourceData.put(22.0, 0.000077);
		sourceData.put(24.0, 0.000032);
		sourceData.put(26.0, 0.000014);
		sourceData.put(28.0, 0.000006);
		sourceData.put(30.0, 0.000002);
		// 0.65^35 is about 2.8e-7, below the 1e-6 tolerance, so the 0.0 entries pass without the
		// result being exactly zero.
		sourceData.put(35.0, 0.0);
		sourceData.put(40.0, 0.0);
		sourceData.put(45.0, 0.0);
		sourceData.put(50.0, 0.0);
		sourceData.put(60.0, 0.0);
		sourceData.put(70.0, 0.0);
		sourceData.put(80.0, 0.0);
		sourceData.put(90.0, 0.0);
		sourceData.put(100.0, 0.0);
		sourceData.put(120.0, 0.0);
		sourceData.put(140.0, 0.0);
		sourceData.put(160.0, 0.0);
		sourceData.put(180.0, 0.0);
		sourceData.put(200.0, 0.0);
		sourceData.put(220.0, 0.0);
		sourceData.put(240.0, 0.0);
		sourceData.put(260.0, 0.0);
		sourceData.put(280.0, 0.0);
		sourceData.put(300.0, 0.0);


		// Evaluate results
		double sourceB = 0.65;
		// The order of HashMap entries is unspecified. Each point is checked on its own, so the
		// order does not matter.
		for(Map.Entry<Double, Double> sourcekv : sourceData.entrySet())
		{
			double sourceX = sourcekv.getKey();
			double expectY = sourcekv.getValue();

			// Evaluate
			double actualY = DefaultSedimentModel.getDetritusLeafTransportScalar(sourceX, sourceB);

			// Confirm
			String msg = String.format(
					"b=%1$s x=%2$s expectY=%3$s actualY=%4$s diff=%5$s" 
					, sourceB, sourceX 
					, expectY, actualY, (expectY - actualY)
					);
			// The 1e-6 tolerance matches the six decimal places of the expected table values.
			assertEquals(msg, expectY, actualY, (1.0 / 1000000.0));

		}//for - each source data point

	}//testGetDetritusLeafTransportScalar()

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getBiomassLeafTransportScalar(double, double)}.
	 */
	@Test
	public void testGetBiomassLeafTransportScalar()
	{

		// define test data: x -> expected scalar
		Map<Double, Double> sourceData = new HashMap<>();
		// Expected values are b^x with b=0.4: 0.4² = 0.16, 0.4⁸ = 0.000655, and 0.4^0.0001 =
		// 0.999908.
		sourceData.put(0.0001, 0.999908);
		sourceData.put(1.0, 0.400000);
		sourceData.put(2.0, 0.160000);
		sourceData.put(3.0, 0.064000);
		sourceData.put(4.0, 0.025600);
		sourceData.put(5.0, 0.010240);
		sourceData.put(6.0, 0.004096);
		sourceData.put(8.0, 0.000655);
		sourceData.put(10.0, 0.000105);
		sourceData.put(12.0, 0.000017);
		sourceData.put(14.0, 0.000003);


		// Evaluate results
		double sourceB = 0.4;
		for(Map.Entry<Double, Double> sourcekv : sourceData.entrySet())
		{
			double sourceX = sourcekv.getKey();
			double expectY = sourcekv.getValue();

			// Evaluate
			double actualY = DefaultSedimentModel.getBiomassLeafTransportScalar(sourceX, sourceB);

			// Confirm
			String msg = String.format(
					"b=%1$s x=%2$s expectY=%3$s actualY=%4$s diff=%5$s" 
					, sourceB, sourceX 
					, expectY, actualY, (expectY - actualY)
					);
			assertEquals(msg, expectY, actualY, (1.0 / 1000000.0));

		}//for - each source data point

	}//testGetBiomassLeafTransportScalar()


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getTransportRatio(double, double)}.
	 */
	@Test
	public void testGetTransportRatio() 
	{

		// define test data: x -> expected ratio, using Ks = 2
		Map<Double, Double> sourceData = new HashMap<>();
		// Expected values are x / (x + Ks) with Ks=2: 10/12 = 0.833333 and 100/102 = 0.980392. x=0
		// must give exactly 0.
		sourceData.put(0.0, 0.0);
		sourceData.put(10.0, 0.833333);
		sourceData.put(20.0, 0.909091);
		sourceData.put(30.0, 0.9375);
		sourceData.put(40.0, 0.952381);
		sourceData.put(50.0, 0.961538);
		sourceData.put(100.0, 0.980392);
		sourceData.put(150.0, 0.986842);
		sourceData.put(200.0, 0.990099);
		sourceData.put(250.0, 0.992063);
		sourceData.put(500.0, 0.996016);

		// Evaluate results
		double sourceKs = 2.0;
		for(Map.Entry<Double, Double> sourcekv : sourceData.entrySet())
		{
			double sourceX = sourcekv.getKey();
			double expectY = sourcekv.getValue();

			// Evaluate
			double actualY = DefaultSedimentModel.getTransportRatio(sourceX, sourceKs);

			// Confirm
			String msg = String.format(
					"Ks=%1$s x=%2$s expectY=%3$s actualY=%4$s diff=%5$s" 
					, sourceKs, sourceX 
					, expectY, actualY, (expectY - actualY)
					);
			assertEquals(msg, expectY, actualY, (1.0 / 1000000.0));

		}//for - each source data point

	}//testGetTransportRatio()

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getSlopePlusFaccTransportScalar(double, double, double, double, double)}.
	 */
	@Ignore("Pending")
	@Test
	public void testGetSlopePlusFaccTransportScalar()
	{
		fail("Not yet implemented");
	}

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getScalarLogistic(double, double, double)}.
	 */
	@Test
	public void testGetScalarLogistic()
	{

		// define test data: x -> expected scalar
		// boundary check when log of 'transport number' reaches limit set by Math:Exp() implementation accuracy
		//   expected implementation limit is in the area (just over) 709 where math.Exp returns infinity
		Map<Double, Double> sourceData = new HashMap<>();
		// Expected values follow exp(-a + b·x) / (1 + exp(-a + b·x)) with a=5 and b=0.14. For
		// example, x=50 gives z = -5 + 7 = 2 and e²/(1+e²) = 0.880797; x≈0 gives about e⁻⁵/(1+e⁻⁵)
		// = 0.006693.
		sourceData.put(0.0001, 0.006693);
		sourceData.put(10.0, 0.026597);
		sourceData.put(20.0, 0.099750);
		sourceData.put(30.0, 0.310026);
		sourceData.put(40.0, 0.645656);
		sourceData.put(50.0, 0.880797);
		sourceData.put(60.0, 0.967705);
		sourceData.put(70.0, 0.991837);
		sourceData.put(80.0, 0.997975);
		sourceData.put(90.0, 0.999500);
		sourceData.put(100.0, 0.999877);
		sourceData.put(110.0, 0.999970);
		sourceData.put(120.0, 0.999992);
		sourceData.put(130.0, 0.999998);
		// At x=140, z = 14.6 and 1 - y is about 4.6e-7, which is under the 1e-6 tolerance, so
		// 1.000000 passes from here on.
		sourceData.put(140.0, 1.000000);
		sourceData.put(150.0, 1.000000);
		sourceData.put(160.0, 1.000000);
		sourceData.put(170.0, 1.000000);
		sourceData.put(180.0, 1.000000);
		sourceData.put(190.0, 1.000000);
		sourceData.put(200.0, 1.000000);
		sourceData.put(210.0, 1.000000);
		sourceData.put(220.0, 1.000000);
		sourceData.put(230.0, 1.000000);
		sourceData.put(240.0, 1.000000);
		sourceData.put(250.0, 1.000000);
		sourceData.put(260.0, 1.000000);
		sourceData.put(270.0, 1.000000);
		sourceData.put(280.0, 1.000000);
		sourceData.put(290.0, 1.000000);
		sourceData.put(300.0, 1.000000);

		// Evaluate results
		double sourceA = 5.0;
		double sourceB = 0.14;
		for(Map.Entry<Double, Double> sourcekv : sourceData.entrySet())
		{
			double sourceX = sourcekv.getKey();
			double expectY = sourcekv.getValue();

			// Evaluate
			double actualY = DefaultSedimentModel.getScalarLogistic(sourceA, sourceB, sourceX);

			// Confirm
			String msg = String.format(
					"a=%1$s b=%2$s x=%3$s expectY=%4$s actualY=%5$s diff=%6$s" 
					, sourceA, sourceB, sourceX
					, expectY, actualY, (expectY - actualY)
					);
			assertEquals(msg, expectY, actualY, (1.0 / 1000000.0));

		}//for - each source data point
		
		
		// exponent over-threshold case that still computes to meaningful result
			sourceA = 1.0; sourceB = 0.5;
			// With a=1 and b=0.5 the exponent is -1 + 0.5 × 2000 = 999, well past 709.7827. A
			// plain exp(z)/(1+exp(z)) would give NaN here, so this pins getScalarLogistic to
			// returning 1.0 instead.
			double sourceX = 2000;
			
			// confirm above threshold case
			assertTrue("confirm over-threshold situation", (-sourceA + (sourceB * sourceX)) > 709.7827);
			
			// evaluate
			double actualY = DefaultSedimentModel.getScalarLogistic(sourceA, sourceB, sourceX);
			
		
		// confirm no NaN result
			assertThat("threshold case", actualY, equalTo(1.0));


	}//testGetScalarLogistic()

	/**
	 * Confirms the exponent threshold above which exp(x)/(1+exp(x)) becomes NaN.
	 */
	@Test
	public void testLogisticThresholdValue()
	{

			// 709.7827 sits just under ln(Double.MAX_VALUE), about 709.78271, so Math.exp stays
			// finite here but overflows to infinity at 709.7828.
			double validThreshold = 709.7827;
			
		// check identity
			assertThat("threshold identity", 709.7827, equalTo(validThreshold));

		// if at threshold can compute non-NaN result
			double actual = Math.exp(validThreshold) / (1 + Math.exp(validThreshold));
			// Near the top of the double range, adding 1 to exp(x) is lost to rounding, so the
			// ratio is exactly 1.0.
			assertThat("valid threshold", actual, equalTo(1.0));

		// if over-threshold cannot compute result
			double invalidThreshold = 709.7828;
			actual = Math.exp(invalidThreshold) / (1 + Math.exp(invalidThreshold));
			// Past the threshold both numerator and denominator are infinity, and infinity /
			// infinity is NaN under IEEE 754.
			assertTrue("invalid threshold", Double.isNaN(actual));
			
	}//testLogisticThresholdValue()


	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#parseToMap(String, String)}.
	 */
	@Test
	public void testParseToMapString2()
	{
		// define test data
		Map<Integer, Double> actualMap 
			= DefaultSedimentModel.parseToMap("basic test", "  1:1.0 2:2.25    3:3.5    4:4.75 ");

		// 1.0, 2.25, 3.5 and 4.75 are exact in binary floating point, so exact equality is
		// reliable here.
		double expectVal = 1.0;
		for(int expectKey = 1; expectKey < 5; ++expectKey)
		{
			String msg = String.format("Basic Test expectKey=%1$s expectVal=%2$s", expectKey, expectVal);
			assertThat("Key Check " + msg, actualMap.containsKey(expectKey), equalTo(true));
			
			double actualVal = actualMap.get(expectKey);
			assertThat("Val Check " + msg, actualVal, equalTo(expectVal));

			//setup next
			expectVal += 1.25;
		}
		
	}//testParseToMapString2() 

	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#parseToMap(String, String, String, String)}.
	 */
	@Test
	public void testParseToMapString4()
	{
		// define test data
		Map<Integer, Double> actualMap 
			= DefaultSedimentModel.parseToMap(
					"basic test"
					, "1 # 1.0!!!2 # 2.25!!!3 # 3.5!!!4 # 4.75"
					, "!!!"
					, "\\s*#\\s*");

		double expectVal = 1.0;
		for(int expectKey = 1; expectKey < 5; ++expectKey)
		{
			String msg = String.format("Basic Test expectKey=%1$s expectVal=%2$s", expectKey, expectVal);
			assertThat("Key Check " + msg, actualMap.containsKey(expectKey), equalTo(true));
			
			double actualVal = actualMap.get(expectKey);
			assertThat("Val Check " + msg, actualVal, equalTo(expectVal));

			//setup next
			expectVal += 1.25;
		}
		
	}//testParseToMapString4()

	
	/**
	 * Test method for {@link gov.zenleza.velmasimulator.DefaultSedimentModel#getCoverSpecificParameterization(String, GlobalState, String)}.
	 * 
	 * Test Steps:
	 *   - Basic success 
	 *   - failure on malformed parameter text
	 *   - failure on in simulated delineation but not parameterized
	 *   - logger messaging when parameterized but not in simulated delineation
	 */
	@Test
	public void testGetCoverSpecificParameterization() 
	{
		//   cover -> set of cover unique ids
		Map<Integer, StubCoverSpecies> sourceCover = new HashMap<>();
		sourceCover.put(0, new StubCoverSpecies("Cover_0", 0));
		sourceCover.put(1, new StubCoverSpecies("Cover_1", 1));
		sourceCover.put(3, new StubCoverSpecies("Cover_3", 3));
		sourceCover.put(8, new StubCoverSpecies("Cover_8", 8));
		// cell count per cover id
		HashMap<Integer, Integer> sourceCoverCellCounts = new HashMap<>();
		for(int coverId : sourceCover.keySet())
		{
			// Cover 0 gets 0 cells, so it counts as absent from the delineation. That is why the
			// success case does not need an entry for it, the missing-id message does not list it,
			// and the last case ignores its value.
			sourceCoverCellCounts.put(coverId , (coverId * 100)); //arbitrary deterministic value
		}
		//   soil -> set of soil unique ids
		Map<Integer, StubSoilParameters> sourceSoil = new HashMap<>();
		sourceSoil.put(2, new StubSoilParameters("Soil_2", 2));
		sourceSoil.put(4, new StubSoilParameters("Soil_4", 4));
		// cell count per soil id
		HashMap<Integer, Integer> sourceSoilCellCounts = new HashMap<>();
		for(int soilId : sourceSoil.keySet())
		{
			sourceSoilCellCounts.put(soilId , 600); //arbitrary deterministic value
		}

		StubGlobalState stubgs = new StubGlobalState(
				24, 24, 
				sourceCover, sourceCoverCellCounts,
				sourceSoil, sourceSoilCellCounts);

		
		//
		// Success Case
		
			// Define data
			String prefix = "valid_param_text";
			// Cover 0 is left out on purpose. Only ids 1, 3 and 8 have cells, and the returned map
			// must equal exactly these three entries.
			String paramText = "1:0.25 3:0.50 8:0.75";
			Map<Integer, Double> expectMap = new HashMap<Integer, Double>();
			expectMap.put(1, 0.25);
			expectMap.put(3, 0.50);
			expectMap.put(8, 0.75);
			
			// Evaluate results
			Map<Integer, Double> actualMap 
				= DefaultSedimentModel.getCoverSpecificParameterization(prefix, stubgs, paramText);

			// Basic test
			// successful execution meaning map returned matches text 
			assertThat("valid_text", actualMap, equalTo(expectMap));


		//
		// --- Malformed Table ---
			
			// Evaluate results
			prefix = "invalid_param_text";
			// The semicolon in "8;0.75" breaks the id:value form, so the whole table is rejected
			// rather than only that entry being skipped.
			paramText = "1:0.25 3:0.50 8;0.75";
			Exception actualEx = null;
			actualMap = null;
			
			String expectMsg 
				= String.format(
						"FAIL! %1$s: cannot parse to table of uniqueID:value pairs parameter text=\"%2$s\""
						, prefix, paramText
						);
			
			try 
			{
				actualMap = DefaultSedimentModel.getCoverSpecificParameterization(prefix, stubgs, paramText);
			}
			catch(Exception ex)
			{
				actualEx = ex;
			}
			
			// Compare actual and expected values
			assertThat(prefix + " should throw exception", actualEx, notNullValue());
			
				//Exception meets criteria
				assertThat(prefix + " correct exception type?", actualEx instanceof IllegalArgumentException, equalTo(true));
				// The message is compared word for word, so any change to the wording in
				// DefaultSedimentModel must be made here too.
				assertThat(prefix + " correct exception msg?", actualEx.getMessage(), equalTo(expectMsg));
				
				
				//output values not set
				assertThat(prefix + " should null params map", actualMap, nullValue());
			
			
		//
		// --- In-Delineation Species Ids Not Parameterized ---

			// Evaluate results
			prefix = "missing_id_test";
			// Only id 3 is given, so the in-delineation covers 1 and 8 are missing. Cover 0 has no
			// cells and is not required.
			paramText = "3:0.50";
			actualEx = null;
			actualMap = null;

			expectMsg 
				= String.format(
						"FAIL! %1$s no id:value found for in-delineation cover species: [name=Cover_1, id=1] [name=Cover_8, id=8]"
						, prefix
						);
			
			try 
			{
				actualMap = DefaultSedimentModel.getCoverSpecificParameterization(prefix, stubgs, paramText);
			}
			catch(Exception ex)
			{
				actualEx = ex;
			}
			
			// Compare actual and expected values
			assertThat(prefix + " should throw exception", actualEx, notNullValue());
			
				//Exception meets criteria
				assertThat(prefix + " correct exception type?", actualEx instanceof IllegalArgumentException, equalTo(true));
				assertThat(prefix + " correct exception msg?", actualEx.getMessage(), equalTo(expectMsg));
				
				
				//output values not set
				assertThat(prefix + " should null params map", actualMap, nullValue());
				
				
		//
		// --- Species Ids Ignored By In-Delineation Absence ---

			// Set overriding log handler with captured record 
			class LogTrappingHandler extends Handler {	
				public LogRecord lastRecord = null;
				@Override public void publish(LogRecord record) { lastRecord = record; }
				@Override public void close() {}
				@Override public void flush() {}
			}//LogTrappingHandler
			LogTrappingHandler trapHandler = new LogTrappingHandler();
			trapHandler.setLevel(Level.WARNING);
			VelmaSimulatorEngine.anonLogger.addHandler(trapHandler);

			prefix = "ignored_id_test";
			// Id 6 is not in the cover map, and id 0 has zero cells. Both are dropped with a
			// warning, not an exception.
			paramText = "1:0.25 3:0.50 8:0.75 0:0.10 6:0.40"; //0 and 6 are out of delineation
			actualEx = null;
			actualMap = null;
			

			expectMsg 
				= String.format(
						"%1$s ignoring values for cover ids=[0, 6] that do not occur in-delineation."
						, prefix
						);
			
			try 
			{
				actualMap = DefaultSedimentModel.getCoverSpecificParameterization(prefix, stubgs, paramText);
			}
			catch(Exception ex)
			{
				actualEx = ex;
			}
			
			// Compare actual and expected values
			assertThat(prefix + " should NOT throw exception", actualEx, nullValue());
			
				//output values set
				assertThat(prefix + " should NOT null params map", actualMap, notNullValue());
				
				//log message present
				assertThat(prefix + " should incur logger message", trapHandler.lastRecord, notNullValue());
				
					// correct data
					assertThat(prefix + " correct log level?", trapHandler.lastRecord.getLevel(), equalTo(Level.WARNING));
					// LogRecord.getMessage returns the raw message before any parameter
					// substitution. The model must therefore log the fully built string for this
					// comparison to hold.
					assertThat(prefix + " correct log message?", trapHandler.lastRecord.getMessage(), equalTo(expectMsg));
					
			// un-register trap handler for clean up
			VelmaSimulatorEngine.anonLogger.removeHandler(trapHandler);

	}//testGetCoverSpecificParameterization()
	
	
	/**
	 * Lightweight {@link CoverSpecies} for testing purposes.
	 */
	class StubCoverSpecies extends CoverSpecies
	{
		/**
		 * This is an inner, non-static class, so it can only be created from an instance of the
		 * test class.
		 */
		private String stubName;
		private int stubId;
		
		/**
		 * Creates a stub with the given name and id.
		 */
		public StubCoverSpecies(String name, int id)
		{
			stubName = name; stubId = id;
		}
		
		@Override public int getUniqueId() { return stubId; } 
		@Override public String getUniqueName() { return stubName; }

	}//StubCoverSpecies

	/**
	 * Lightweight {@link SoilParameters} for testing purposes.
	 */
	class StubSoilParameters extends SoilParameters
	{
		private String stubName;
		private int stubId;
		
		/**
		 * Creates a stub with the given name and id.
		 */
		public StubSoilParameters(String name, int id)
		{
			stubName = name; stubId = id;
		}
		
		@Override public int getUniqueId() { return stubId; } 
		@Override public String getUniqueName() { return stubName; }

	}//StubSoilParameters

	/**
	 * Light-weight {@link GlobalState} for
	 * {@link DefaultSedimentModel#getCoverSpecificParameterization} testing.
	 *
	 */
	class StubGlobalState extends GlobalState
	{
		private int ncols;
		private int nrows;
		private Map<Integer, StubCoverSpecies> stubAvailableCoverSpecies;
		private Map<Integer, StubSoilParameters> stubAvailableSoilParameters;
		
		/**
		 * Creates a stub with the given cover and soil data.
		 */
		public StubGlobalState
			(
				int ncols
				, int nrows
			  , Map<Integer, StubCoverSpecies> sourceCover
			  , HashMap<Integer, Integer> sourceCoverCellCounts
			  , Map<Integer, StubSoilParameters> sourceSoil
			  , HashMap<Integer, Integer> sourceSoilCellCounts
			) 
		{
			// The count maps are assigned to inherited fields after super(). The in-delineation
			// checks in testGetCoverSpecificParameterization follow these counts.
			super();

			this.ncols = ncols;
			this.nrows = nrows;
			this.stubAvailableCoverSpecies = sourceCover;
			this.coverCellCounts = sourceCoverCellCounts;
			
			this.stubAvailableSoilParameters = sourceSoil;
			this.soilCellCounts = sourceSoilCellCounts;
			
		}//constructor
		
		@Override public int getColCount() { return ncols; }
		@Override public int getRowCount() { return nrows; }
		/**
		 * An id that is not in the map yields null.
		 */
		@Override public CoverSpecies getCover(int coverId) { return stubAvailableCoverSpecies.get(coverId); }
		@Override public SoilParameters getSoil(int soilId) { return stubAvailableSoilParameters.get(soilId); }

	}//StubGlobalState
	

}//class DefaultSedimentModelTest
