/*
 * JUnit tests for DefaultSurfaceEvaporationModel covering its defaults after construction,
 * property-based initialization and run initialization. Initialization failures are detected two
 * ways: through the boolean returned by initialize and through a handler attached to the shared
 * engine logger that captures the last record published. Run initialization is exercised against a
 * small stub GlobalState that supplies only grid dimensions.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultSurfaceEvaporationModelTest {

    public DefaultSurfaceEvaporationModelTest() {

    }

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
     * assert default values in initial state
     */
    @Test
    public void testCtor() {
        // A freshly built model is expected to have no temporal or spatial data; the run test
        // below expects them after initializeForRun.
        DefaultSurfaceEvaporationModel surEv = new DefaultSurfaceEvaporationModel();
        assertThat("Zero-arg ctor should return obj ok.", surEv, notNullValue());
        assertThat("Unique name unassigned but not null.", surEv.getUniqueName(), equalTo(""));
        assertThat("Unique id defaults to 0.", surEv.getUniqueId(), equalTo(0));
        assertThat("No temporal data items.", surEv.getNumberOfTemporalDataItems(), equalTo(0));
        assertThat("No spatial data items.", surEv.getNumberOfSpatialDataPools(), equalTo(0));
    }


    /**
     * Test initialization from valid and invalid property lists.
     */
    @Test
    public void testInitializeProperties() {

        // The handler is added to the shared static logger, so the finally block must remove it or
        // it would keep trapping records in later tests.
        LogTrappingHandler trapHandler = new LogTrappingHandler();
        trapHandler.setLevel(Level.SEVERE);
        VelmaSimulatorEngine.anonLogger.addHandler(trapHandler);
        try {
            // Check a valid set of properties.
            Properties props = makeValidProperities();
            DefaultSurfaceEvaporationModel surEv = new DefaultSurfaceEvaporationModel();
            boolean okInit = surEv.initialize(props);
            assertThat("Valid props: check okInit", okInit, equalTo(true));
            // Passes when nothing was logged or when the latest record is below SEVERE.
            assertTrue("Valid props: check logger", trapHandler.lastRecord == null || trapHandler.lastRecord.getLevel() != Level.SEVERE);

            // Check an invalid set of properties.
            props = makeValidProperities();
            // "1.0" is not an integer literal, so this case expects initialize to return false and
            // log a SEVERE record.
            props.put("uniqueId", "1.0");
            surEv = new DefaultSurfaceEvaporationModel();
            okInit = surEv.initialize(props);
            assertThat("INVALID uniqueId: check okInit", okInit, equalTo(false));
            assertTrue("INVALID uniqueId: check logger",
                    trapHandler.lastRecord != null && trapHandler.lastRecord.getLevel() == Level.SEVERE);

            // Clearing the trap keeps the next case's SEVERE check from passing on the record left
            // by this one.
            trapHandler.lastRecord = null;
            assertThat("Confirm logger trap reset", trapHandler.lastRecord, nullValue());

            // Check an invalid set of properties.
            props = makeValidProperities();
            // "1.0^7" is not a numeric literal, unlike the "1.0e7" in the valid set, so
            // initialization is expected to fail.
            props.put("rainfallCutoff", "1.0^7");
            surEv = new DefaultSurfaceEvaporationModel();
            okInit = surEv.initialize(props);
            assertThat("INVALID uniqueId: check okInit", okInit, equalTo(false));
            assertTrue("INVALID uniqueId: check logger",
                    trapHandler.lastRecord != null && trapHandler.lastRecord.getLevel() == Level.SEVERE);

        }
        finally {
            VelmaSimulatorEngine.anonLogger.removeHandler(trapHandler);
        }
    }

    /**
     * Test run initialization after a valid property initialization.
     */
    @Test
    public void testInitializeForRun() {


        // exExpect stays null, so any exception thrown during setup or initializeForRun is caught
        // and turns into a failed comparison. Assertion failures are Errors, not Exceptions, so
        // they escape the catch and fail the test directly.
        Exception exExpect = null;
        Exception exActual = null;
        try {
            // A 5-column by 4-row grid; only these dimensions are supplied by the stub.
            StubGlobalState gS = new StubGlobalState(5, 4);
            Properties props = makeValidProperities();
            DefaultSurfaceEvaporationModel surEv = new DefaultSurfaceEvaporationModel();
            surEv.initialize(props);

            surEv.initializeForRun(gS);


            // Check Unique Id
            assertThat("Unique name assigned", surEv.getUniqueName(), equalTo(props.getProperty("uniqueName")));
            assertThat("Unique id assigned", surEv.getUniqueId(), equalTo(Integer.parseInt(props.getProperty("uniqueId"))));

            // Check initialization state: all TemporalData blocks allocated correctly?
            assertThat("Check number of Temporal data items", surEv.getNumberOfTemporalDataItems(),
                    equalTo(DefaultSurfaceEvaporationModel.Daily.values().length));
            // One temporal item is expected per Daily constant and one spatial pool per
            // SpatialPool constant.
            assertThat("Check number of Spatial data items.", surEv.getNumberOfSpatialDataPools(),
                    equalTo(DefaultSurfaceEvaporationModel.SpatialPool.values().length));
        }
        catch (Exception ex) {
            exActual = ex;
        }
        assertThat("Exception check", exActual, equalTo(exExpect));

    }

    /**
     * A new Properties object is built on every call, so edits made in one test case do not carry
     * into the next.
     */
    private Properties makeValidProperities() {
        Properties props = new Properties();
        props.put("modelClass", "gov.zenleza.velmasimulator.DefaultSurfaceEvaporationModel");
        props.put("rainfallCutoff", "1.0e7");
        props.put("uniqueId", "1");
        props.put("uniqueName", DefaultSurfaceEvaporationModel.class.getSimpleName());
        return props;
    }

    /**
     * Overrides only the column and row counts; every other GlobalState behaviour comes from the
     * base class.
     */
    class StubGlobalState extends GlobalState
    {
        private int ncols;
        private int nrows;

        public StubGlobalState(int ncols, int nrows)
        {
            this.ncols = ncols;
            this.nrows = nrows;
        }

        @Override
        public int getColCount()
        {
            return this.ncols;
        };

        @Override
        public int getRowCount()
        {
            return this.nrows;
        };
    }

    /**
     * publish overwrites lastRecord each time, so a test sees only the most recent record logged.
     */
    class LogTrappingHandler extends Handler
    {

        public LogRecord lastRecord = null;

        @Override
        public void publish(LogRecord record) {
            lastRecord = record;
        }

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }
    }

}
