/*
 * Runs the simulator engine on the example watershed for one year with one optional model or
 * startups switch turned on at a time: sediment, surface evaporation, contaminants and mercury,
 * isotopes, alternative weather models, tidewater, and soil and stream temperature. It then checks
 * the CSV and ESRI ASCII outputs against values worked out from the inputs. loadExample gives a
 * fresh configuration that writes into the JUnit temporary folder and stops at the end of 2000.
 * run sets run_index, so each run writes to a subfolder named after that index, and earlier runs
 * in the same test stay readable. Tests that need their own forcing write driver files into the
 * same folder with writeFile or writeStation and point the configuration at those paths.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example watershed (the year 2000) with each optional model group or startups switch
 * added, and checks the model's own output against its inputs.
 */
public class OptionalModelsRunTest {

	/**
	 * Property-path prefixes for the startups and calibration groups; a property name is appended
	 * directly after the trailing slash.
	 */
	private static final String STARTUPS = "/startups/VelmaStartups.properties/";
	private static final String INPUTS = "/calibration/VelmaInputs.properties/";
	private static final String DAILY = "DailyResults.csv";
	/**
	 * Outlet writer output for cell index 67 at x=4 y=7, the cell the reach test also treats as
	 * the example's outlet.
	 */
	private static final String OUTLET = "Cell_i67_x4_y7_OutletWriter.csv";
	/**
	 * The 25 cells of rows 2 to 6 and columns 2 to 6 of the 9-column grid, plus the outlet cell 67
	 * (row 7, column 4). Delineated averages are per-cell amounts divided by this count.
	 */
	private static final int DELINEATED_CELLS = 26;

