package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import gov.zenleza.velmautils.InlineNashSutcliffeCalculator;
import gov.zenleza.velmautils.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example watershed the way VelmaSimulatorCmdLine does: load the XML, apply a --kv style
 * override, then run or lint the engine.
 */
public class ExampleWatershedRunTest {

	private static final String EXAMPLE_XML = "example/ExampleWatershed.xml";
	private static final String INPUTS = "/calibration/VelmaInputs.properties/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SimulationConfiguration loadExample() {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml(EXAMPLE_XML);
		simConfig.setProperty(INPUTS + "initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		return simConfig;
	}

	@Test
	public void runWritesDailyResultsThatFollowTheWeather() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		simConfig.setProperty("/calibration/VelmaCalibration.properties/ninDepositionRate", "0.01");
		simConfig.setProperty("/calibration/VelmaCalibration.properties/enableWaterBalanceCheck", "true");
		new VelmaSimulatorEngine().runSimulation(simConfig);

		File resultsDir = new File(tmp.getRoot(), "example");
		for (String name : new String[] { "ConfigurationReport.txt", "DemState.csv", "SoilState.csv", "CoverState.csv",
				"CellWriterSummary.csv", "SimulationConfiguration.xml", "AnnualResults.csv", "Cell_i67_x4_y7_OutletWriter.csv",
				"Spatial_SURFACE_LATERAL_OUTFLOW_ALL_1_2000_180.asc" }) {
			assertTrue(name, new File(resultsDir, name).isFile());
		}
		List<String> rows = Files.readAllLines(new File(resultsDir, "DailyResults.csv").toPath());
		assertEquals(1 + 731, rows.size());
		List<String> header = Arrays.asList(rows.get(0).split(","));
		int iSnowDepth = header.indexOf("Snow_Depth(mm)_Delineated_Average");
		int iRunoff = header.indexOf("Runoff_All(mm/day)_Delineated_Average");

