package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.Utils;
import gov.zenleza.velmautils.VMInterrogator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class provides a surrogate top-level driver for processing full collections of watershed catchment area delineation files.
 *
 * It consumes a path to all delineation files for processing and steps through (dot "dln") delineation files contained therein,
 * starting a separate simulator process for each one once its dependencies have finished.
 *
 * Each subordinate process records its results to a Results_[outletId] run folder.
 */
public class VelmaParallelCmdLine {

  public static void main(String[] args)
  {
    if (args.length < 2) {
      System.out.println("Usage: VelmaParallelCmdLine workspacePath configurationFile");
      System.out.println("Where:");
      System.out.println("workspacePath = fully-qualified path to a directory containing delineation (\".dln\") files for each sub-watershed.");
      System.out.println("configurationFile = fully-qualified path and name of the VELMA Simulator Configuration file (\".xml\") for this simulation run.");
      return;
    }

    String path = args[0];
    String xmlFile = args[1];

    // Pass this JVM's maximum heap setting on to the child processes.
    String jvmXmxArg = "";
    // If several -Xmx arguments are present, the last one is used. If there is none, the string
    // stays empty and the children start with the default heap.
    for (String jvmArg : VMInterrogator.runtimeParameters()) {
      if (jvmArg.startsWith("-Xmx")) { jvmXmxArg = jvmArg; }
    }

    try {
      List<WatershedInfo> pending = new ArrayList<WatershedInfo>();
      List<WatershedInfo> ready = new ArrayList<WatershedInfo>();

      // Enumerate delineations file list:
      File folder = new File(path);
      // listFiles returns null when path is not a readable directory. The resulting exception is
      // handled by the outer catch.
      File[] listOfFiles = folder.listFiles();
      for (File candidateFile : listOfFiles) {
        String fileName = candidateFile.getName();
        if ( fileName.endsWith(".dln") ) {
          WatershedInfo info = new WatershedInfo();
          info.Load(candidateFile);

          // Test dependencies and place new delineation into the appropriate childList:
          if ( ( info.getDependencies()==null ) || ( info.getDependencies().size()==0 ) ) {
            ready.add(info);
          }
          else {
            pending.add(info);
          }
        }
      }

      HashMap<Process, WatershedInfo> activeProcesses = new HashMap<Process, WatershedInfo>();
      // While pending or ready has entries, or a started reach is still running {
      while (pending.size() > 0 || ready.size() > 0 || activeProcesses.size() > 0) {
        // Check completion
        List<Process> finishedProcesses = new ArrayList<Process>();
        for (Map.Entry<Process, WatershedInfo> entry : activeProcesses.entrySet()) {
          Process process = entry.getKey();
          WatershedInfo info = entry.getValue();

          // Output Information Stuff
          int available = process.getInputStream().available();
          for (int i = 0; i < available; i++) {
            System.out.print((char) process.getInputStream().read());
          }

          // For all terminated processes {
          if ( ProcessIsTerminated(process) ) {
            System.out.println(reachTerminatedMsg(info.getOutlet(), process, process.exitValue()));
            finishedProcesses.add(process);

            // Find fulfilled dependencies from running list with our completed outlet numbers and remove dependency.
            for (int j=0; j < pending.size(); j++) {
              if (pending.get(j).getDependencies().contains(info.getOutlet())) {
                // The Integer cast makes remove match the outlet value rather than use it as a
                // list position.
                pending.get(j).getDependencies().remove((Integer)info.getOutlet());
              }

              // If satisfies empty dependency move from pending to ready list
              if (pending.get(j).getDependencies().size()==0) {
                ready.add(pending.get(j));
                pending.remove(pending.get(j));
                // Stepping back keeps j on the element that shifted into the removed slot.
                j--;
              }
            }
          }
        }

        // We can't remove finished processes because it fucks the enumeration up.
        for (int i=0; i < finishedProcesses.size(); i++) {
          activeProcesses.remove(finishedProcesses.get(i));
        }
        finishedProcesses.clear();

        // Nothing is running or ready, so the remaining reaches wait on outlets that will never finish.
        if (activeProcesses.size() == 0 && ready.size() == 0 && pending.size() > 0) {
          for (WatershedInfo info : pending) {
            System.out.println("UNRESOLVED reach outlet=" + info.getOutlet() + " dependencies=" + info.getDependencies());
          }
          break;
        }

        // Iterate through ready List and fire off process for each record
        for (int i=0; i < ready.size(); i++ ) {
          WatershedInfo info = ready.get(i);
          Process p = ProcessWatershed(jvmXmxArg, info, path, xmlFile);

          // Each process is keyed to its watershed so that its completion can later release
          // dependents.
          activeProcesses.put(p, info);
          ready.remove(info);
        }
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Helper function starts a simulator sub process for one watershed outlet.
   * @param xmxArg
   * @param watershedInfo
   * @param workspace
   * @param xmlFile
   * @return the started process
   * @throws IOException
   */
  static Process ProcessWatershed(String xmxArg, WatershedInfo watershedInfo, String workspace, String xmlFile) throws IOException {
    ProcessBuilder pb;
    if ( Utils.isNullOrEmpty(xmxArg) ) {
      // The child runs VelmaSimulatorAltCmdLine with this JVM's class path. The arguments are
      // ordered to match its args[0..2]: configuration, workspace, outlet.
      pb = new ProcessBuilder("java.exe",
      "-cp", System.getProperty("java.class.path"),
      "gov.zenleza.velmasimulator.VelmaSimulatorAltCmdLine",
      xmlFile, workspace, Integer.toString(watershedInfo.getOutlet()));
    } else {
      pb = new ProcessBuilder("java.exe", xmxArg,
      "-cp", System.getProperty("java.class.path"),
      "gov.zenleza.velmasimulator.VelmaSimulatorAltCmdLine",
      xmlFile, workspace, Integer.toString(watershedInfo.getOutlet()));
    }
    // Child output goes straight to this console.
    pb.inheritIO();

    Process p = pb.start();

    System.out.println(reachStartedMsg(watershedInfo.getOutlet(), p, xmxArg, pb.command()));

    return p;
  }

  /**
   * Helper function checks a sub process.
   * Returns true if terminated and false if still running.
   * @param process
   * @return true if the process has terminated
   */
  private static boolean ProcessIsTerminated(Process process)
  {
    try {
      // exitValue throws while the child is still running. The exit code itself is ignored, so a
      // failed run still counts as finished and still releases its dependents.
      process.exitValue();
    }
    catch(IllegalThreadStateException itse) { // if thread has not terminated:
      return false;
    }

    return true;
  }

  /**
   * Finished-reach lines as reachTerminatedMsg writes them: group 1 is the outlet, group 2 the
   * exit status (the last "status=" of the line).
   */
  private static final Pattern DONE_MSG_PATTERN = Pattern.compile("\\bFINISHED reach outlet=(-?\\d+)\\b.*\\bstatus=(-?\\d+)\\b");

  /** The file names getFailedLogFileName gives, for any outlet. */
  private static final Pattern FAIL_LOG_FILE_PATTERN = Pattern.compile("^FAILED_Results_-?\\d+_log\\.txt$");

  /** A WARNING or SEVERE log line: the level is its first word. */
  private static final Pattern FAIL_MSG_PATTERN = Pattern.compile("^\\s*(WARNING|SEVERE)\\b");

  /**
   * The line announcing that a reach's simulator process has started.
   * @param outlet the reach's outlet cell index
   * @param process the started process, or null
   * @param xmxArg the maximum heap argument handed to the process, or null/empty when none
   * @param command the process's command line, or null; the line leaves it out
   * @return "STARTED reach outlet=..." with the details that are given
   */
  public static String reachStartedMsg(int outlet, Process process, String xmxArg, List<String> command) {
    StringBuilder sb = new StringBuilder("STARTED reach outlet=" + outlet + " process=" + process);
    if ( !Utils.isNullOrEmpty(xmxArg) ) { sb.append(" memory=\"" + xmxArg + "\""); }
    return sb.toString();
  }

  /**
   * The line announcing that a reach's simulator process has ended; parseAsDoneMsg reads it back.
   * @param outlet the reach's outlet cell index
   * @param process the ended process, or null
   * @param status the process's exit status: 0 is COMPLETED, anything else FAILED
   * @return "FINISHED reach outlet=... outcome=... process=... status=..."
   */
  public static String reachTerminatedMsg(int outlet, Process process, int status) {
    return String.format("FINISHED reach outlet=%1$s outcome=%2$s process=%3$s status=%4$s",
        outlet, (status == 0) ? "COMPLETED" : "FAILED", process, status);
  }

  /**
   * @param line a log line
   * @return (outlet, exit status) of a reachTerminatedMsg line, or null for any other line
   */
  public static Pair<Integer, Integer> parseAsDoneMsg(String line) {
    Matcher m = DONE_MSG_PATTERN.matcher(line);
    if ( !m.find() ) { return null; }
    return new Pair<>(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)));
  }

  /**
   * @param outlet the reach's outlet cell index
   * @return the log file name of a failed reach, e.g. "FAILED_Results_523_log.txt"
   */
  public static String getFailedLogFileName(int outlet) {
    return "FAILED_Results_" + outlet + "_log.txt";
  }

  /**
   * @param p a path
   * @return true when the path's file name has the form getFailedLogFileName gives (the case must match)
   */
  public static boolean isFailLogFile(Path p) {
    Path fileName = p.getFileName();
    return (fileName != null) && FAIL_LOG_FILE_PATTERN.matcher(fileName.toString()).matches();
  }

  /**
   * @param logLines the lines of a log
   * @return the WARNING and SEVERE lines, in order: those whose first word is the level
   */
  public static List<String> getFailMessages(Stream<String> logLines) {
    return logLines.filter(line -> FAIL_MSG_PATTERN.matcher(line).find()).collect(Collectors.toList());
  }
}
