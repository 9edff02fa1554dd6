/*
 * Unit tests for SpatialDataWriter: its static layer-text and file-name helpers, its parsing of
 * active Julian days, SpatialDataWriterManager's discovery of spatial sources, and isActiveEver
 * judged against a SimulatorClock. Writers are built from Properties whose keys name the writer's
 * initialize settings, and a FakeGlobalState stands in for the simulator's global state. The fake
 * creates pools on demand in a small SpatialPoolManager, so tests can run without a full
 * simulation.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;

public class SpatialDataWriterTest {

    @Test
    public void testGetSpatialDataLayerIndex() {

        // Inputs pair by position with the expect array below.
        String[] testText = {
                SpatialDataWriter.LAYER_TEXT_ALL_PREFIX,
                SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + "0",
                SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + "1",
                SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + "2",
                SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + "3",
                SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + "4",
                SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + "5",
                "ALL_",
                "BOGUS",
                "L2"
        };

        // Entries not set stay 0 because Java int arrays start zeroed, so the all-layer prefix and
        // the layered "1" both expect index 0, while layered "0" expects -1: layered text is
        // one-based.
        int[] expect = new int[10];
        expect[1] = -1;
        expect[3] = 1;
        expect[4] = 2;
        expect[5] = 3;
        expect[6] = -1;
        expect[7] = -1;
        expect[8] = -1;
        expect[9] = -1;

        for (int iTest = 0; iTest < testText.length; iTest++) {
            int actual = SpatialDataWriter.getSpatialDataLayerIndex(testText[iTest]);
            String msg = String.format("LayerText=\"%1$s\" expect=%2$d actual=%3$d",
                    testText[iTest], expect[iTest], actual);
            assertThat(msg, actual, equalTo(expect[iTest]));
        }

    }

    @Test
    public void testBuildDataFileName() {

        // A layer of -1 yields the ALL text, and the loop number appears unchanged in the name.
        String expectName = "Spatial_MY_DATA_POOL_ALL_2_1990_123.asc";
        String actualName = SpatialDataWriter.buildDataFileName("MY_DATA_POOL", -1, 2, 1990, 123);

        assertThat("Expect name OK", actualName, notNullValue());
        assertThat("actualName == expecteName", actualName, equalTo(expectName));

    }

    @Test
    public void testGetDataFileNameElements() {

        String dataFileName = "";
        String[] elements = null;

        // first a normal simple all layer file name
        dataFileName = SpatialDataWriter.buildDataFileName("MY_DATA_POOL", -1, 2, 1990, 123);
        // Parsing returns the elements in the order source name, layer text, loop, year and Julian
        // day.
        elements = SpatialDataWriter.getDataFileNameElements(dataFileName);
        assertThat("Expect elements OK", elements, notNullValue());
        assertThat("dataSourceName", elements[0], equalTo("MY_DATA_POOL"));
        assertThat("dataSourceLayer", elements[1], equalTo(SpatialDataWriter.LAYER_TEXT_ALL_PREFIX));
        assertThat("loop", elements[2], equalTo("2"));
        assertThat("year", elements[3], equalTo("1990"));
        assertThat("jday", elements[4], equalTo("123"));

        // then if can do a layered name...
        dataFileName = SpatialDataWriter.buildDataFileName("MY_DATA_LAYERED_POOL", 2, 12, 1990, 315);
        elements = SpatialDataWriter.getDataFileNameElements(dataFileName);
        assertThat("Expect elements OK", elements, notNullValue());
        assertThat("dataSourceName", elements[0], equalTo("MY_DATA_LAYERED_POOL"));
        // Zero-based layer 2 appears as one-based layer text 3 in the file name.
        assertThat("dataSourceLayer", elements[1], equalTo(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX + 3));
        assertThat("loop", elements[2], equalTo("12"));
        assertThat("year", elements[3], equalTo("1990"));
        assertThat("jday", elements[4], equalTo("315"));

        // null on invalid by prefix name
        elements = SpatialDataWriter.getDataFileNameElements("NOT_" + dataFileName);
        // A name that does not start with the expected prefix yields null rather than partial
        // elements.
        assertThat("Expect elements invalid (null)", elements, nullValue());

    }

    /**
     * Test initialization and storage of active JDays.
     * 
     * Here we test just the setting of active data, not the check of whether are
     * active during run.
     */
    @Test
    public void testInitializeActiveJdays() {

        // A 10 by 7 grid with cell size 10; the same fake is reused for every case below.
        FakeGlobalState gS = new FakeGlobalState(10, 7, 10f);

        // first some basic tests
        testActiveJdaysHelper(gS, "Valid minumum value", "1", new int[] { 1 });
        testActiveJdaysHelper(gS, "Valid single-values", "1, 30, 60, 90, 309", new int[] { 1, 30, 60, 90, 309 });
        testActiveJdaysHelper(gS, "Valid maximum value", "366", new int[] { 366 });

        // test invalid single-value lower range
        testActiveJdaysHelper(gS, "Invalid-low", "0", new int[] { 1 });

        // test invalid single-value high range
        testActiveJdaysHelper(gS, "Invalid-high", "367", new int[] { 366 });

        // test for valid full range
        int[] expectedJdays = new int[365];
        for (int i = 1; i <= 365; i++)
            expectedJdays[i - 1] = i;
        testActiveJdaysHelper(gS, "Valid range", "1-365", expectedJdays);

        // test for invalid full range
        expectedJdays = new int[366];
        for (int i = 1; i <= 366; i++)
            expectedJdays[i - 1] = i;
        // Expects the out-of-range bounds 0 and 390 to be clamped to the full 1..366 range.
        testActiveJdaysHelper(gS, "Invalid range-both-outside", "0-390", expectedJdays);

        // The reversed range "17-12" is expected to count as 12..17, so together with 10-15 the
        // active days become 10..17.
        testActiveJdaysHelper(gS, "Overlapping range", "10-15, 17-12",
                new int[] { 10, 11, 12, 13, 14, 15, 16, 17 });

        testActiveJdaysHelper(gS, "Bogus ranges ignored", "1, -2-30, 25--30, 191",
                new int[] { 1, 191 });

        testActiveJdaysHelper(gS, "Invalid range-both-high", "367-550",
                new int[] { 366 });

        // Only the upper bound is clamped: 364-550 expects 364..366.
        testActiveJdaysHelper(gS, "Invalid range-high", "364-550",
                new int[] { 364, 365, 366 });

        testActiveJdaysHelper(gS, "Invalid range-low", "0-10",
                new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });

        testActiveJdaysHelper(gS, "Empty List yields no entries", "",
                new int[] {});

        testActiveJdaysHelper(gS, "Only bogus ranges yields no entries", "--1, 10--11",
                new int[] {});

    }

    private static void testActiveJdaysHelper(FakeGlobalState gS, String prefix, String jDayTextList,
            int[] expectedJdays) {

        // Only initializeActiveJdays varies between cases; the source, loop, year and interval
        // stay fixed.
        Properties props = new Properties();
        props.setProperty("initializeSpatialDataSources", "agBiomass");
        props.setProperty("initializeActiveLoops", "1");
        props.setProperty("initializeActiveYears", "1985");
        props.setProperty("initializeActiveInterval", "10");
        props.setProperty("initializeActiveJdays", jDayTextList);

        props.setProperty("modelClass", SpatialDataWriter.class.getSimpleName());

        List<ISpatialDataProvider> writerSources = new ArrayList<ISpatialDataProvider>();
        writerSources.add(gS);
        // activeJdays is read straight from the field after construction, so the constructor must
        // already have applied the properties.
        SpatialDataWriter sdWriter = new SpatialDataWriter(gS, writerSources, props);

        assertTrue(prefix, ConfirmActiveJdays(expectedJdays, sdWriter));

    }

    /*
     * Return true if-and-only-if every day from expectedJdays is contained in the
     * actual activeJdays of sdWriter.
     */
    private static boolean ConfirmActiveJdays(int[] expectedJdays, SpatialDataWriter sdWriter) {
        boolean test = true;

        // Stops at the first expected day that is not active.
        for (int i = 0; i < expectedJdays.length; i++)
            if (!IntegerRange.isInRange(sdWriter.activeJdays, expectedJdays[i])) {
                test = false;
                break;
            }

        // The expected and actual days are printed only on failure, to show what differed.
        if (!test) {
            System.out.println("ConfirmActiveJdays FAIL:\n");
            System.out.println("expect=" + Utils.makeString(expectedJdays));
            System.out.println("actual=" + IntegerRange.makeCompactString(sdWriter.activeJdays));
        }

        return test;
    }

    /**
     * Find the spatial data sources and list their layer counts.
     */
    @Test
    public void testFindSpatialDataSources() {

        // Prints every source with its layer count; the assertion only requires at least as many
        // sources as SpatialPool has enum values.
        Map<String, Integer> spatialSources = SpatialDataWriterManager.getSpatialDataSourceInfo();

        for (String keyText : spatialSources.keySet()) {

            System.out.println("keyText --> " + keyText + " | layerCount --> " + spatialSources.get(keyText));

        }

        assertTrue("Enough spatial sources for SpatialPool enum values?",
                spatialSources.size() >= GlobalState.SpatialPool.values().length);

    }

    /**
     * Test the isActiveEver() function that determines whether or not any spatial
     * variable pool for the data provider has any values that could ever get
     * written.
     */
    @Test
    public void testIsActiveEver() {

        /*
         * Settings for creating initialization properties for SpatialDataWriter
         * -----------------------------------------------------------------------
         * The properties are inferred from text strings formatted like the test cases
         * in this file. So the test cases only specify values for the initialization
         * values that matter for the test. See test case adapter to understand the
         * format of the parameters.
         */
        FakeGlobalState gS = new FakeGlobalState(10, 7, 10f);

        int fStart = 1990;
        int fEnd = 2010;
        int startYear = 1995;
        int endYear = 2011;
        int nLoops = 3;
        // The run window of 1995 to 2011 over 3 loops is what the loop, year and day settings in
        // the cases are checked against; for example, loops 4-10 lie beyond the 3 loops.
        SimulatorClock clock = new SimulatorClock(fStart, fEnd, startYear, endYear, nLoops);

        // this injects the FakeGlobalState in place of a real instance
        List<ISpatialDataProvider> sdProviders = Arrays.asList(gS);

        // Property test data using the adapter's text format:
        // sources|interval|loops|years|jdays, where "%" stands for an empty value.
        Map<String, Boolean> testData = new HashMap<String, Boolean>();
        // Each entry maps one configuration line to the expected isActiveEver result.
        testData.put("BIOMASS_LEAF_N|%|1|1995|1", true);
        testData.put("BIOMASS_ROOT_N|%|4-10|1998|2", false);
        testData.put("BIOMASS_AG_STEM_N, 1|%|2|1980, 1990, 2015-2100|91, 120-125", false);
        testData.put("BIOMASS_BG_STEM_N, 1|%|1|1999|366", false);
        testData.put("DETRITUS_LEAF_N|10|%|%|%", true);
        testData.put("DETRITUS_AG_STEM_N, 1|-2|%|%|%", false);
        testData.put("DETRITUS_BG_STEM_N, 1|18627|%|%|%", false);
        testData.put("DETRITUS_ROOT_N|10|1|1999|366", true);
        testData.put("NH4, 1|18627|1|1995|1", false);

        Function<String, Properties> makeProps = configText -> {

            // The '|' is wrapped in a character class because a bare '|' is regex alternation;
            // params[0..4] are then sources, interval, loops, years and days.
            String[] params = configText.split("[|]");
            Properties props = new Properties();

            // initialize properties with defaults
            props.put("allowNonWatershedCellValues", "false");
            // Replacing "%" with nothing turns the placeholder into an empty setting.
            props.put("initializeActiveJdays", params[4].trim().replace("%", ""));
            props.put("initializeActiveLoops", params[2].trim().replace("%", ""));
            props.put("initializeActiveYears", params[3].trim().replace("%", ""));
            props.put("initializeActiveInterval", params[1].trim().replace("%", ""));
            props.put("initializeResultsLocation", "");
            props.put("initializeSpatialDataSources", params[0].trim().replace("%", ""));

            props.put("modelClass", "SpatialDataWriter");

            props.put("trimOutputToWatershedBoundary", "false");

            return props;
        };

        // run the tests and validate the results
        for (Map.Entry<String, Boolean> kv : testData.entrySet()) {

            String configText = kv.getKey();
            boolean expect = kv.getValue().booleanValue();
            Properties sdwProps = makeProps.apply(configText);

            // The fake global state is shared across cases, so pools created for one case stay
            // cached in its pool manager for later ones.
            SpatialDataWriter sdw = new SpatialDataWriter(gS, sdProviders, sdwProps);
            boolean actual = sdw.isActiveEver(clock);
            assertThat(String.format("testData=%1$s", configText), actual, equalTo(expect));

        }

    }

    /**
     * Mostly basic getter dummy methods for testing without running whole
     * simulator.
     * 
     * Extend this as required for more real functionality during testing.
     */
    private class FakeGlobalState extends GlobalState {

        /**
         * Caches every pool the fake hands out, so repeated lookups return the same SpatialData.
         */
        SpatialPoolManager fakePoolManager = null;

        public FakeGlobalState(int cols, int rows, float cellSize) {
            // Fills the inherited grid fields directly instead of reading them from input files.
            ncol = cols;
            nrow = rows;
            cell = cellSize;

            // Layered pools get 4 layers and others 1, each sized for 70 cells.
            fakePoolManager = new SpatialPoolManager(ncol, nrow, 4);
        }

        @Override
        public List<String> getSpatialDataPoolKeyNames() {
            // Key names come from the Daily enum, not from the pools created so far.
            return Arrays.stream(GlobalState.Daily.values())
                    .map(e -> e.getKeyText())
                    .collect(Collectors.toList());
        }

        @Override
        public SpatialData getSpatialDataPool(String poolKeyText) {

            SpatialData pool = null;

            try {

                // valueOf throws for any name that is not a SpatialPool constant, and the catch
                // turns that into null, the same result as a missing pool.
                SpatialPool poolInfo = SpatialPool.valueOf(poolKeyText);
                pool = this.createSpatialDataPool(poolInfo);

            } catch (Exception ex) {
                pool = null;
            }

            return pool;

        }

        @Override
        public SpatialData createSpatialDataPool(SpatialPool poolInfo) {

            SpatialData spatialPool = null;

            // The lookup comes first because the manager's create method returns null for a key it
            // already holds.
            spatialPool = fakePoolManager.getSpatialDataPool(poolInfo.getKeyText());
            if (spatialPool == null)
                spatialPool = fakePoolManager.createSpatialDataPool(
                        poolInfo.getKeyText(),
                        poolInfo.isLayered(),
                        poolInfo.getNameText(),
                        poolInfo.getUnitsText(),
                        poolInfo.getAvailabilityContext());

            return spatialPool;

        }

    } // class FakeGlobalState

}
