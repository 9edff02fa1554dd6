/*
 * Runs one VELMA simulation or lint pass from command-line arguments. The arguments are sorted
 * into --kv key/value overrides, a lint flag and a single configuration path. A
 * SimulationConfiguration is loaded from that path and each override is applied to it. The result
 * goes to VelmaSimulatorEngine, which either lints and prints each result or runs the simulation.
 * The process exits with status 0 on success and 1 on any failure.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ArgsUtils;
import gov.zenleza.velmautils.Utils;

import java.util.HashMap;
import java.util.Map;

public class VelmaSimulatorCmdLine {

  /**
   * Prints usage to standard output; main calls it only when no arguments are given, then exits
   * with status 1.
   */
  public static void printUsage() {
    System.out.println(VersionInformation.getCompactName());
    System.out.println("Usage: VelmaSimulatorCmdLine <fullName_simulationConfiguration.xml> [--lint] [--kv=\"<key>,<val>\"]");
    System.out.println("Where:");
    System.out.println("");
    System.out.println("Required arguments are:");
    System.out.println("");
    System.out.println("  <fullName_simulationConfiguration.xml>");
    System.out.println("    The fully-qualified path and name of a valid VELMA simulation configuration (.xml) file.");
    System.out.println("    Exactly ONE simulation configuration file fullName must appear in the command line.");
    System.out.println("");
    System.out.println("Optional arguments are:");
    System.out.println("");
    System.out.println("  --lint");
    System.out.println("    Performs the initialization step, but does not actually run the simulation.");
    System.out.println("    Warnings or errors encountered during initialization are reported to console.");
    System.out.println("    No results folder or files are created.");
    System.out.println("");
    System.out.println("  --kv=\"<key>,<val>\"");
    System.out.println("    <key> is the full (/group/item/name) text of a VELMA Simulation Configuration parameter.");
    System.out.println("    <val> is the value to set for that <key>.");
    System.out.println("    Multiple --kv arguments may occur in the command line.");
    System.out.println("    No two --kv arguments may specify the same <key>");
    System.out.println("    The --kv pairs are set or added to the Simulation Configuration at simulator initialization.");
    System.out.println("    (The original fullName_simulationConfiguration.xml file is NOT modified)");
		System.out.println("");
	}
  

  public static void main(String[] args) {
    // The option is compared with the trimmed, lower-cased argument, so this text must stay lower
    // case; "--LINT" and " --lint " also select lint mode.
    String LINT_MODE_OPTION_NAME = "--lint";
    boolean lintMode = false;

    String simConfigFullName = null;
    Map<String,String> kvOverrides = new HashMap<>();
    try {
      if (args.length < 1) {
        printUsage();
        System.exit(1);
      }

      // Each argument is tested as a --kv override first, then as the lint flag; anything else is
      // taken as the configuration path, so a second unrecognized argument, such as a mistyped
      // option, is reported as a second configuration file.
      for (String arg : args) {
        if (ArgsUtils.isKvOverride(arg)) {
          Map.Entry<String,String> kv = ArgsUtils.parseKvOverride(arg);
          // A null entry means ArgsUtils recognized the --kv form but could not split it into a
          // key and a value.
          if (kv == null) {
            throw new IllegalArgumentException("Cannot parse --kv arg \"" + arg + "\"");
          }
          if (kvOverrides.containsKey(kv.getKey())) {
            throw new IllegalArgumentException("Multiple --kv args with same key value specified.");
          }
          kvOverrides.put(kv.getKey(), kv.getValue());
        }
        else if (arg.trim().toLowerCase().equals(LINT_MODE_OPTION_NAME)) {
          lintMode = true;
        }
        else {
          if (simConfigFullName != null) {
            throw new IllegalArgumentException("Multiple simulation configuration .xml files specified.");
          } else {
            simConfigFullName = arg;
          }
        }
      }

      // This is reached when only --kv and --lint arguments were given, so no path was collected.
      if (Utils.isNullOrEmpty(simConfigFullName)) {
        throw new IllegalArgumentException("No simulation configuration .xml file specified.");
      }

      SimulationConfiguration simConfig = new SimulationConfiguration();
      // The file is loaded before the overrides so that each override replaces or adds to a loaded
      // value rather than being overwritten by it.
      simConfig.loadConfigurationFromXml(simConfigFullName);

      // Now apply the --kv parameter overrides, one at a time
      for (Map.Entry<String,String> kv : kvOverrides.entrySet()) {
        System.out.println(String.format("Applying: key=|%1$s| val=|%2$s|", kv.getKey(), kv.getValue()));
        simConfig.setProperty(kv.getKey(), kv.getValue());
      }

      VelmaSimulatorEngine simEngine = new VelmaSimulatorEngine();
      if (lintMode) {
        System.out.println("VELMA LINTER: started at " + Utils.getTimeStampText());

        // In lint mode the engine only checks the configuration and each returned result is
        // printed; runSimulation is not called.
        for (VelmaSimulatorEngine.LintResult lintResult : simEngine.runLinter(simConfig)) {
          System.out.println(lintResult);
        }

        System.out.println("VELMA LINTER: done at " + Utils.getTimeStampText());
      }
      else
      {
        simEngine.runSimulation(simConfig);
      }

    } catch (Exception ex) {
      System.err.println("FAIL! exception=\"" + ex.toString() + "\"");
      if (!Utils.isNullOrEmpty(ex.getMessage())) {
        System.err.println("FAIL! message=\"" + ex.getMessage() + "\"");
      }
      System.err.println("FAIL! VELMA simulation run halted, configuration=\"" + simConfigFullName + "\"");
      ex.printStackTrace();
      System.exit(1);
    }
    System.exit(0);
  }
}