		// Jan 5 (12 mm) and Jan 10-11 (12 + 30 mm) fall below freezing: the pack holds all of it.
		assertEquals(54.0, value(rows, 2000, 11, iSnowDepth), 1e-3);
		// Jul 5 2000 (jday 187) has 30 mm of rain: runoff jumps over the dry day before and after.
		assertTrue(value(rows, 2000, 187, iRunoff) > 1.5 * value(rows, 2000, 186, iRunoff));
		assertTrue(value(rows, 2000, 187, iRunoff) > 1.5 * value(rows, 2000, 188, iRunoff));
		assertEquals(0.0, value(rows, 2000, 187, iSnowDepth), 0.0);
		int iOutletRunoff = header.indexOf("Outlet_Cell_Runoff(mm/day)");
		assertTrue(value(rows, 2000, 187, iOutletRunoff) > value(rows, 2000, 186, iOutletRunoff));
		// The rain and melt (3588 mm) leave by the outlet and by ET: standing water stays a few mm and does not pile up there.
		int iStandingWater = header.indexOf("Standing_Water(mm)_Delineated_Average");
		assertTrue(rows.stream().skip(1).mapToDouble(r -> Double.parseDouble(r.split(",")[iStandingWater])).max().getAsDouble() < 50.0);
		// The daily N input is the watershed's mean deposition, not divided again by the cell count.
		assertEquals(0.01, value(rows, 2001, 100, header.indexOf("N_In(gN/m2/day)_Delineated_Average")), 1e-6);
		// Precipitation = outflow at the outlet + ET + the change of the watershed's water.
		List<String> check = Files.readAllLines(new File(resultsDir, "WaterBalanceCheckResults.csv").toPath());
		String[] total = check.get(check.size() - 1).split(",");
		assertEquals("RUN_TOTAL", total[0]);
		assertEquals(0.0, Double.parseDouble(total[10]), 1e-3);
	}

	private static double value(List<String> rows, int year, int jday, int column) {
		for (String row : rows.subList(1, rows.size())) {
			String[] fields = row.split(",");
			if (Integer.parseInt(fields[2]) == year && Integer.parseInt(fields[3]) == jday) {
				return Double.parseDouble(fields[column]);
			}
		}
		throw new AssertionError("no row for " + year + "/" + jday);
	}

	@Test
	public void lintWritesNothingAndReportsAMissingDem() {
		SimulationConfiguration simConfig = loadExample();
		List<VelmaSimulatorEngine.LintResult> clean = new VelmaSimulatorEngine().runLinter(simConfig);
		assertFalse(clean.stream().anyMatch(r -> r.toString().startsWith(Level.SEVERE.getName())));
		assertEquals(0, tmp.getRoot().list().length);

		simConfig.setProperty(INPUTS + "input_dem", "no_such_dem.asc");
		List<VelmaSimulatorEngine.LintResult> broken = new VelmaSimulatorEngine().runLinter(simConfig);
		assertTrue(broken.toString(), broken.stream().anyMatch(r -> r.toString().startsWith(Level.SEVERE.getName())));
		assertEquals(0, tmp.getRoot().list().length);

		// A configuration that suppresses its output files still gets its lint warnings.
		SimulationConfiguration suppressing = loadExample();
		suppressing.setProperty("/startups/VelmaStartups.properties/suppressAllOutputFiles", "true");
		suppressing.setProperty(INPUTS + "ncol", "10");
		List<VelmaSimulatorEngine.LintResult> suppressed = new VelmaSimulatorEngine().runLinter(suppressing);
		assertTrue(suppressed.toString(), suppressed.stream().anyMatch(r -> r.toString().contains("not ncol=10")));
	}

	@Test
	public void aSubStepConvergingOnTheLastAllowedIterationDoesNotStopTheRun() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		// With 5 iterations some cells fall back to sub-steps; on 2001 jday 110 one of them
		// converges exactly on the 5th Newton step, which is no convergence failure.
		simConfig.setProperty("/calibration/VelmaCalibration.properties/iteration", "5");
		simConfig.setProperty("/calibration/VelmaCalibration.properties/enableWaterBalanceCheck", "true");
		new VelmaSimulatorEngine().runSimulation(simConfig);

		File resultsDir = new File(tmp.getRoot(), "example");
		assertEquals(1 + 731, Files.readAllLines(new File(resultsDir, "DailyResults.csv").toPath()).size());
		List<String> check = Files.readAllLines(new File(resultsDir, "WaterBalanceCheckResults.csv").toPath());
		assertEquals(0.0, Double.parseDouble(check.get(check.size() - 1).split(",")[10]), 1e-3);
	}

	@Test
	public void lateralInflowIsReportedAtTheReceivingCell() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		simConfig.setProperty("/spatialDataWriter/RunoffWriter/initializeSpatialDataSources", "NH4_LATERAL_IN");
		new VelmaSimulatorEngine().runSimulation(simConfig);
		List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "example/Spatial_NH4_LATERAL_IN_ALL_1_2000_180.asc").toPath());
		double[] grid = Arrays.stream(String.join(" ", rows.subList(6, rows.size())).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
		// The top corner x=2 y=2 (cell 20) has no higher neighbour; the outlet (cell 67) receives the valley's flow.
		assertEquals(0.0, grid[20], 0.0);
		assertTrue(grid[67] > 0.0);
	}

	@Test
	public void aMissingStartStateLocationStopsTheRun() throws Exception {
		SimulationConfiguration simConfig = loadExample();
		simConfig.setProperty("/startups/VelmaStartups.properties/setStartStateSpatialDataLocationName", new File(tmp.getRoot(), "no_such_dir").getPath());
		try {
			new VelmaSimulatorEngine().runSimulation(simConfig);
			throw new AssertionError("the run went on without its start state");
		} catch (RuntimeException ex) {
			assertTrue(ex.getCause().getMessage().contains("Start-State"));
		}
	}

	@Test
	public void nashSutcliffeUsesTheMeanOfAllObservations() {
		InlineNashSutcliffeCalculator ns = new InlineNashSutcliffeCalculator(0, 2000, 2000);
		ns.addDataElement(0, 2000, 2.0, 3.0);
		ns.addDataElement(0, 2000, 4.0, 3.0);
		// Simulating the observed mean gives 0: sum (o - s)^2 = 2 over sum (o - 3)^2 = 2.
		assertEquals(0.0, ns.getNsCoefficient(), 1e-12);
	}

	@Test
	public void aSaturatedLayerIsWaterFilledAndDenitrifies() throws Exception {
		VelmaSimulatorEngine simEngine = new VelmaSimulatorEngine();
		simEngine.initForSimulation(loadExample());
		GlobalState gS = simEngine.getGlobalState();
		gS.setSzAt(67, 1, gS.getSoilAt(67).getSaturationMoisture(1));
		assertEquals(100.0, gS.getVolumetricSoilMoisturePercentAt(67, 1), 1e-3);
		assertEquals(gS.getSoilAt(67).getPorosityFraction(1), gS.getSoilMoistureAt(67, 1), 1e-6);
		Pair<Double, Double> n2AndN2o = Psm4dLsr.getDenitrificationAmountDelGrossoXls2013(67, 1, 1.0, 0.5, gS);
		assertTrue(n2AndN2o.getLeft() + n2AndN2o.getRight() > 0);
	}
}
