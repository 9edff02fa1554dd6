/*
 * Tests the static helpers of VelmaParallelCmdLine that the parallel runner uses to write and read
 * its log text. These are the reach start and finish messages, the name of a failed reach's log
 * file, the parsing of finish lines back into outlet and status, the check on whether a path is a
 * failed-log file, and the filtering of warning and severe lines. Every test calls the helpers
 * directly with literal inputs and compares the results to hand-built expectations. The tests
 * share no state, so they can run in any order.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logic tests for VELMA executables that distribute to mulitple processes running the supporting VELMA program.
 *
 */
public class VelmaParallelCmdLineTest {

    public VelmaParallelCmdLineTest() {
    }

    /**
     * The class-level and per-test fixtures are empty, so no test depends on setup work or on what
     * another test left behind.
     */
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

    @Test
    public void testReachStartedMsg() {
        // The three trailing arguments are null, so this only shows that the start marker text is
        // produced without them.
        String msg = VelmaParallelCmdLine.reachStartedMsg(1234, null, null, null);
        Assert.assertThat("required start-marker keytext present", msg, CoreMatchers.containsString("STARTED reach"));
    }

    @Test
    public void testReachTerminatedMsg() {
        // Success instance.
        String msg = VelmaParallelCmdLine.reachTerminatedMsg(1234, null, 0);
        // The same outlet is used with status 0 and with status 1. Both messages must carry the
        // finish marker, and only the outcome word differs: COMPLETED for 0 and FAILED for the
        // nonzero status.
        Assert.assertThat("required stop-marker keytext present", msg, CoreMatchers.containsString("FINISHED reach"));
        Assert.assertThat("status=0 msg outcome", msg, CoreMatchers.containsString("COMPLETED"));

        // Fail instance.
        msg = VelmaParallelCmdLine.reachTerminatedMsg(1234, null, 1);
        Assert.assertThat("required stop-marker keytext present", msg, CoreMatchers.containsString("FINISHED reach"));
        Assert.assertThat("status=1 msg outcome", msg, CoreMatchers.containsString("FAILED"));
    }

    @Test
    public void testGetFailedLogFileName() {
        // The expected name puts the integer id between the fixed prefix "FAILED_Results_" and the
        // suffix "_log.txt".
        String expect = "FAILED_Results_1234567890_log.txt";
        String actual = VelmaParallelCmdLine.getFailedLogFileName(1234567890);
        Assert.assertThat(actual, CoreMatchers.equalTo(expect));

        /**
         * Odd test case that makes sure this function doesn't fail with a negative input.
         */
        expect = "FAILED_Results_-1_log.txt";
        // An input of -1 keeps its minus sign in the name, so the id is written as its plain
        // decimal text with no range check that rejects it.
        actual = VelmaParallelCmdLine.getFailedLogFileName(-1);
        Assert.assertThat(actual, CoreMatchers.equalTo(expect));
    }

