/*
 * Each test adds one disturbance model group to the example configuration, runs the engine over
 * 2000, and compares pools kept at the ends of chosen days, usually the disturbance day against
 * the day before, and the disturbed cell against the neighbouring cell the model's data leaves
 * out. The helpers basic, mapped and historical write the small grid, table or history files a
 * model needs into the temporary folder and return key/value pairs that say when and where it
 * applies. configure turns the pairs into configuration keys, run adds an observer that fills kept
 * and keptMoisture, and value reads kept back. The helpers put the day field into both the files
 * and the keys they build, so a test that sets day must do so before calling them. The last tests
 * call two static mains directly and check the files or text they produce.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmasimulator.GlobalState.SpatialPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each disturbance model family on the example watershed, run for 2000 by the engine: the
 * DisturbanceModelManager loads the model from a configuration's disturbance group, and the
 * engine's daily step applies its disturbances, at the step's end on day 200 (or the day set), in
 * cell 40 (x=4 y=4), the one cell the model's data names. The run keeps the pools at the end of
 * chosen days; a disturbed value is checked against the cell's the day before.
 * The example cover gets biomass: leaf 10, above-ground stem 20, below-ground stem 5, root 10 gN/m2.
 */
public class DisturbanceRunTest {

	/**
	 * Prefix for keys without a leading "/": "burnLossK" becomes "/disturbance/Dist/burnLossK",
	 * which lies under the group configure adds with the name "Dist".
	 */
	private static final String DIST = "/disturbance/Dist/";
	/**
	 * On the 9-column grid, cell 40 is row 4, column 4 (40 / 9 = 4, 40 % 9 = 4); OTHER, 41, is its
	 * neighbour in the same row, and the map helpers give it the "elsewhere" value.
	 */
	private static final int CELL = 40;
	private static final int OTHER = 41;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The day the helpers' data name. */
	private int day = 200;
	/** The pools at the end of each kept day of the last run, by loop * 1000 + day (loop from 0). */
	private final Map<Integer, Map<SpatialPool, SpatialData>> kept = new HashMap<>();
	/** The top layer's moisture at CELL at the end of each kept day. */
	private final Map<Integer, Double> keptMoisture = new HashMap<>();