	/**
	 * A new folder is created for each test and deleted after it, so file names such as rain.csv
	 * can repeat between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The XML path is relative, so the tests must run with the project root as the working
	 * directory. Ending in 2000 keeps each run to the 366 days of that leap year, indexed 0 to 365
	 * in the result columns.
	 */
	private SimulationConfiguration loadExample() {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/ExampleWatershed.xml");
		simConfig.setProperty(INPUTS + "initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		simConfig.setProperty(INPUTS + "eyear", "2000");
		return simConfig;
	}

	/**
	 * keysAndValues alternates property names and values; an odd count makes the last pair read
	 * past the array and throw. Each pair is added under the group's key text and the given
	 * sub-key.
	 */
	private static void addGroup(SimulationConfiguration simConfig, ISimulatorConfiguration.GroupKey groupKey, String subKeyText,
			String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			simConfig.addProperty(groupKey.getKeyText(), subKeyText, keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	/**
	 * run_index must be set before the run because it names the output folder. The returned folder
	 * is not checked for existence. A configuration can be rerun under a new index while the
	 * earlier results stay in place.
	 */
	private File run(SimulationConfiguration simConfig, String runIndex) throws Exception {
		simConfig.setProperty(INPUTS + "run_index", runIndex);
		new VelmaSimulatorEngine().runSimulation(simConfig);
		return new File(tmp.getRoot(), runIndex);
	}

	/**
	 * Files.write creates or truncates the file, so an earlier file with the same name in the
	 * temporary folder is replaced.
	 */
	private File writeFile(String name, String... lines) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/** The values of the named column, one per data row. */
	private static double[] column(File csv, String header) throws IOException {
		// The header row has its quotes stripped, but data rows are split on bare commas. This
		// only works while data fields hold no commas or quotes.
		List<String> rows = Files.readAllLines(csv.toPath());
		int iColumn = Arrays.asList(rows.get(0).replace("\"", "").split(",")).indexOf(header);
		// A missing header fails with a message naming the column and the file, instead of an
		// index error.
		assertTrue(header + " in " + csv.getName(), iColumn >= 0);
		return rows.subList(1, rows.size()).stream().mapToDouble(row -> Double.parseDouble(row.split(",")[iColumn])).toArray();
	}

	private static double sum(double[] values) {
		return Arrays.stream(values).sum();
	}

	/** The values of an ESRI ASCII grid, by cell index. */
	private static double[] grid(File asc) throws IOException {
		List<String> rows = Files.readAllLines(asc.toPath());
		// Skips the six header lines (ncols to NODATA_value) and joins the remaining rows. Index
		// row * ncols + column, row 0 being the top, gives the cell; with 9 columns, x=6 y=6 is 6
		// * 9 + 6 = 60.
		return Arrays.stream(String.join(" ", rows.subList(6, rows.size())).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
	}

	/**
	 * Loaded once when the class initialises; if example/dem.asc cannot be read, the
	 * IllegalStateException fails class initialisation and so every test.
	 */
	private static final int[][] DEM = demRows();

	/** Elevations (m) of the example DEM by row and column. */
	private static int[][] demRows() {
		try {
			List<String> rows = Files.readAllLines(new File("example/dem.asc").toPath());
			// Elevations are truncated to whole metres by the int cast; the tidewater and
			// spatial-weather expectations use these truncated values.
			return rows.subList(6, rows.size()).stream()
					.map(row -> Arrays.stream(row.trim().split("\\s+")).mapToInt(v -> (int) Double.parseDouble(v)).toArray())
					.toArray(int[][]::new);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Test
	public void sedimentCarriesLitterAndHumusIntoTheChannel() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		addGroup(simConfig, ISimulatorConfiguration.GroupKey.SEDIMENT_MODEL, "Erosion", "modelClass", "DefaultSedimentModel",
				"uniqueName", "Erosion", "uniqueId", "1", "setBiomassLeafTransportScalarB", "1:0.9",
				"setDetritusLeafCtoNcorrectionConstant", "1:1.0", "setDetritusLeafDryWeight", "1:0.1",
				"setDetritusLeafMmPerH2Omm", "1:0.05", "setDetritusLeafToHumusTransportRatioKs", "1:1.0",
				"setDetritusLeafTransportScalarB", "1:0.8", "setHumusMmPerH2Omm", "1:0.01",
				"setFaccTransportScalarA", "1.0", "setFaccTransportScalarB", "0.5",
				"setSlopeTransportScalarA", "1.0", "setSlopeTransportScalarB", "0.1");
		// Each of the three sums over the year only has to be positive. Two check the delineated
		// losses; the third checks that detritus N reaches the outlet cell.
		File results = run(simConfig, "sediment");
		assertTrue(sum(column(new File(results, DAILY), "Sediment_Detritus_Leaf_N_Loss(gN/m2/day)_Delineated_Average")) > 0);
		assertTrue(sum(column(new File(results, DAILY), "Sediment_Humus_N_Loss(gN/m2/day)_Delineated_Average")) > 0);
		assertTrue(sum(column(new File(results, OUTLET), "Sediment_Detritus_Leaf_N_In(gN/m2/day)")) > 0);

		// Litter that the water cannot carry stays; the humus under it still moves.
		simConfig.setProperty("/sediment/Erosion/setDetritusLeafMmPerH2Omm", "1:0");
		// The same configuration, with only the litter transport set to zero, runs under a new
		// index so the first results stay on disk.
		File noLitter = run(simConfig, "sedimentNoLitter");
		// The tolerance is zero because no litter may leave on any day.
		assertEquals(0.0, sum(column(new File(noLitter, DAILY), "Sediment_Detritus_Leaf_N_Loss(gN/m2/day)_Delineated_Average")), 0.0);
		assertTrue(sum(column(new File(noLitter, DAILY), "Sediment_Humus_N_Loss(gN/m2/day)_Delineated_Average")) > 0);
	}

	@Test
	public void surfaceEvaporationTakesWaterFromTheSurfaceOutflow() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		// The baseline runs before the group is added to the same configuration object, so the two
		// runs differ only by the evaporation model.
		double runoffWithout = sum(column(new File(run(simConfig, "noEvaporation"), DAILY), "Runoff_All(mm/day)_Delineated_Average"));
		addGroup(simConfig, ISimulatorConfiguration.GroupKey.SURFACE_EVAPORATION_MODEL, "Evaporation",
				"modelClass", "DefaultSurfaceEvaporationModel", "uniqueName", "Evaporation", "uniqueId", "1");
		File results = run(simConfig, "evaporation");

		double[] evaporation = column(new File(results, DAILY), "Surface_Evaporation(mm/day)_Delineated_Average");
		// Every day's evaporation must be non-negative, and the year's total must be over 10 mm.
		assertTrue(Arrays.stream(evaporation).allMatch(mm -> mm >= 0));
		double runoffWith = sum(column(new File(results, DAILY), "Runoff_All(mm/day)_Delineated_Average"));
		assertTrue(sum(evaporation) > 10);
		assertTrue(runoffWith < runoffWithout);
	}

	@Test
	public void contaminantsAndTheMercuryModelFollowDepositionAndRain() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		// Two contaminant groups with different uniqueId and uniqueSequenceId values; the Pcb
		// pools' names and units come from the setters listed with it.
		addGroup(simConfig, ISimulatorConfiguration.GroupKey.CONTAMINANT, "Hg", "modelClass", "MercuryContaminantModel",
				"uniqueName", "Hg", "uniqueId", "1", "uniqueSequenceId", "1");
		addGroup(simConfig, ISimulatorConfiguration.GroupKey.CONTAMINANT, "Pcb", "modelClass", "OrganicContaminantModel",
				"uniqueName", "Pcb", "uniqueId", "2", "uniqueSequenceId", "2",
				"setSurfacePoolNameSuffix", "Pcb", "setSurfacePoolUnitsText", "g/m2", "setLayeredPoolNameSuffix", "Pcb",
				"setLayeredPoolUnitsText", "g/m2", "setSolubilityCoefficient", "0.001", "setChemLossFraction", "0.05",
				"setChemMaxDecay", "0.001");
		// 0.5 g/m2 of Pcb lands on the 10 cells of the valley's top two rows on day 100.
		File deposition = writeFile("pcb_deposition.csv", "cell,years,jdays,amount",
				"20,2000,100,0.5", "21,2000,100,0.5", "22,2000,100,0.5", "23,2000,100,0.5", "24,2000,100,0.5",
				"29,2000,100,0.5", "30,2000,100,0.5", "31,2000,100,0.5", "32,2000,100,0.5", "33,2000,100,0.5");
		// The disturbance deposits onto the surface pool named CONTAMINANT_SURFACE_PCB, reading
		// cells, years, jdays and amounts from the CSV written above.
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL, "PcbDeposition", "SurfaceDepositionDisturbanceModel");
		simConfig.setProperty("/disturbance/PcbDeposition/targetSurfacePoolName", "CONTAMINANT_SURFACE_PCB");
		simConfig.setProperty("/disturbance/PcbDeposition/cellDepositionDataFileName", deposition.getPath());
		simConfig.setProperty("/disturbance/PcbDeposition/initializeActiveLoops", "1");
		File results = run(simConfig, "contaminants");

		File daily = new File(results, "DailyContaminantResults.csv");
		double[] pcbSurface = column(daily, "Contaminant_SURFACE_Pcb(g/m2)_Delineated_Average");
		double[] pcbLayer1 = column(daily, "Contaminant_Pcb(g/m2)_Delineated_Average_Layer1");
		// Index 98 is day 99, the day before deposition, so neither the surface nor layer 1 holds
		// any Pcb yet.
		assertEquals(0.0, pcbSurface[98] + pcbLayer1[98], 0.0);
		// Index 99 is day 100: 10 cells × 0.5 g/m2 averaged over 26 cells is 5 / 26 ≈ 0.1923 g/m2,
		// all still on the surface that day.
		assertEquals(10 * 0.5 / DELINEATED_CELLS, pcbSurface[99], 1e-6);
		// By index 120 (day 121) some Pcb has moved into layer 1 and the surface average has
		// dropped.
		assertTrue(pcbLayer1[120] > 0 && pcbSurface[120] < pcbSurface[99]);
		// With the default partitioning part of the layers' Pcb stays dissolved and still leaves in the autumn.
		double[] pcbLoss = column(daily, "Contaminant_Pcb_Loss(g/m2/day)_Delineated_Average");
		// Indices 300 to 365 are days 301 to 366; their summed loss must exceed 1e-4 g/m2.
		assertTrue(sum(Arrays.copyOfRange(pcbLoss, 300, 366)) > 1e-4);
		// Mercury in layer 1 must be positive on every day of the year.
		assertTrue(Arrays.stream(column(daily, "Contaminant_Mercury(g/m2)_Delineated_Average_Layer1")).allMatch(g -> g > 0));
		assertDepositionFollowsRainAndMelt(results);
		// Day 1 still holds the initial profile, in ug/kg in every layer: 100 ug/kg Hg and 1 ug/kg
		// MeHg, shared 0.4 and 0.8 to layer 1, 0.16 and 0.3 to layer 4.
		File mercuryDaily = new File(results, "Mercury_DailyResults.csv");
		// Layer 1 is 100 × 0.4 + 1 × 0.8 = 40.8 ug/kg; layer 4 is 100 × 0.16 + 1 × 0.3 = 16.3
		// ug/kg, both within 0.5.
		assertEquals(40.8, column(mercuryDaily, "Upland_THg_ug_kg_Layer1")[0], 0.5);
		assertEquals(16.3, column(mercuryDaily, "Upland_THg_ug_kg_Layer4")[0], 0.5);

		// A separate configuration enables only the mercury model group, without the contaminant
		// groups, to check that it deposits and reports on its own.
		SimulationConfiguration mercuryConfig = loadExample();
		addGroup(mercuryConfig, ISimulatorConfiguration.GroupKey.MERCURY_MODEL, "Mercury", "uniqueName", "Mercury", "uniqueId", "1");
		File mercuryResults = run(mercuryConfig, "mercury");
		assertDepositionFollowsRainAndMelt(mercuryResults);
		// Only the outlet file's header is read, to check that it has a lateral mercury outflow
		// column for layer 1.
		assertTrue(Files.readAllLines(new File(mercuryResults, OUTLET).toPath()).get(0).contains("Contaminant_Mercury_Lateral_OUT_Layer1"));
		assertTrue(Arrays.stream(column(new File(mercuryResults, "Mercury_DailyResults.csv"), "Mercury_runoff_THg_ng_L")).allMatch(ng -> ng > 0));
	}

	/** Mercury falls with the rain and the snow melt, and on no other day. */
	private static void assertDepositionFollowsRainAndMelt(File results) throws IOException {
		// Both files are read from the same results folder. The deposition column must hold
		// exactly the 366 days of 2000.
		double[] deposition = column(new File(results, "Mercury_DailyResults.csv"), "Hg_dep_ng_m2");
		double[] water = column(new File(results, DAILY), "Rain_Plus_Melt(mm/day)_Delineated_Average");
		assertEquals(366, deposition.length);
		for (int iDay = 0; iDay < water.length; iDay++) {
			// For each day, a positive rain-plus-melt value and a positive deposition must go
			// together; the message gives the 1-based day.
			assertEquals("day " + (iDay + 1), water[iDay] > 0, deposition[iDay] > 0);
		}
	}

	@Test
	public void isotopesTakeTheDelValuesOfTheRainAndMixThemDownTheSoil() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		// With output files suppressed, the test reads the isotope pools from the engine's state
		// after the run, not from CSVs.
		simConfig.setProperty(STARTUPS + "useIsotopeCode", "true");
		simConfig.setProperty(STARTUPS + "suppressAllOutputFiles", "true");
		VelmaSimulatorEngine simEngine = new VelmaSimulatorEngine();
		simEngine.runSimulation(simConfig);
		GlobalState gS = simEngine.getGlobalState();
		PsmIsotopes isotopes = simEngine.getIsotopes();

		// The example's temperature file holds one value per line; the first 366 are the days of
		// 2000.
		double[] airT = Files.readAllLines(new File("example/air_temperature.csv").toPath()).stream().limit(366)
				.mapToDouble(Double::parseDouble).toArray();
		// 0.69 * T - 13.6 rises with T, so the coldest and warmest days bound the year's
		// precipitation del 18O.
		double lightest = 0.69 * Arrays.stream(airT).min().getAsDouble() - 13.6;
		double heaviest = 0.69 * Arrays.stream(airT).max().getAsDouble() - 13.6;
		// Loops over the cells listed in the global state; getSidAt gives the cell index used to
		// address the pools.
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			// Dec 31: the precipitation's del 18O by its air temperature, del 2H by the meteoric water line.
			double del18O = isotopes.getSpatialDataPool("DEL_18O_PRECIPITATION").getValueDbl(iCell, 0);
			// airT[365] is the last day of 2000, whose value the pool still holds after the run
			// ends.
			assertEquals(0.69 * airT[365] - 13.6, del18O, 1e-4);
			assertEquals(8 * del18O + 10, isotopes.getSpatialDataPool("DEL_2H_PRECIPITATION").getValueDbl(iCell, 0), 1e-3);
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				// Soil water mixes the year's precipitation: within its range and on its water line.
				double soil18O = isotopes.getSpatialDataPool("DEL_18O_SOIL_WATER").getValueDbl(iCell, iLayer);
				assertTrue(soil18O >= lightest - 1e-4 && soil18O <= heaviest + 1e-4);
				assertEquals(8 * soil18O + 10, isotopes.getSpatialDataPool("DEL_2H_SOIL_WATER").getValueDbl(iCell, iLayer), 1e-3);
			}
		}
	}

	/** Uses the weather model class with the given properties in place of the example's DefaultWeatherModel. */
	private SimulationConfiguration withWeatherModel(String modelName, String... keysAndValues) {
		SimulationConfiguration simConfig = loadExample();
		simConfig.removeGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, "DefaultWeatherModel");
		// The new group is named Weather, so the properties below go under /weather/Weather/.
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, "Weather", "Weather", "1", modelName);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			simConfig.setProperty("/weather/Weather/" + keysAndValues[i], keysAndValues[i + 1]);
		}
		return simConfig;
	}

	/** A station file for 2000-2001 with the same precipitation (mm) and air temperature every day. */
	private File writeStation(String name, double precipitation, double airT) throws IOException {
		// 731 rows: iDay 0 to 365 are 2000 days 1 to 366, and iDay 366 onward are 2001 days 1 to
		// 365. The two fields after the temperature are 4 below and 4 above it; the single-station
		// test reads the lower one back as the minimum temperature.
		List<String> lines = new ArrayList<String>();
		lines.add(SingleLocationWeatherModel.DRIVER_CSV_HEADER_TEXT);
		for (int iDay = 0; iDay < 731; iDay++) {
			lines.add(String.format("%d,%d,%s,%s,%s,%s", (iDay < 366) ? 2000 : 2001, (iDay < 366) ? iDay + 1 : iDay - 365,
					precipitation, airT, airT - 4, airT + 4));
		}
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), lines);
		return file;
	}

	@Test
	public void weatherModelsSpreadTheirStationsOverTheCells() throws Exception {
		File stationA = writeStation("station_a.csv", 4, 10);
		File stationB = writeStation("station_b.csv", 8, 20);

		// Station B alone, at x=6 y=6 (cell 60), gives every delineated cell its 8 mm and 20 degC.
		File single = run(withWeatherModel("SingleLocationWeatherModel", "xLocation", "6", "yLocation", "6",
				"weatherDriverDataFileName", stationB.getPath()), "single");
		// Index 200 is day 201; mean 20 and minimum 20 - 4 = 16.
		assertEquals(20.0, column(new File(single, DAILY), "Air_Temperature(degC)_Delineated_Average")[200], 1e-5);
		assertEquals(16.0, column(new File(single, DAILY), "Min_Air_Temperature(degC)_Delineated_Average")[200], 1e-5);
		// 8 mm on each of 366 days is 2928 mm of rain.
		assertEquals(8.0 * 366, sum(column(new File(single, DAILY), "Rain(mm/day)_Delineated_Average")), 1e-3);

		// Station A at x=2 y=2 (cell 20), B at x=6 y=6 (cell 60).
		File locations = writeFile("locations.csv", "x,y,uniqueName,driverDataFileName",
				"2,2,StationA," + stationA.getPath(), "6,6,StationB," + stationB.getPath());
		File multi = run(withWeatherModel("MultipleLocationWeatherModel", "weatherLocationsDataFileName", locations.getPath()), "multi");
		double[] zones = grid(new File(multi, "WeatherDriverZones.asc"));
		// Each station's own cell is in its own zone, and a zone is marked by the station's cell
		// index.
		assertEquals(20, zones[20], 0);
		assertEquals(60, zones[60], 0);
		assertEquals(20, zones[56], 0);  // x=2 y=6 lies as far from both: the first station takes it
		// The outlet cell 67 lies outside rows 2 to 6, so it is counted on its own before the 25
		// interior cells.
		double cellsOfB = (zones[67] == 60) ? 1 : 0;
		for (int iRow = 2; iRow <= 6; iRow++) {
			for (int iCol = 2; iCol <= 6; iCol++) {
				cellsOfB += (zones[iRow * 9 + iCol] == 60) ? 1 : 0;
			}
		}
		// B's share is the fraction of the 26 delineated cells that take B's weather.
		assertWeatherMix(multi, cellsOfB / DELINEATED_CELLS);

		File weighted = run(withWeatherModel("MultipleWeightedLocationWeatherModel", "weatherLocationsDataFileName", locations.getPath()), "weighted");
		// A is 10 degC and B is 20 degC, so the delineated mean is 10 + 10 * share; a mean of 14
		// on day 201 gives a share of 0.4.
		double shareOfB = (column(new File(weighted, DAILY), "Air_Temperature(degC)_Delineated_Average")[200] - 10) / 10;
		// The share must lie strictly between 0 and 1, so both stations contribute; the mix check
		// then applies it to every day's temperature and rain.
		assertTrue(shareOfB > 0 && shareOfB < 1);
		assertWeatherMix(weighted, shareOfB);

		// Spatial: the driver is observed at the outlet (100 m); T falls 0.01 degC and January rain
		// rises 3.1 mm a month per m of elevation above it.
		File rain = writeFile("rain.csv", String.join("\n", Collections.nCopies(731, "4")));
		File airT = writeFile("air_temperature.csv", String.join("\n", Collections.nCopies(731, "10")));
		// The coefficient strings are appended after the month number in each row of the two
		// coefficient files.
		File spatial = run(withSpatialWeather(rain, airT, ",-0.01,0,0,10,-0.01,0,0,10,1000", ",0,3.1,0,0,0"), "spatial");
		// The outlet itself adds 0, so summing the 25 interior cells' rise and dividing by 26
		// gives the mean over all delineated cells.
		double meanRise = 0;
		for (int iRow = 2; iRow <= 6; iRow++) {
			for (int iCol = 2; iCol <= 6; iCol++) {
				meanRise += (DEM[iRow][iCol] - 100.0) / DELINEATED_CELLS;
			}
		}
		// Index 10 is day 11, in January.
		assertEquals(10 - 0.01 * meanRise, column(new File(spatial, DAILY), "Air_Temperature(degC)_Delineated_Average")[10], 1e-4);
		// The monthly 3.1 mm per metre is spread over January's 31 days; a mean rise of 20 m would
		// give 4 + 2 = 6 mm a day.
		assertEquals(4 + 3.1 * meanRise / 31, column(new File(spatial, DAILY), "Rain(mm/day)_Delineated_Average")[10], 1e-4);
	}

	/** SpatialWeatherModel observed at the outlet, with the same coefficients (after the month) in every month. */
	private SimulationConfiguration withSpatialWeather(File rain, File airT, String airTCoefficientsRow, String rainCoefficientsRow)
			throws IOException {
		StringBuilder airTCoefficients = new StringBuilder("month,B,C,D,E,G,H,I,J,X");
		StringBuilder rainCoefficients = new StringBuilder("month,A,B,C,D,E");
		// The same coefficient row is repeated for months 1 to 12, so the result does not depend
		// on the month.
		for (int month = 1; month <= 12; month++) {
			airTCoefficients.append("\n").append(month).append(airTCoefficientsRow);
			rainCoefficients.append("\n").append(month).append(rainCoefficientsRow);
		}
		// The 9 × 9 heat-index grid matches the example grid's size, with every cell 1.0.
		StringBuilder heatIndex = new StringBuilder("ncols 9\nnrows 9\nxllcorner 500000.0\nyllcorner 4900000.0\ncellsize 30.0\nNODATA_value -9999");
		for (int iRow = 0; iRow < 9; iRow++) {
			heatIndex.append("\n").append(String.join(" ", Collections.nCopies(9, "1.0")));
		}
		// The prime cell x=4 y=7 is the outlet cell 67.
		return withWeatherModel("SpatialWeatherModel", "rainDriverDataFileName", rain.getPath(),
				"airTemperatureDriverDataFileName", airT.getPath(), "xPrimeCell", "4", "yPrimeCell", "7",
				"airTemperatureCoefficientsDataFileName", writeFile("airt.csv", airTCoefficients.toString()).getPath(),
				"rainCoefficientDataFileName", writeFile("rain_coefficients.csv", rainCoefficients.toString()).getPath(),
				"heatIndexMapFileName", writeFile("heat_index.asc", heatIndex.toString()).getPath());
	}

	@Test
	public void snowOfTheFirstDayGoesIntoThePack() throws Exception {
		// 4 mm a day at -5 degC: the pack holds 4 mm after day 1 and 8 mm after day 2.
		File rain = writeFile("rain.csv", String.join("\n", Collections.nCopies(731, "4")));
		File airT = writeFile("air_temperature.csv", String.join("\n", Collections.nCopies(731, "-5")));
		// The station run keeps DefaultWeatherModel and only swaps in the constant -5 degC and 4
		// mm driver files.
		SimulationConfiguration station = loadExample();
		station.setProperty("/weather/DefaultWeatherModel/rainDriverDataFileName", rain.getPath());
		station.setProperty("/weather/DefaultWeatherModel/airTemperatureDriverDataFileName", airT.getPath());
		// The spatial run reads the same two driver files, with coefficient rows of zeros except
		// the last column.
		SimulationConfiguration spatial = withSpatialWeather(rain, airT, ",0,0,0,0,0,0,0,0,1000", ",0,0,0,0,0");
		// Each folder's name is passed as the assertion message, so a failure shows which model
		// broke.
		for (File results : new File[] { run(station, "stationSnow"), run(spatial, "spatialSnow") }) {
			double[] depth = column(new File(results, DAILY), "Snow_Depth(mm)_Delineated_Average");
			// Day 1's 4 mm is already in the pack at the end of day 1, and day 2 doubles it.
			assertEquals(results.getName(), 4.0, depth[0], 1e-4);
			assertEquals(results.getName(), 8.0, depth[1], 1e-4);
		}
	}

	/** Every day's weather is station A's and station B's mixed by B's share. */
	private static void assertWeatherMix(File results, double shareOfB) throws IOException {
		// A is 10 degC and 4 mm, B is 20 degC and 8 mm, so each day is A plus B's share of the
		// difference; a share of 0.5 gives 15 degC and 6 mm.
		double[] airT = column(new File(results, DAILY), "Air_Temperature(degC)_Delineated_Average");
		double[] rain = column(new File(results, DAILY), "Rain(mm/day)_Delineated_Average");
		for (int iDay = 0; iDay < airT.length; iDay++) {
			assertEquals(10 + 10 * shareOfB, airT[iDay], 1e-4);
			assertEquals(4 + 4 * shareOfB, rain[iDay], 1e-4);
		}
	}

	@Test
	public void stationWeatherStartingAYearAfterItsForcingTakesThatDaysValues() throws Exception {
		// Rows hold the year, the jday, 0 mm of precipitation and iDay / 20 as the temperature, so
		// each temperature shows which row it came from.
		List<String> lines = new ArrayList<String>();
		lines.add(SingleLocationWeatherModel.DRIVER_CSV_HEADER_TEXT);
		for (int iDay = 0; iDay < 731; iDay++) {
			lines.add(String.format("%d,%d,0,%s", (iDay < 366) ? 2000 : 2001, (iDay < 366) ? iDay + 1 : iDay - 365, iDay / 20.0));
		}
		File station = writeFile("station_days.csv", lines.toArray(new String[0]));
		// The weighted model gets the same file as its only station, at x=4 y=4.
		File locations = writeFile("locations_days.csv", "x,y,uniqueName,driverDataFileName", "4,4,Station," + station.getPath());
		SimulationConfiguration single = withWeatherModel("SingleLocationWeatherModel", "xLocation", "4", "yLocation", "4",
				"weatherDriverDataFileName", station.getPath());
		SimulationConfiguration weighted = withWeatherModel("MultipleWeightedLocationWeatherModel", "weatherLocationsDataFileName", locations.getPath());
		for (SimulationConfiguration simConfig : new SimulationConfiguration[] { single, weighted }) {
			// Both models start and end in 2001, so day 1 of the run is the station file's row
			// 366.
			simConfig.setProperty(INPUTS + "syear", "2001");
			simConfig.setProperty(INPUTS + "eyear", "2001");
			// The run index is picked by comparing object identity with the single configuration.
			double[] airT = column(new File(run(simConfig, (simConfig == single) ? "single2001" : "weighted2001"), DAILY),
					"Air_Temperature(degC)_Delineated_Average");
			for (int iDay = 0; iDay < 365; iDay++) {
				// Day 1 expects 366 / 20 = 18.3; the first row's 0 would mean the model read from
				// the file's start.
				assertEquals("day " + (iDay + 1), (366 + iDay) / 20.0, airT[iDay], 1e-4);
			}
		}
	}

	/** The tidewater of each cell on day 180, and the year's runoff. */
	private double[] runTidewater(String modelName, String runIndex, String... keysAndValues) throws Exception {
		SimulationConfiguration simConfig = loadExample();
		// The group is named Tide, so the properties below go under /tidewater/Tide/.
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL, "Tide", "Tide", "1", modelName);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			simConfig.setProperty("/tidewater/Tide/" + keysAndValues[i], keysAndValues[i + 1]);
		}
		// Points the RunoffWriter spatial writer at TIDEWATER_ADDED on days 60 and 180, which
		// produces the Spatial_TIDEWATER_ADDED_ALL_1_2000_<jday>.asc grids read here and in the
		// tidewater test.
		simConfig.setProperty("/spatialDataWriter/RunoffWriter/initializeSpatialDataSources", "TIDEWATER_ADDED");
		simConfig.setProperty("/spatialDataWriter/RunoffWriter/initializeActiveJdays", "60,180");
		File results = run(simConfig, runIndex);
		double[] tidewater = grid(new File(results, "Spatial_TIDEWATER_ADDED_ALL_1_2000_180.asc"));
		// copyOf pads the array with one zero slot, which then receives the runoff.
		double[] cellsAndRunoff = Arrays.copyOf(tidewater, tidewater.length + 1);
		cellsAndRunoff[tidewater.length] = sum(column(new File(results, DAILY), "Runoff_All(mm/day)_Delineated_Average"));
		return cellsAndRunoff;
	}

	@Test
	public void tidewaterFloodsTheCellsBelowTheTide() throws Exception {
		double[] stub = runTidewater("StubTidewaterModel", "stubTide");
		double[] simple = runTidewater("SimpleTidewaterModel", "simpleTide", "dailyTidewaterAmount", "2.0",
				"maxIntertidalElevation", "110000.0", "maxAdditionalTidewaterAmount", "3", "minAdditionalTidewaterAmount", "2");
		// The day-60 grid comes from the simpleTide folder, which the earlier call left in the
		// temporary folder.
		double[] simple60 = grid(new File(tmp.getRoot(), "simpleTide/Spatial_TIDEWATER_ADDED_ALL_1_2000_60.asc"));
		List<String> tides = new ArrayList<String>();
		for (int iDay = 0; iDay < 731; iDay++) {
			// 731 daily rows; the 100.5 after the jday is the level the default model's flooded
			// depth is measured below.
			tides.add(String.format("%d,%d,100.5,99.0,10,5,2", (iDay < 366) ? 2000 : 2001, (iDay < 366) ? iDay + 1 : iDay - 365));
		}
		File tideFile = writeFile("tides.csv", tides.toArray(new String[0]));
		double[] high = runTidewater("DefaultTidewaterModel", "defaultTide", "tidalDriverDataFileName", tideFile.getPath());

		// Rows 2 to 7 and columns 2 to 6 cover the delineated cells; in row 7 only column 4, the
		// outlet, belongs to them.
		for (int iRow = 2; iRow <= 7; iRow++) {
			for (int iCol = 2; iCol <= 6; iCol++) {
				int iCell = iRow * 9 + iCol;
				double elevation = DEM[iRow][iCol];
				if (iRow == 7 && iCol != 4) continue;  // the outlet row holds only the outlet
				// The stub adds no water to any cell.
				assertEquals(0.0, stub[iCell], 0.0);
				// The basic 2 mm, its share by elevation, and the annual variation 2 + 1 * (1 + cos(jday degrees)) / 2: 2 on day 180, 2.75 on day 60.
				assertEquals((elevation <= 110) ? 2.0 + 2.0 + 2.0 * (110 - elevation) / 110 : 0.0, simple[iCell], 1e-5);
				// The day-60 extra of 0.75 mm applies only to cells at or below 110 m.
				assertEquals((elevation <= 110) ? 0.75 : 0.0, simple60[iCell] - simple[iCell], 1e-5);
				// The depth is in thousandths of the elevation unit: a 99 m cell lies 1.5 below
				// 100.5, giving 1500.
				assertEquals((elevation <= 100.5) ? (100.5 - elevation) * 1000 : 0.0, high[iCell], 1e-2);
			}
		}
		// The tide's water runs off.
		double stubRunoff = stub[stub.length - 1];
		assertTrue(simple[simple.length - 1] > stubRunoff);
		assertTrue(high[high.length - 1] > simple[simple.length - 1]);
	}

	/**
	 * The soil and stream model names go into the startups group, and the runoff writer is
	 * switched to water-surface temperature grids.
	 */
	private File runTemperatures(SimulationConfiguration simConfig, String soilModel, String streamModel, String runIndex) throws Exception {
		simConfig.setProperty(STARTUPS + "setSoilTemperatureModel", soilModel);
		simConfig.setProperty(STARTUPS + "setStreamTemperatureModel", streamModel);
		simConfig.setProperty("/spatialDataWriter/RunoffWriter/initializeSpatialDataSources", "WATER_SURFACE_TEMPERATURE");
		return run(simConfig, runIndex);
	}

	@Test
	public void soilAndStreamTemperatureChoicesFollowTheAirTemperature() throws Exception {
		File original = runTemperatures(loadExample(), "ORIGINAL", "BASELINE_LINEAR", "original");
		File halama = runTemperatures(loadExample(), "HALAMA", "USFS_DERIVED", "halama");
		File swat = runTemperatures(loadExample(), "SWAT_DERIVED", "BASELINE_LINEAR", "swat");
		File legacy = runTemperatures(loadExample(), "LEGACY", "BASELINE_LINEAR", "legacy");
		// Zero initial forest biomass in the leaf, above- and below-ground stem, and root pools
		// gives the bare run.
		SimulationConfiguration bareConfig = loadExample();
		for (String pool : new String[] { "Leaf", "AgStem", "BgStem", "Root" }) {
			bareConfig.setProperty("/cover/Forest/initialBiomass" + pool + "C", "0");
		}
		File bare = runTemperatures(bareConfig, "ORIGINAL", "BASELINE_LINEAR", "bare");

		double[] airT = column(new File(original, DAILY), "Air_Temperature(degC)_Delineated_Average");
		double[] originalSurface = column(new File(original, DAILY), "Ground_Surface_Temperature(degC)_Delineated_Average");
		double[] halamaSurface = column(new File(halama, DAILY), "Ground_Surface_Temperature(degC)_Delineated_Average");
		double[] bareSurface = column(new File(bare, DAILY), "Ground_Surface_Temperature(degC)_Delineated_Average");
		for (int iDay = 0; iDay < airT.length; iDay++) {
			// ORIGINAL: the forest damps the surface, a bare cover does not; HALAMA: the (uniform)
			// irradiance leaves the air temperature.
			assertTrue("day " + (iDay + 1), Math.abs(originalSurface[iDay]) < Math.abs(airT[iDay]) || airT[iDay] == 0);
			assertEquals(airT[iDay], bareSurface[iDay], 1e-4);
			assertEquals(airT[iDay], halamaSurface[iDay], 1e-4);
		}
		for (File results : new File[] { original, swat, legacy }) {
			// The deepest layer swings less than the top one.
			double[] top = column(new File(results, DAILY), "Ground_Temperature(degC)_Delineated_Average_Layer1");
			double[] deep = column(new File(results, DAILY), "Ground_Temperature(degC)_Delineated_Average_Layer4");
			// Only days from index 101 on are compared, which skips LEGACY's zero start. The top
			// layer must still swing more than 5 degC.
			assertTrue(results.getName(), range(deep, 101) < range(top, 101) && range(top, 101) > 5);
		}
		double[] swatSurface = column(new File(swat, DAILY), "Ground_Surface_Temperature(degC)_Delineated_Average");
		// SWAT_DERIVED must change at least one day's surface temperature compared with ORIGINAL.
		assertFalse(Arrays.equals(swatSurface, originalSurface));
		// LEGACY computes the layers only after the first 100 steps.
		double[] legacyTop = column(new File(legacy, DAILY), "Ground_Temperature(degC)_Delineated_Average_Layer1");
		// Index 50 (day 51) falls before the first 100 steps, so the layer is still exactly 0; by
		// index 150 it is not.
		assertEquals(0.0, legacyTop[50], 0.0);
		assertTrue(legacyTop[150] != 0.0);

		// Stream water on day 180: BASELINE_LINEAR regresses it on air temperature, USFS_DERIVED
		// blends and heats it; cells off the channel keep their start value.
		double[] linear = grid(new File(original, "Spatial_WATER_SURFACE_TEMPERATURE_ALL_1_2000_180.asc"));
		double[] usfs = grid(new File(halama, "Spatial_WATER_SURFACE_TEMPERATURE_ALL_1_2000_180.asc"));
		// Cell 67 is the outlet channel, and index 179 is day 180: 5 + 0.75 × that day's air
		// temperature.
		assertEquals(5.0 + 0.75 * airT[179], linear[67], 1e-4);
		// Cell 20 (x=2 y=2) is off the channel and stays 0 under BASELINE_LINEAR.
		assertEquals(0.0, linear[20], 0.0);
		// USFS_DERIVED must differ from the linear value at the outlet by more than 0.1 degC.
		assertTrue(Math.abs(usfs[67] - linear[67]) > 0.1);
		assertEquals(StreamTemperatureModel.DEFAULT_INITIAL_WATER_SURFACE_TEMPERATURE_VALUE, usfs[20], 0.0);
	}

	/** Max minus min of the values from the given index on. */
	private static double range(double[] values, int from) {
		// from must be below values.length: an empty tail makes getAsDouble throw, and a from past
		// the end makes copyOfRange throw.
		double[] tail = Arrays.copyOfRange(values, from, values.length);
		return Arrays.stream(tail).max().getAsDouble() - Arrays.stream(tail).min().getAsDouble();
	}
}