    @Test
    public void testParseAsDoneMsg() {
        List<String> logLines = new ArrayList<>();
        // The sample log mixes configuration, start, finish and warning lines. Only the four
        // FINISHED lines should parse as done messages.
        logLines.add("CONFIG 2021-08-18 15:50:09 VelmaParallelCmdLine: STARTING Parallel Processing");
        logLines.add("CONFIG 2021-08-18 15:50:09 VelmaParallelCmdLine: Processors: available=4 requested=3 utilized=3");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Independent reach outlet=1 ready to run");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Independent reach outlet=2 ready to run");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Independent reach outlet=3 ready to run");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Dependent reach outlet=4 pending on successful finish of reach outlets=[1]");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Dependent reach outlet=5 pending on successful finish of reach outlets=[1, 2]");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Dependent reach outlet=6 pending on successful finish of reach outlets=[3, 5]");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Dependent reach outlet=7 pending on successful finish of reach outlets=[1, 2, 3, 4, 5, 6]");
        logLines.add("CONFIG 2021-08-18 15:50:10 VelmaParallelCmdLine: Parallel VELMA initial status: reaches pending=4 ready=3 completed=0");
        logLines.add("INFO 2021-08-18 15:50:10 VelmaParallelCmdLine: STARTED reach outlet=1 process=java.lang.ProcessImpl@52cc8049 memory=\"-Xmx2g\"");
        logLines.add("INFO 2021-08-18 15:50:10 VelmaParallelCmdLine: STARTED reach outlet=2 process=java.lang.ProcessImpl@5b6f7412 memory=\"-Xmx2g\"");
        logLines.add("INFO 2021-08-18 15:50:10 VelmaParallelCmdLine: STARTED reach outlet=3 process=java.lang.ProcessImpl@27973e9b memory=\"-Xmx2g\"");
        logLines.add("INFO 2021-08-18 15:50:43 VelmaParallelCmdLine: FINISHED reach outlet=1 outcome=COMPLETED process=java.lang.ProcessImpl@52cc8049 status=0");
        logLines.add("INFO 2021-08-18 15:50:44 VelmaParallelCmdLine: STARTED reach outlet=4 process=java.lang.ProcessImpl@52cc8049 memory=\"-Xmx2g\"");
        logLines.add("INFO 2021-08-18 15:51:17 VelmaParallelCmdLine: FINISHED reach outlet=2 outcome=FAILED process=java.lang.ProcessImpl@30dae81 status=1");
        // This WARNING line contains "FAILED reach outlet=2" but is not a finish marker, so it
        // must not produce a pair.
        logLines.add("WARNING 2021-08-18 15:51:17 VelmaParallelCmdLine: FAILED reach outlet=2 prevents dependent reach outlets=[5, 7] from running.");
        logLines.add("INFO 2021-08-18 15:52:20 VelmaParallelCmdLine: FINISHED reach outlet=3 outcome=FAILED process=java.lang.ProcessImpl@30dae81 status=1");
        logLines.add("WARNING 2021-08-18 15:52:20 VelmaParallelCmdLine: FAILED reach outlet=3 prevents dependent reach outlets=[6, 7] from running.");
        logLines.add("INFO 2021-08-18 14:10:28 VelmaParallelCmdLine: FINISHED reach outlet=4 outcome=COMPLETED process=java.lang.ProcessImpl@52cc8049 status=0");
        logLines.add("CONFIG 2021-08-18 15:56:35 VelmaParallelCmdLine: TERMINATED Parallel Processing finalExitStatus=1");

        // The expected map goes from outlet to exit status, taken from the FINISHED lines. Outlets
        // 1 and 4 finished with status 0, and outlets 2 and 3 with status 1.
        Map<Integer, Integer> expect = new HashMap<>();
        expect.put(1, 0);
        expect.put(2, 1);
        expect.put(3, 1);
        expect.put(4, 0);

        Map<Integer, Integer> actual = new HashMap<>();
        for (String line : logLines) {
            Pair<Integer, Integer> kvp = VelmaParallelCmdLine.parseAsDoneMsg(line);
            // A null result marks a line that is not a done message, and it is skipped. A later
            // pair for the same outlet would overwrite an earlier one.
            if (kvp != null) {
                actual.put(kvp.getLeft(), kvp.getRight());
            }
        }
        // Map equality compares both keys and statuses, so one extra pair parsed from a non-finish
        // line would fail the test.
        Assert.assertThat("actual vs expected parsed log results", actual, CoreMatchers.equalTo(expect));
    }

    @Test
    public void testIsFailLogFile() {
        /**
         * Make a valid log file name for a test.
         */
        final String validName = VelmaParallelCmdLine.getFailedLogFileName(1379);

        /**
         * These test cases must all fail the {@link VelmaParallelCmdLine#isFailLogFile(Path)
         * } check.
         */
        Map<Path, Boolean> testData = new HashMap<>();
        // The user home directory stands for a path that does not look like a failed-log name at
        // all.
        testData.put(Paths.get(System.getProperty("user.home")), false);
        testData.put(Paths.get("ObviouslyNot"), false);
        // Each negative case changes exactly one part of a valid name, so each part is checked on
        // its own: the prefix, the numeric id, the "_log" tag, the extension and a missing
        // extension.
        testData.put(Paths.get(validName.replace("FAIL", "FULL")), false);
        // Here the digits become "1--9", so the id must be numeric and a dash-bearing token is
        // rejected.
        testData.put(Paths.get(validName.replace("1379", "1--9")), false);
        testData.put(Paths.get(validName.replace("_log", "_leg")), false);
        testData.put(Paths.get(validName.replace(".txt", ".pdf")), false);
        testData.put(Paths.get(validName.replace(".txt", "")), false);

        /**
         * This tuple must pass the test case.
         */
        testData.put(Paths.get(validName), true);

        // HashMap iteration order is unspecified. The assertion message therefore names the path,
        // so a failure shows which case broke.
        for (Map.Entry<Path, Boolean> kv : testData.entrySet()) {
            // Parse the test case components.
            Path pTest = kv.getKey();
            boolean expect = kv.getValue();
            boolean actual = VelmaParallelCmdLine.isFailLogFile(pTest);

            // Report and assert the outcomes.
            String msg = String.format("p=%1$s expect=%2$s actual=%3$s", pTest, expect, actual);
            Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
        }

        /**
         * Odd test case that makes sure a name with altered capitalization is not accepted.
         */
        Path pTest = Paths.get(validName.replace("ILED", "ILed"));
        // Replacing "ILED" gives "FAILed_Results_1379_log.txt". Expecting false here requires the
        // prefix match to be case-sensitive.
        boolean expect = false;
        boolean actual = VelmaParallelCmdLine.isFailLogFile(pTest);
        String msg = String.format("p=%1$s expect=%2$s actual=%3$s", pTest, expect, actual);
        Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
    }

    @Test
    public void testGetFailMessages() {
        /**
         * Set up a valid set of test and expect data.
         */
        List<String> logLines = new ArrayList<>();
        logLines.add("CONFIG");
        logLines.add("CONFIG");
        logLines.add("CONFIG");
        // Leading spaces come before the type name here, so the filter must look past leading
        // white space.
        logLines.add("     WARNING 0");
        logLines.add("CONFIG");
        logLines.add("INFO");
        logLines.add("INFO");
        logLines.add("WARNING 1");
        logLines.add("INFO");
        logLines.add("WARNING 2");
        // WARNING appears only in the middle of this line, after INFO, so the filter must not
        // match on the word anywhere in the text.
        logLines.add("INFO not really a WARNING message 90");
        logLines.add("SEVERE 3");
        logLines.add("INFO");
        logLines.add("SEVERE 4");
        logLines.add(" SEVERE 5");
        logLines.add("  SEVERE 6");
        logLines.add("INFO");

        /**
         * verify the size of the filtered set.
         */
        List<String> failLines = VelmaParallelCmdLine.getFailMessages(logLines.stream());
        // The count of seven is WARNING 0, 1 and 2 plus SEVERE 3, 4, 5 and 6. The line numbered 90
        // is left out.
        Assert.assertThat("total number of fail lines", failLines.size(), CoreMatchers.equalTo(7));

        /**
         * Verify the content.
         */
        for (String line : failLines) {
            /**
             * Each filtered line must have exactly 2 fields once white space is trimmed.
             */
            String[] fields = line.trim().split("\\s+");
            // The line is trimmed before splitting, so this check holds whether or not the
            // returned lines keep their leading spaces. For example, "  SEVERE 6" splits into
            // "SEVERE" and "6".
            Assert.assertThat("valid (test data) fail lines have at least 2 fields", fields.length, CoreMatchers.equalTo(2));

            /**
             * The iseq value is the second field and determines the expected first field contents.
             */
            int iseq = Integer.parseInt(fields[1]);
            Assert.assertThat("infer fail line type name from iseq value", fields[0], CoreMatchers.equalTo(iseq < 3 ? "WARNING" : "SEVERE"));
        }
    }
}