	/**
	 * The example configuration for 2000, read from a copy of its inputs, with one disturbance
	 * group; a key starting with "/" is a full key.
	 */
	private SimulationConfiguration configure(String modelClass, String... keyValues) throws Exception {
		// The inputs are copied so that the input root can point at the temporary folder, where
		// the helper-written files also go; REPLACE_EXISTING lets a test that runs several models
		// configure again into the same folder.
		for (String name : new String[] { "dem.asc", "cover.asc", "cover_age.asc", "soil.asc", "rain.csv", "air_temperature.csv" }) {
			Files.copy(Paths.get("example", name), tmp.getRoot().toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		SimulationConfiguration simConfig = new SimulationConfiguration();
		// A relative path, so the tests must run with the project directory as the working
		// directory.
		simConfig.loadConfigurationFromXml("example/ExampleWatershed.xml");
		simConfig.setProperty("/startups/VelmaStartups.properties/inputDataLocationRootName", tmp.getRoot().getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", new File(tmp.getRoot(), "out").getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		// Key/value pairs stepped through two at a time; these are the carbon values for the
		// Forest cover.
		String[] biomass = { "initialBiomassLeafC", "400", "initialBiomassAgStemC", "4000", "initialBiomassBgStemC", "1000", "initialBiomassRootC", "600" };
		for (int i = 0; i < biomass.length; i += 2) {
			simConfig.setProperty("/cover/Forest/" + biomass[i], biomass[i + 1]);
		}
		// The group is added first, and the model keys below are then set under its name.
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL, "Dist", modelClass);
		// keyValues alternate key and value, so an odd count throws
		// ArrayIndexOutOfBoundsException; a full key such as
		// "/calibration/VelmaInputs.properties/numberOfLoops" is set as given.
		for (int i = 0; i < keyValues.length; i += 2) {
			simConfig.setProperty((keyValues[i].startsWith("/") ? "" : DIST) + keyValues[i], keyValues[i + 1]);
		}
		return simConfig;
	}

	/** Runs the model with output suppressed, keeping the pools at the end of the given days. */
	private GlobalState run(String modelClass, String[] keyValues, int... days) throws Exception {
		SimulationConfiguration simConfig = configure(modelClass, keyValues);
		simConfig.setProperty("/startups/VelmaStartups.properties/suppressAllOutputFiles", "true");
		VelmaSimulatorEngine simEngine = new VelmaSimulatorEngine();
		// Cleared for each run, so that a containsKey check in a test sees only this run's days,
		// for example the second loop's 1300, which exists only when numberOfLoops is 2.
		kept.clear();
		simEngine.addObserver((observable, arg) -> {
			GlobalState gS = simEngine.getGlobalState();
			// A notification after day 200 sees the clock at 201, so 200 is the day matched below.
			int endedDay = gS.getClock().getDayOfYear() - 1;  // the step has moved the clock on
			// The days are compared with the day of the year alone, so a listed day is kept in
			// every loop, and a listed value above 366 never matches.
			if (Arrays.stream(days).anyMatch(d -> d == endedDay)) {
				Map<SpatialPool, SpatialData> pools = new EnumMap<>(SpatialPool.class);
				for (SpatialPool pool : SpatialPool.values()) {
					pools.put(pool, new SpatialData(gS.getSpatialDataPool(pool)));
				}
				// Loop 0 day 200 gives key 200, loop 1 day 200 gives 1200; days stay below 1000,
				// so loops never collide.
				kept.put(gS.getClock().getLoop() * 1000 + endedDay, pools);
				// Only the top layer at CELL; the burn tests derive their expected loss fraction
				// from it.
				keptMoisture.put(gS.getClock().getLoop() * 1000 + endedDay, (double) gS.getVolumetricSoilMoistureAt(CELL, 0));
			}
		});
		simEngine.runSimulation(simConfig);
		// Passing modelClass as the message names the model whose group did not load as exactly
		// one model.
		assertEquals(modelClass, 1, simEngine.disturbanceMgr.size());
		return simEngine.getGlobalState();
	}

	/**
	 * model[0] is the class name and the rest are its key/value pairs, as the tests build them
	 * with concat.
	 */
	private GlobalState run(String[] model, int... days) throws Exception {
		return run(model[0], Arrays.copyOfRange(model, 1, model.length), days);
	}

	/** A kept value, at the end of atDay (loop * 1000 + day). */
	private double value(SpatialPool pool, int atDay, int iCell, int iLayer) {
		// atDay must be a key that run kept; otherwise kept.get returns null and this throws
		// NullPointerException.
		return kept.get(atDay).get(pool).getValueDbl(iCell, iLayer);
	}

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** A 9x9 map of the example grid: one value at cell 40, another elsewhere. */
	private static String map(String atCell, String elsewhere) {
		// ESRI ASCII grid header matching the example grid: 9 by 9 cells of 30 m.
		StringBuilder sb = new StringBuilder("ncols 9\nnrows 9\nxllcorner 500000.0\nyllcorner 4900000.0\ncellsize 30.0\nNODATA_value -9999\n");
		for (int iCell = 0; iCell < 81; iCell++) {
			// Values go in row-major order with a newline after every ninth (iCell % 9 == 8), so
			// cell 40 is the fifth value of the fifth line.
			sb.append(iCell == CELL ? atCell : elsewhere).append(iCell % 9 == 8 ? "\n" : " ");
		}
		return sb.toString();
	}

	/** Active on loop 1, 2000 on the day, in the Forest cells that filter.asc names (cell 40). */
	private String[] basic(String... keyValues) throws Exception {
		// The filter marks only CELL with 1.
		write("filter.asc", map("1", "0"));
		// The day is turned into text here, when the helper is called, so changing day afterwards
		// does not change these keys.
		String[] common = { "initializeActiveLoops", "1", "initializeActiveYears", "2000", "initializeActiveJdays", "" + day,
				"initializeApplicableCoverIds", "1", "initializeAgeThreshold", "0", "initializeCellFilter", "filter.asc" };
		return concat(common, keyValues);
	}

	/** Cell 40 maps to occurrence record 1: every 5 years from 2000, on the day; the others to record 0, never. */
	private String[] mapped(String... keyValues) throws Exception {
		write("ids.asc", map("1", "0"));
		// Record 0 has frequency 0 and record 1 every 5 years from 2000; ids.asc maps CELL to 1
		// and every other cell to 0.
		write("occurrence.txt", "id frequency year\n0 0 2000\n1 5 2000\n");
		String[] common = { "initializeApplicableCoverIds", "1", "initializeOccurrenceDataIdMap", "ids.asc",
				"initializeOccurrenceDataTable", "occurrence.txt", "jDayApplicableStart", "" + day, "jDayApplicableStop", "" + day };
		return concat(common, keyValues);
	}

	private String[] historical(String... keyValues) throws Exception {
		// One line: cell, year and day, e.g. "40 2000 200".
		write("history.txt", CELL + " 2000 " + day + "\n");
		return concat(new String[] { "initializeHistoricalData", "history.txt" }, keyValues);
	}

	/**
	 * The common keys come first and the caller's after them, and configure sets them in that
	 * order.
	 */
	private static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void burnModelsBurnAboveGroundBiomassByTheTopLayerMoisture() throws Exception {
		// Day 300 is past senescence (274), when the stem's 4000 gC alone reaches BurnLsr's fuel threshold.
		day = 300;
		String[] dry = { "moistureThreshold", "1.0", "currentDayPrecipThreshold", "1000", "burnLossK", "2.0" };
		for (String[] model : new String[][] {
				concat(new String[] { "BurnDisturbanceModel" }, mapped(concat(dry, new String[] { "fuelThreshold", "0",
						"accumulatedPrecipDayCount", "3", "accumulatedPrecipThreshold", "1000" }))),
				concat(new String[] { "BurnLsrDisturbanceModel" }, basic(concat(dry, new String[] { "fuelThreshold", "3000" }))),
				concat(new String[] { "HistoricalBurnDisturbanceModel" }, historical("burnLossK", "2.0")),
				// Two loops, active in loop 1 alone.
				concat(new String[] { "HistoricalBurnLsrDisturbanceModel" }, historical("burnLossK", "2.0", "initializeActiveLoops", "1",
						"/calibration/VelmaInputs.properties/numberOfLoops", "2")) }) {
			// Days 299 and 300 are kept in each loop; only the two-loop model produces the keys
			// 1299 and 1300.
			run(model, day - 1, day, 1000 + day - 1, 1000 + day);
			// With burnLossK 2.0 and top-layer moisture 0.3, left = 1 - exp(-0.6) ≈ 0.451, so a
			// leaf pool of 10 is expected to fall to about 4.51 on the day.
			double left = 1.0 - Math.exp(-2.0 * keptMoisture.get(day));
			assertEquals(model[0], left * value(SpatialPool.BIOMASS_LEAF_N, day - 1, CELL, 0), value(SpatialPool.BIOMASS_LEAF_N, day, CELL, 0), 0.01);
			assertEquals(model[0], left * value(SpatialPool.BIOMASS_AG_STEM_N, day - 1, CELL, 0), value(SpatialPool.BIOMASS_AG_STEM_N, day, CELL, 0), 0.01);
			// The below-ground stem is expected to be untouched by any of these burns.
			assertEquals(model[0], value(SpatialPool.BIOMASS_BG_STEM_N, day - 1, CELL, 0), value(SpatialPool.BIOMASS_BG_STEM_N, day, CELL, 0), 0.01);
			// Only the historical LSR model runs a second loop, and because it is active in loop 1
			// alone, loop 2's leaf at day 300 must equal its day 299.
			if (kept.containsKey(1000 + day)) {
				assertEquals(model[0], value(SpatialPool.BIOMASS_LEAF_N, 1000 + day - 1, CELL, 0), value(SpatialPool.BIOMASS_LEAF_N, 1000 + day, CELL, 0), 0.01);
			}
		}
	}

	@Test
	public void burnLooksBackOverTheDaysBeforeTodayInTheLaterLoop() throws Exception {
		// Loop 2, day 2: the day before (Jan 1) has no rain; Dec 30 of the year before has 12 mm.
		day = 2;
		// Keys 1001 and 1002 are loop 2's days 1 and 2; the three-day look-back with threshold 5
		// reaches past Jan 1 into the previous loop's last days.
		run(concat(new String[] { "BurnDisturbanceModel" }, mapped("moistureThreshold", "1.0", "currentDayPrecipThreshold", "1000",
				"burnLossK", "2.0", "fuelThreshold", "0", "accumulatedPrecipDayCount", "3", "accumulatedPrecipThreshold", "5",
				"/calibration/VelmaInputs.properties/numberOfLoops", "2")), 1, 2);
		double left = 1.0 - Math.exp(-2.0 * keptMoisture.get(1002));
		assertEquals(left * value(SpatialPool.BIOMASS_LEAF_N, 1001, CELL, 0), value(SpatialPool.BIOMASS_LEAF_N, 1002, CELL, 0), 0.01);
	}

	@Test
	public void burnsOfAnEmptyPoolWithASeedlingFloorKeepItsDeltaANumber() throws Exception {
		// The below-ground stem gets no NPP and starts empty, under a seedling floor.
		String[] cover = { "/cover/Forest/initialBiomassBgStemC", "0", "/cover/Forest/seedlingBiomassBgStemC", "100",
				"/cover/Forest/nppToBiomassAgStemNfraction", "1.0" };
		write("cs_burn.csv", "40,2000,200,2,1,1,0.5,2,1,0.25\n");
		run("CellSpecificBurnDisturbanceModel", concat(new String[] { "cellDataFileName", "cs_burn.csv" }, cover), 199, 200);
		// The empty pool stays at exactly 0 until the day before the burn.
		assertEquals(0.0, value(SpatialPool.BIOMASS_BG_STEM_N, 199, CELL, 0), 0.0);
		// The delta is expected unchanged by the burn of an empty pool.
		assertEquals(value(SpatialPool.BIOMASS_DELTA_BG_STEM_N, 199, CELL, 0), value(SpatialPool.BIOMASS_DELTA_BG_STEM_N, 200, CELL, 0), 1e-6);
		// The same empty pool under the historical forest burn with half the below-ground stem
		// burned: its delta on the burn day must be exactly 0.
		run("HistoricalForestBurnLsrDisturbanceModel", historical(concat(cover, new String[] {
				"biomassLeafNburnFraction", "0.5", "biomassLeafNvolatilizedFraction", "1.0",
				"biomassAgStemNburnFraction", "0.5", "biomassAgStemNvolatilizedFraction", "1.0",
				"detritusLeafNburnFraction", "0", "detritusAgStemNburnFraction", "0",
				"biomassBgStemNburnFraction", "0.5", "biomassRootNburnFraction", "0" })), 199, 200);
		assertEquals(0.0, value(SpatialPool.BIOMASS_DELTA_BG_STEM_N, 200, CELL, 0), 0.0);
	}

	@Test
	public void setByCsvLeavesATrailingEmptyValueAndAppliesTheLaterRows() throws Exception {
		// Header layers are 1-based: Layer=1 is index 0 and Layer=3 index 2; cell 40's row ends
		// with an empty NH4 value.
		write("set.csv", "iCell,NO3:Layer=1,NH4:Layer=3\n40,7.5,\n41,1.5,0.5\n");
		run("SetSpatialDataByCsvDisturbanceModel", new String[] { "initializeActiveLoops", "1", "initializeActiveYears", "2000",
				"initializeActiveJdays", "200", "spatialDataFileFullName", "set.csv" }, 199, 200);
		assertEquals(7.5, value(SpatialPool.NO3, 200, CELL, 0), 0.0);
		// Cell 41's row, after the row with the empty value, is still applied.
		assertEquals(0.5, value(SpatialPool.NH4, 200, OTHER, 2), 0.0);
		// The empty value must leave cell 40's NH4 in layer 3 a number.
		assertTrue(!Double.isNaN(value(SpatialPool.NH4, 200, CELL, 2)));
	}

	@Test
	public void forestBurnMovesTheUnvolatilizedBurnToDetritus() throws Exception {
		run("HistoricalForestBurnLsrDisturbanceModel", historical(
				"biomassLeafNburnFraction", "0.8", "biomassLeafNvolatilizedFraction", "0.5",
				"biomassAgStemNburnFraction", "0.5", "biomassAgStemNvolatilizedFraction", "1.0",
				"detritusLeafNburnFraction", "0", "detritusAgStemNburnFraction", "0",
				"biomassBgStemNburnFraction", "0", "biomassRootNburnFraction", "0"), 199, 200);
		double leaf = value(SpatialPool.BIOMASS_LEAF_N, 199, CELL, 0);
		// Burning 0.8 leaves 0.2: a leaf of 10 becomes 2, and detritus gains 0.8 × 0.5 × 10 = 4.
		assertEquals(0.2 * leaf, value(SpatialPool.BIOMASS_LEAF_N, 200, CELL, 0), 0.01);
		// Of the 0.8 burned, half is volatilized and half becomes detritus.
		assertEquals(value(SpatialPool.DETRITUS_LEAF_N, 199, CELL, 0) + 0.4 * leaf, value(SpatialPool.DETRITUS_LEAF_N, 200, CELL, 0), 0.01);
		// A volatilized fraction of 1.0 sends none of the stem's burn to detritus, so only the
		// stem pool is checked.
		assertEquals(0.5 * value(SpatialPool.BIOMASS_AG_STEM_N, 199, CELL, 0), value(SpatialPool.BIOMASS_AG_STEM_N, 200, CELL, 0), 0.01);
	}

	@Test
	public void grazeModelsRemoveLeafAndStemForTheYear() throws Exception {
		for (String[] model : new String[][] {
				concat(new String[] { "GrazeDisturbanceModel" }, mapped("grazeFraction", "0.3")),
				concat(new String[] { "HistoricalGrazeDisturbanceModel" }, historical("grazeFraction", "0.3")) }) {
			run(model, 199, 200, 320);
			for (SpatialPool pool : new SpatialPool[] { SpatialPool.BIOMASS_LEAF_N, SpatialPool.BIOMASS_AG_STEM_N }) {
				// A graze fraction of 0.3 leaves 0.7 of each pool, e.g. a leaf of 10 becomes 7.
				assertEquals(model[0], 0.7 * value(pool, 199, CELL, 0), value(pool, 200, CELL, 0), 0.01);
				// After senescence (days 274-304) the cell keeps 0.7 of the undisturbed cell's.
				assertEquals(model[0], 0.7, value(pool, 320, CELL, 0) / value(pool, 320, OTHER, 0), 0.01);
			}
		}
	}

	@Test
	public void grazeLsrSplitsTheGrazedLeafIntoHumusAndNh4() throws Exception {
		// grazeThresholdAgCarbon is left out: the group still loads, and the threshold stays 0.
		run("HistoricalGrazeLsrDisturbanceModel", historical(
				"biomassLeafNtotalGrazedFraction", "0.5", "biomassLeafNtoGrazerWasteFraction", "0.6",
				"biomassLeafNtoLiquidWasteFraction", "0.4", "biomassLeafNtoNh4Fraction", "0.5",
				"biomassAgStemNtotalGrazedFraction", "0", "biomassAgStemNtoGrazerWasteFraction", "0",
				"biomassAgStemNtoLiquidWasteFraction", "0", "biomassAgStemNtoNh4Fraction", "0"), 199, 200);
		// With a fraction of 0.5 the leaf left equals the grazed amount, so the one value serves
		// both.
		double grazed = 0.5 * value(SpatialPool.BIOMASS_LEAF_N, 199, CELL, 0);
		assertEquals(grazed, value(SpatialPool.BIOMASS_LEAF_N, 200, CELL, 0), 0.01);
		// Of 5 grazed: 3 waste, of which 1.2 liquid (0.6 of it to NH4) and 1.8 solid to humus.
		assertEquals(value(SpatialPool.HUMUS, 199, CELL, 0) + grazed * 0.6 * 0.6, value(SpatialPool.HUMUS, 200, CELL, 0), 0.01);
		// For 5 grazed: waste 3, liquid 0.4 of it = 1.2, and the NH4 fraction 0.5 of that puts 0.6
		// into NH4.
		assertEquals(value(SpatialPool.NH4, 199, CELL, 0) + grazed * 0.6 * 0.4 * 0.5, value(SpatialPool.NH4, 200, CELL, 0), 0.01);
	}

	@Test
	public void harvestModelsMoveTheOnsiteHarvestToDetritus() throws Exception {
		String[] fractions = { "biomassLeafNharvestFraction", "0.5", "biomassLeafNoffsiteFraction", "1",
				"biomassAgStemNharvestFraction", "0.9", "biomassAgStemNoffsiteFraction", "0.7",
				"biomassBgStemNharvestFraction", "0.4", "biomassBgStemNoffsiteFraction", "0",
				"biomassRootNharvestFraction", "0", "biomassRootNoffsiteFraction", "0" };
		for (String[] model : new String[][] {
				concat(new String[] { "HarvestLsrDisturbanceModel" }, basic(fractions)),
				concat(new String[] { "HistoricalHarvestLsrDisturbanceModel" }, historical(fractions)) }) {
			// Days 199 and 200 check the harvest itself; day 320 compares the cell with OTHER
			// after senescence.
			GlobalState gS = run(model, 199, 200, 320);
			double stem = value(SpatialPool.BIOMASS_AG_STEM_N, 199, CELL, 0);
			// Harvesting 0.9 leaves 0.1: a stem of 20 becomes 2, and 0.9 × 0.3 × 20 = 5.4 is added
			// to detritus.
			assertEquals(model[0], 0.1 * stem, value(SpatialPool.BIOMASS_AG_STEM_N, 200, CELL, 0), 0.01);
			// Of the 0.9 harvested, 0.7 leaves the simulation and 0.3 stays as detritus.
			assertEquals(model[0], value(SpatialPool.DETRITUS_AG_STEM_N, 199, CELL, 0) + 0.9 * 0.3 * stem, value(SpatialPool.DETRITUS_AG_STEM_N, 200, CELL, 0), 0.01);
			// The below-ground stem's litter goes to the layers by the root fractions.
			double bgStem = 0.4 * value(SpatialPool.BIOMASS_BG_STEM_N, 199, CELL, 0);
			for (int iLayer = 0; iLayer < GlobalState.NUMBER_OF_LAYERS; iLayer++) {
				// Each layer's share comes from the cover's root values for the cell's soil; the
				// per-layer tolerance is 1e-3.
				double share = gS.getCoverAt(CELL).getRootValue(iLayer, gS.getSoilAt(CELL));
				assertEquals(model[0], value(SpatialPool.DETRITUS_BG_STEM_N, 199, CELL, iLayer) + share * bgStem, value(SpatialPool.DETRITUS_BG_STEM_N, 200, CELL, iLayer), 1e-3);
			}
			// After senescence the cell keeps half the undisturbed cell's leaf.
			assertEquals(model[0], 0.5, value(SpatialPool.BIOMASS_LEAF_N, 320, CELL, 0) / value(SpatialPool.BIOMASS_LEAF_N, 320, OTHER, 0), 0.01);
		}
	}

	@Test
	public void fertilizeModelsAddNh4No3AndHumus() throws Exception {
		String[] amounts = { "additionalNh4", "2.0", "additionalNo3", "1.0", "additionalHumus", "0.5" };
		for (String[] model : new String[][] {
				concat(new String[] { "FertilizeLsrDisturbanceModel" }, basic(amounts)),
				concat(new String[] { "FertilizeDisturbanceModel" }, mapped(amounts)),
				concat(new String[] { "HistoricalFertilizeDisturbanceModel" }, historical(amounts)) }) {
			run(model, 199, 200);
			SpatialPool[] pools = { SpatialPool.NH4, SpatialPool.NO3, SpatialPool.HUMUS };
			double[] added = { 2.0, 1.0, 0.5 };
			for (int i = 0; i < pools.length; i++) {
				// Only CELL gains the amounts, in the top layer; OTHER must be unchanged.
				assertEquals(model[0], value(pools[i], 199, CELL, 0) + added[i], value(pools[i], 200, CELL, 0), 0.01);
				assertEquals(model[0], value(pools[i], 199, OTHER, 0), value(pools[i], 200, OTHER, 0), 0.01);
			}
		}
		// Added at the step start, the NH4 is then taken up and nitrified during the day.
		run("FertilizeDisturbanceModel", mapped(concat(amounts, new String[] { "occursAtStepStart", "true" })), 199, 200);
		// A gain of at least 1.95 of the 2.0 added would mean the NH4 was not used during the
		// step.
		assertTrue(value(SpatialPool.NH4, 200, CELL, 0) - value(SpatialPool.NH4, 199, CELL, 0) < 2.0 - 0.05);
	}

	@Test
	public void setModelsSetPoolsFromMapsAndCsv() throws Exception {
		String[] when = { "initializeActiveLoops", "1", "initializeActiveYears", "2000", "initializeActiveJdays", "200" };
		write("nine.asc", map("9.0", "0.25"));
		run("SetSpatialDataByMapDisturbanceModel", concat(when, new String[] {
				"spatialDataFileFullName", "nine.asc", "spatialDataName", "NH4", "spatialDataLayer", "2" }), 199, 200);
		// spatialDataLayer "2" is index 1; OTHER takes the map's 0.25 and the top layer is
		// untouched.
		assertEquals(9.0, value(SpatialPool.NH4, 200, CELL, 1), 0.0);
		assertEquals(0.25, value(SpatialPool.NH4, 200, OTHER, 1), 0.0);
		assertEquals(value(SpatialPool.NH4, 199, CELL, 0), value(SpatialPool.NH4, 200, CELL, 0), 0.01);

		write("nine.asc", map("9.0", "0.25"));
		run("SetAllSpatialDataLayersByMapDisturbanceModel", concat(when, new String[] {
				"spatialDataFileFullName", "nine.asc", "spatialDataName", "NO3" }), 200);
		for (int iLayer = 0; iLayer < GlobalState.NUMBER_OF_LAYERS; iLayer++) {
			assertEquals(9.0, value(SpatialPool.NO3, 200, CELL, iLayer), 0.0);
		}

		write("set.csv", "iCell,NO3:Layer=1,NH4:Layer=3\n40,7.5,6.5\n41,1.5,0.5\n");
		run("SetSpatialDataByCsvDisturbanceModel", concat(when, new String[] { "spatialDataFileFullName", "set.csv" }), 200);
		assertEquals(7.5, value(SpatialPool.NO3, 200, CELL, 0), 0.0);
		assertEquals(6.5, value(SpatialPool.NH4, 200, CELL, 2), 0.0);
		assertEquals(1.5, value(SpatialPool.NO3, 200, OTHER, 0), 0.0);

		write("leaf.asc", map("3.0", "1.0"));
		write("root.asc", map("8.0", "2.0"));
		run("SetBiomassPoolsByMapDisturbanceModel", concat(when, new String[] {
				"biomassLeafNFileName", "leaf.asc", "biomassRootNFileName", "root.asc" }), 199, 200);
		assertEquals(3.0, value(SpatialPool.BIOMASS_LEAF_N, 200, CELL, 0), 0.0);
		assertEquals(1.0, value(SpatialPool.BIOMASS_LEAF_N, 200, OTHER, 0), 0.0);
		// Root N is checked as its sum over the layers, which must equal the map's 8.0.
		assertEquals(8.0, kept.get(200).get(SpatialPool.BIOMASS_ROOT_N).getLayeredSumDbl(CELL), 1e-5);
		// The above-ground stem has no map, so it must be unchanged.
		assertEquals(value(SpatialPool.BIOMASS_AG_STEM_N, 199, CELL, 0), value(SpatialPool.BIOMASS_AG_STEM_N, 200, CELL, 0), 0.01);
	}

	@Test
	public void modifyModelsChangeOneLayerByValueOrMap() throws Exception {
		run("ModifySpatialDataByValueDisturbanceModel", basic(
				"setModificationValue", "5.0", "setModificationOperation", "ADD_VALUE_TO_CELL",
				"setSpatialDataToModify", "NO3", "setLayerToModify", "2"), 199, 200);
		// setLayerToModify "2" is index 1; through the filter only CELL gains 5.0.
		assertEquals(value(SpatialPool.NO3, 199, CELL, 1) + 5.0, value(SpatialPool.NO3, 200, CELL, 1), 0.01);
		assertEquals(value(SpatialPool.NO3, 199, OTHER, 1), value(SpatialPool.NO3, 200, OTHER, 1), 0.01);

		write("add.asc", map("4.0", "0.0"));
		// Here spatialDataLayer "1" is index 0; AUGMENT with VALUE adds the map's 4.0 at CELL and
		// 0.0 elsewhere.
		run("ModifySpatialDataByMapDisturbanceModel", new String[] { "initializeActiveLoops", "1", "initializeActiveYears", "2000",
				"initializeActiveJdays", "200", "spatialDataFileFullName", "add.asc", "spatialDataName", "NH4", "spatialDataLayer", "1",
				"setCellOutcome", "AUGMENT", "setMapValueMode", "VALUE" }, 199, 200);
		assertEquals(value(SpatialPool.NH4, 199, CELL, 0) + 4.0, value(SpatialPool.NH4, 200, CELL, 0), 0.01);
	}

	@Test
	public void surfaceDepositionAddsTheDaysAmountToTheSurfacePool() throws Exception {
		// Cell 41's row is for 2001, outside a run that ends in 2000, so OTHER's pool stays 0.
		write("deposit.csv", "iCell,years,jdays,amount\n40,2000,200,3.0\n41,2001,200,1.0\n");
		run("SurfaceDepositionDisturbanceModel", new String[] { "initializeActiveLoops", "1",
				"targetSurfacePoolName", "SURFACE_NH4", "cellDepositionDataFileName", "deposit.csv" }, 199, 200);
		assertEquals(value(SpatialPool.SURFACE_NH4, 199, CELL, 0) + 3.0, value(SpatialPool.SURFACE_NH4, 200, CELL, 0), 0.01);
		assertEquals(0.0, value(SpatialPool.SURFACE_NH4, 200, OTHER, 0), 0.0);
	}

	@Test
	public void waterDrainMovesTheInletsSurfaceWaterToTheOutlet() throws Exception {
		// Half of cell 40's surface water, at most 3 mm a day, goes to the outlet cell 67.
		write("drains.csv", "inlet,fraction,count,outlet,fraction\n40,0.5:3.0,1,67,1.0\n");
		run("WaterDrainDisturbanceModel", new String[] { "initializeActiveLoops", "1",
				"initializeActiveYears", "2000", "initializeActiveJdays", "200", "waterDrainDataFileName", "drains.csv" }, 199, 200);
		// Cell 67 is row 7, column 4 of the grid; it gets no water addition before the drain day.
		assertEquals(0.0, value(SpatialPool.VERTICAL_WATER_ADDITION, 199, 67, 0), 0.0);
		// Exactly 3.0 arrives, the cap, so half of cell 40's surface water was more than 3 mm.
		assertEquals(3.0, value(SpatialPool.VERTICAL_WATER_ADDITION, 200, 67, 0), 1e-6);
	}

	@Test
	public void cellSpecificBurnRunWritesItsBurnColumnsAndMaps() throws Exception {
		// Cell 40 burns half its above-ground biomass on 2000 day 200; a quarter of the burn volatilizes.
		write("cs_burn.csv", "40,2000,200,2,1,1,0.5,2,1,0.25\n");
		SimulationConfiguration simConfig = configure("CellSpecificBurnDisturbanceModel", "cellDataFileName", "cs_burn.csv",
				"enableAutomaticSpatialReporting", "true");
		// A cell writer at x 4, y 4, i.e. CELL, whose file name below carries i40.
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.CELL_WRITER, "BurnWriter");
		simConfig.setProperty("/cellDataWriter/BurnWriter/cellX", "4");
		simConfig.setProperty("/cellDataWriter/BurnWriter/cellY", "4");
		new VelmaSimulatorEngine().runSimulation(simConfig);

		// The run writes its results under out/example, below the output root configure set.
		File resultsDir = new File(tmp.getRoot(), "out/example");
		assertTrue(new File(resultsDir, "Spatial_BURNED_AG_TOTAL_N_ALL_1_2000_200.asc").isFile());
		List<String> rows = Files.readAllLines(new File(resultsDir, "Cell_i40_x4_y4_BurnWriter.csv").toPath());
		List<String> header = Arrays.asList(rows.get(0).split(","));
		// Row 0 is the header, so row n holds day n, as the Jday check on day200 confirms.
		String[] day199 = rows.get(199).split(","), day200 = rows.get(200).split(",");
		assertEquals("200", day200[header.indexOf("Jday")]);
		double leaf = Double.parseDouble(day199[header.indexOf("Biomass_Leaf_N(gN/m2)")]);
		double stem = Double.parseDouble(day199[header.indexOf("Biomass_AgStem_N(gN/m2)")]);
		double burned = Double.parseDouble(day200[header.indexOf("Burned_Ag_Total_N")]);
		// For a leaf of 10 and a stem of 20: burned 15, volatilized 3.75 and ash 11.25.
		assertEquals(0.5 * (leaf + stem), burned, 0.01);
		assertEquals(0.25 * burned, Double.parseDouble(day200[header.indexOf("Burned_Volatilized_Amount_N")]), 1e-4);
		assertEquals(0.75 * burned, Double.parseDouble(day200[header.indexOf("Burned_Ash_Amount_N")]), 1e-4);
		assertEquals(0.5 * leaf, Double.parseDouble(day200[header.indexOf("Biomass_Leaf_N(gN/m2)")]), 0.01);
		// The day before the burn records a burned total of 0.0.
		assertEquals("0.0", day199[header.indexOf("Burned_Ag_Total_N")]);
	}

	@Test
	public void propertiesFileGeneratorWritesTheTemplates() throws Exception {
		// The separator is appended because template paths are built by concatenation below.
		String dir = tmp.getRoot().getPath() + File.separator;
		PropertiesFileGenerator.main(new String[] { "--all", "--targetDir", dir });
		for (PropertiesFileGenerator.SiVelmaPropertiesFileConfiguration template : PropertiesFileGenerator.SiVelmaPropertiesFileConfiguration.values()) {
			List<String> lines = Files.readAllLines(Paths.get(dir + template.getFileName() + ".properties"));
			// Each template owned by the disturbance manager must name its model class.
			if (Arrays.asList(template.getOwners()).contains(DisturbanceModelManager.class)) {
				assertTrue(template.toString(), lines.contains("modelClass = " + template.getLeafOwnerName()));
			}
		}
		List<String> burn = Files.readAllLines(Paths.get(dir + "TEMPLATE_BurnDisturbanceModel.properties"));
		assertTrue(burn.contains("burnLossK = ") && burn.contains("initializeOccurrenceDataTable = "));
		List<String> writer = Files.readAllLines(Paths.get(dir + "TEMPLATE_SpatialDataWriter.properties"));
		assertTrue(writer.contains("modelClass = SpatialDataWriter") && writer.contains("initializeActiveLoops = "));

		write("source.properties", "grazeFraction=0.25\n");
		String target = new File(tmp.getRoot(), "graze.properties").getPath();
		// The update merges the source's grazeFraction into the graze template; keys it lacks stay
		// empty.
		PropertiesFileGenerator.main(new String[] { "--type", "GRAZE_DISTURBANCE_MODEL", "--update",
				new File(tmp.getRoot(), "source.properties").getPath(), "--targetName", target });
		List<String> graze = Files.readAllLines(Paths.get(target));
		assertTrue(graze.contains("grazeFraction = 0.25") && graze.contains("jDayApplicableStart = "));
	}

	@Test
	public void burnTableMainPrintsTheOccurrenceTableAndTheIdMap() throws Exception {
		// A 2x3 grid, one row a cell: burns in the five year columns 2000-2004 and their count.
		File table = write("burns.csv", "cell,y2000,y2001,y2002,y2003,y2004,count\n"
				+ "a,0,0,1,0,0,1\nb,0,1,0,1,0,2\nc,0,0,0,0,0,0\nd,0,0,1,0,0,1\ne,1,1,1,1,1,5\nf,0,,0,1,0,1\n");
		// System.out is captured for the printed table and restored in finally, so a throw cannot
		// leave it redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Rows a and d both burn once, first in 2002, and share id 1 (frequency 5 - 1 + 1 =
			// 5); e burns all five years, giving frequency 1; f's empty 2001 field still gives one
			// burn, first in 2003.
			BurnDisturbanceModel.main(new String[] { table.getPath(), "2000", "1", "5", "6", "2", "3" });
		} finally {
			System.setOut(stdout);
		}
		// Id: frequency (years - count + 1) and first burn year; id 0 never burns. The ids print
		// by the map's rows inverted: d e f, then a b c.
		assertEquals(Arrays.asList("0 0 2000", "1 5 2002", "2 4 2001", "3 1 2000", "4 5 2003", "1", "3", "4", "1", "2", "0",
				"size attributeRows=7", "size  burnDataRows=6", "size burnDataIdMap=6"),
				Arrays.asList(out.toString().trim().split("\\R")));
	}
}
