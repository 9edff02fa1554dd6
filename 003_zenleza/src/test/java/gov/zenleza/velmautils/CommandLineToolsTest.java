/*
 * Each test writes small input files into the temporary folder, runs a tool, and compares the
 * printed rows or messages against values worked out by hand from those inputs. Tools that return
 * normally run in this JVM through runMain, which captures System.out. Tools that end the process
 * run through runJava, which starts a child JVM. The simulator test relies on
 * example/ExampleWatershed.xml being reachable from the working directory.
 */
package gov.zenleza.velmautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.zenleza.jvelma.TopicFilter;
import gov.zenleza.velmasimulator.MoistureScalarStub;
import gov.zenleza.velmasimulator.TemperatureScalarStub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command-line tools through their main methods on files made here; those that exit, or
 * whose class is not public, in a child java as a user does.
 */
public class CommandLineToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String... lines) throws Exception {
		File f = tmp.newFile(name);
		// Files.write puts a line separator after each line, so the tools read a plain CSV.
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	private static String[] runMain(Runnable main) {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			main.run();
		} finally {
			// Restored in finally, so an exception thrown by main cannot leave later tests
			// printing into the buffer.
			System.setOut(original);
		}
		// \R matches any line break, and split drops trailing empty strings, so the final newline
		// adds no empty row.
		return captured.toString().split("\\R");
	}

	/**
	 * Runs the class's main in a child java with this test's class path, and with the PATH given
	 * unless null. Returns its output lines, stdout and stderr merged, then "exit=" and its status.
	 */
	public static List<String> runJava(String path, String mainClass, String... args) throws Exception {
		// Uses the running JRE's java and the current class path, so the child loads the same
		// compiled classes.
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Merging stderr lets one reader drain both streams, so the child cannot stall on a full
		// error pipe.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		if (path != null) {
			pb.environment().put("PATH", path);
		}
		Process p = pb.start();
		// Reads to end of stream before waitFor, since waiting first could block a child whose
		// output pipe is full.
		List<String> lines = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.toList());
		lines.add("exit=" + p.waitFor());
		return lines;
	}

	@Test
	public void versionTopicOutlineAndScalarCurvesPrint() throws Exception {
		assertEquals(Arrays.asList("VelmaSimulator_0.0.0.65", "exit=0"),
			runJava(null, "gov.zenleza.velmasimulator.VersionInformation"));

		String[] topics = runMain(() -> TopicFilter.main(new String[0]));
		// One line per TopicFilter constant; index 2 is the third topic.
		assertEquals(TopicFilter.values().length, topics.length);
		assertEquals("1.1         Input Data Minimum Required Fileset", topics[2]);

		String[] moisture = runMain(() -> MoistureScalarStub.main(new String[0]));
		assertEquals("moistureValue,getMoistureScalar", moisture[0]);
		assertEquals("0.500000,0.971562", moisture[51]);
		String[] temperature = runMain(() -> TemperatureScalarStub.main(new String[0]));
		// A header plus 101 value rows.
		assertEquals(1 + 101, temperature.length);
		assertEquals("20.000000,0.651554", temperature[41]);
	}

	@Test
	public void simulatorRefusesARepeatedKvKey() throws Exception {
		String kv = "--kv=/calibration/VelmaInputs.properties/run_index,";
		// The same key is given twice with different values, which must fail with exit status 1.
		List<String> out = runJava(null, "gov.zenleza.velmasimulator.VelmaSimulatorCmdLine", kv + "a", kv + "b", "example/ExampleWatershed.xml");
		assertTrue(out.toString(), out.contains("FAIL! message=\"Multiple --kv args with same key value specified.\""));
		assertEquals("exit=1", out.get(out.size() - 1));
	}

	@Test
	public void annualResultsBuilderSummarizesEachLoopAndYear() throws Exception {
		// For group (0,2005), Runoff is 2, 6, 1: initial 2, final 1, delta -1, min 1 on day 3, max
		// 6 on day 2, sum 9, average 3. Snow is 10, 4, 7: delta -3, min 4 on day 2, max 10 on day
		// 1, sum 21, average 7.
		File daily = write("DailyResults.csv",
			"Loop,Step,Year,Day,Runoff,Snow",
			"0,0,2005,1,2.0,10.0",
			"0,1,2005,2,6.0,4.0",
			"0,2,2005,3,1.0,7.0",
			"0,3,2006,1,5.0,0.0",
			"1,0,2005,1,3.0,1.0");
		String[] rows = runMain(() -> AnnualResultsBuilder.main(new String[] { daily.getPath() }));
		assertEquals("Loop,Year,Annual_Result,Runoff,Snow", rows[0]);
		// Three groups (0,2005), (0,2006), (1,2005), ten rows each.
		assertEquals(1 + 3 * 10, rows.length);
		assertArrayEquals(new String[] {
			"0,2005,INITIAL_VALUE,2.000000,10.000000",
			"0,2005,FINAL_VALUE,1.000000,7.000000",
			"0,2005,ANNUAL_DELTA,-1.000000,-3.000000",
			"0,2005,MIN_VALUE,1.000000,4.000000",
			"0,2005,MIN_VALUE_JDAY,3.000000,2.000000",
			"0,2005,MAX_VALUE,6.000000,10.000000",
			"0,2005,MAX_VALUE_JDAY,2.000000,1.000000",
			"0,2005,ANNUAL_SUM,9.000000,21.000000",
			"0,2005,ANNUAL_AVERAGE,3.000000,7.000000",
			"0,2005,DAY_COUNT,3,3" }, Arrays.copyOfRange(rows, 1, 11));
		// Last row of the third group, (1,2005), which has a single day.
		assertEquals("1,2005,DAY_COUNT,1,1", rows[30]);
	}

	@Test
	public void annualResultsBuilderReportsTheJdayColumnOfMinAndMax() throws Exception {
		// Days start at 10, so the JDAY rows must come from the Day column and not from row
		// position: min 1.0 falls on Day 12 and max 6.0 on Day 11.
		File daily = write("DailyResults.csv",
			"Loop,Step,Year,Day,Runoff",
			"1,9,2005,10,2.0",
			"1,10,2005,11,6.0",
			"1,11,2005,12,1.0");
		String[] rows = runMain(() -> AnnualResultsBuilder.main(new String[] { daily.getPath() }));
		// After the header come INITIAL, FINAL, DELTA, MIN, then MIN_VALUE_JDAY at index 5;
		// MAX_VALUE_JDAY is at index 7.
		assertEquals("1,2005,MIN_VALUE_JDAY,12.000000", rows[5]);
		assertEquals("1,2005,MAX_VALUE_JDAY,11.000000", rows[7]);
	}

	@Test
	public void dailyDiffenatorAppliesEachDiffFunction() throws Exception {
		// Cells are compared pairwise: equal cells print empty, differing numbers print B minus A
		// (6-4 gives 2.0, 3-0 gives 3.0), and differing text prints TEXT_DIFF.
		File a = write("A.csv", "Year,Name,Runoff", "2005,north,4.0", "2006,east,0.0");
		File b = write("B.csv", "Year,Name,Runoff", "2005,north,6.0", "2006,west,3.0");

		String[] simple = runMain(() -> DailyDiffenator.main(new String[] { a.getPath(), b.getPath() }));
		assertArrayEquals(new String[] { ",,", ",,2.0", ",TEXT_DIFF,3.0" }, simple);

		String[] percent = runMain(() -> DailyDiffenator.main(new String[] { "-diff=percent_change", a.getPath(), b.getPath() }));
		// (6-4)/4 gives 0.5; where A is 0, the row still shows 3.0.
		assertArrayEquals(new String[] { ",,", ",,0.5", ",TEXT_DIFF,3.0" }, percent);

		String[] unknown = runMain(() -> DailyDiffenator.main(new String[] { "-diff=RATIO", a.getPath(), b.getPath() }));
		assertEquals("Difference function \"RATIO\" not recognized.", unknown[0]);
	}
}
