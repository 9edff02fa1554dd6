/*
 * Drives the simulator's command-line entry points: VelmaParallelCmdLine running reaches described
 * by .dln files in a workspace, and VelmaCalibratorCmdLine's calibrationRun, --dumpKeys and
 * --makeXmlFile. Each test first writes the example configuration, with its output root moved to
 * the temporary folder, to example.xml, and the entry points read that file. Child runs come
 * through runJava, whose returned lines end with "exit=<code>", or through a ProcessBuilder that
 * logs to a file.
 */
package gov.zenleza.velmasimulator;

import static gov.zenleza.velmautils.CommandLineToolsTest.runJava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a network of reaches of the example watershed through VelmaParallelCmdLine, and the calibrator's run and tools.
 */
public class ReachAndCalibrationRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The example configuration with its results going to the temporary folder. */
	private File writeExampleXml() {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/ExampleWatershed.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		File xml = new File(tmp.getRoot(), "example.xml");
		simConfig.writeConfigurationToXml(xml.getPath());
		return xml;
	}

	private static List<String> demState(File resultsDir) throws Exception {
		// Row 0 is the header, so only the first data row is split on commas.
		List<String> rows = Files.readAllLines(new File(resultsDir, "DemState.csv").toPath());
		return Arrays.asList(rows.get(1).split(","));
	}

	@Test
	public void parallelRunnerStartsADownstreamReachOnceItsUpstreamReachHasFinished() throws Exception {
		File xml = writeExampleXml();
		File workspace = tmp.newFolder("workspace");
		// Reach 40 (x=4 y=4) drains 9 cells into reach 67, the example's outlet.
		Files.write(new File(workspace, "reach40.dln").toPath(), Arrays.asList("40", ""));
		Files.write(new File(workspace, "reach67.dln").toPath(), Arrays.asList("67", "40"));

		// The runner starts each reach as "java.exe", which stubs/ holds.
		List<String> out = runJava(new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"),
			"gov.zenleza.velmasimulator.VelmaParallelCmdLine", workspace.getPath(), xml.getPath());
		Pattern mark = Pattern.compile("(STARTED|FINISHED) reach outlet=\\d+( outcome=\\w+)?");
		// The marks must appear in this order, so reach 67 starts only after reach 40 has
		// finished.
		assertEquals(Arrays.asList("STARTED reach outlet=40", "FINISHED reach outlet=40 outcome=COMPLETED",
				"STARTED reach outlet=67", "FINISHED reach outlet=67 outcome=COMPLETED"),
			out.stream().map(mark::matcher).filter(Matcher::find).map(Matcher::group).collect(Collectors.toList()));
		assertEquals("exit=0", out.get(out.size() - 1));

		File multi = new File(tmp.getRoot(), "MULTI_example");
		File upstream = new File(multi, "Results_40");
		File downstream = new File(multi, "Results_67");
		assertTrue(new File(upstream, "Cell_i40_x4_y4_OutletWriter.csv").isFile());
		assertTrue(new File(downstream, "Cell_i67_x4_y7_OutletWriter.csv").isFile());
		// Outlet_X, Outlet_Y, Outlet_Cell_Index, ..., Delineated_Cell_Count, Total_Contributors_Cell_Count,
		// Min_Elevation_(meters) (the no-data rim left out)
		assertEquals(Arrays.asList("4", "4", "40"), demState(upstream).subList(8, 11));
		// The upstream reach has 9 delineated cells, no contributors, and a minimum elevation of
		// 99.0 m.
		assertEquals(Arrays.asList("9", "0", "99.0"), demState(upstream).subList(12, 15));
		assertEquals(Arrays.asList("4", "7", "67"), demState(downstream).subList(8, 11));
		// Reach 67 delineates 17 cells of its own and takes 9 from upstream: 17 + 9 = 26, the
		// whole example watershed.
		assertEquals(Arrays.asList("17", "9"), demState(downstream).subList(12, 14));
	}

	@Test
	public void parallelRunnerStopsWhenAReachWaitsOnAReachThatIsNotThere() throws Exception {
		File xml = writeExampleXml();
		File workspace = tmp.newFolder("workspace");
		Files.write(new File(workspace, "reach67.dln").toPath(), Arrays.asList("67", "40"));
		File log = new File(tmp.getRoot(), "parallel.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), "gov.zenleza.velmasimulator.VelmaParallelCmdLine", workspace.getPath(), xml.getPath())
			.redirectErrorStream(true).redirectOutput(log).start();
		// The runner gets at most 60 s and is then stopped regardless, so a hanging runner cannot
		// outlive the test.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("the runner never ends", ended);
		// Reach 67 waits on 40, which has no .dln file, so the runner must report the unresolved
		// dependency and end.
		assertTrue(Files.readAllLines(log.toPath()).contains("UNRESOLVED reach outlet=67 dependencies=[40]"));
	}

	@Test
	public void calibrationRunReportsEachDaysRunoff() throws Exception {
		File xml = writeExampleXml();
		// Returns alternating keys and values, one runoff pair per simulated day.
		String[] kv = VelmaCalibratorCmdLine.calibrationRun(xml.getPath(),
			new String[] { "/calibration/VelmaInputs.properties/run_index", "calibrated" });

		assertEquals(2 * 731, kv.length);
		assertEquals("runoff_1_2000_1", kv[0]);
		assertEquals("runoff_1_2001_365", kv[kv.length - 2]);
		List<String> daily = Files.readAllLines(new File(tmp.getRoot(), "calibrated/DailyResults.csv").toPath());
		int iRunoff = Arrays.asList(daily.get(0).split(",")).indexOf("Runoff_All(mm/day)_Delineated_Average");
		assertEquals(Float.parseFloat(daily.get(187).split(",")[iRunoff]), Float.parseFloat(kv[2 * 186 + 1]), 1e-6f);
	}

	@Test
	public void calibratorDumpsKeysAndMakesAnXmlFileItWillNotOverwrite() throws Exception {
		File xml = writeExampleXml();
		String main = "gov.zenleza.velmasimulator.VelmaCalibratorCmdLine";
		List<String> dump = runJava(null, main, "--dumpKeys", xml.getPath());
		assertTrue(dump.containsAll(Arrays.asList("=== Available Keys:", "/calibration/VelmaInputs.properties/outx",
			"=== Values At Startup:", "outx = 4", "exit=0")));

		File made = new File(tmp.getRoot(), "made.xml");
		String runIndex = "/calibration/VelmaInputs.properties/run_index";
		// Called in-process with the target file, the source XML, then key and value overrides.
		VelmaCalibratorCmdLine.main(new String[] { "--makeXmlFile", made.getPath(), xml.getPath(), runIndex, "made" });
		SimulationConfiguration madeConfig = new SimulationConfiguration();
		madeConfig.loadConfigurationFromXml(made.getPath());
		assertEquals("made", madeConfig.getProperty(runIndex));
		assertEquals("4", madeConfig.getProperty("/calibration/VelmaInputs.properties/outx"));

		// The second call runs in a child process so that its exit status of 1 can be checked.
		List<String> refused = runJava(null, main, "--makeXmlFile", made.getPath(), xml.getPath());
		assertTrue(refused.contains("ERROR: cannot overwrite pre-existing --makeXmlFile file."));
		assertEquals("exit=1", refused.get(refused.size() - 1));
	}
}
