package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Command-line interface to allow running a simulation in "Calibrator" mode.
 * Assumes interaction from a script file only.
 * Usage:
 *   [--options] startupFullName key value ... key value
 *   Recognized options are --dumpKeys, --kvOverridesFile overridesFile and --makeXmlFile outputXmlFile.
 *
 * The overrides file should have a key on each line, a comma, and then its value.
 *
 * Output:
 *   key=value pairs of daily runoff results, printed to stdout for driver scripting to deconstruct.
 */
public class VelmaCalibratorCmdLine {

  /**
   * Options must come before the startup file, and key/value pairs follow it. The flags are
   * checked in this order: --dumpKeys first, then --makeXmlFile, and otherwise a full calibration
   * run.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length < 1) {
      printUsage();
      return;
    }

    String      startupFullName = null;
    File        outputXmlName = null;
    File        kvPropertyOverridesFullFile = null;
    List<String> kvPropertyOverrides = new ArrayList<String>();
    int iarg = 0;
    boolean dumpKeys = false;
    while (iarg < args.length) {
      // Option scanning stops at the first argument that does not start with "-". That argument is
      // taken as the startup file.
      if (!args[iarg].startsWith("-")) { break; }

      if (args[iarg].equals("--dumpKeys")) {
        // Print all known keys and their startup values, then exit.
        dumpKeys = true;
      }
      else if (args[iarg].equals("--kvOverridesFile")) {
        // Use specified file to override configured properties on startupFullName file's contents.
        iarg++;
        if (iarg >= args.length) {
          System.out.println("ERROR: No overrides file specified for --kvOverridesFile option.");
          printUsage();
          System.exit(1);
        }
        kvPropertyOverridesFullFile = new File(args[iarg]);
      }
      else if (args[iarg].equals("--makeXmlFile")) {
        // Make an XML configuration file from the startup file and (kv pair) overrides, then exit.
        iarg++;
        if (iarg >= args.length) {
          System.out.println("ERROR: No output file specified for --makeXmlFile option.");
          printUsage();
          System.exit(1);
        }
        outputXmlName = new File(args[iarg]);
        // The program exits before any configuration is loaded, so an existing file is never
        // touched.
        if (outputXmlName.exists()) {
          System.out.println("ERROR: cannot overwrite pre-existing --makeXmlFile file.");
          printUsage();
          System.exit(1);
        }
      }
      else {
        // Parsing continues after an unknown option, so a typo in a flag does not stop the run.
        System.out.format("WARNING: Unrecognized Option \"%1$s\" skipped.\n", args[iarg]);
      }

      iarg++;
    } // ...end of while() through optional command switches.

    if (kvPropertyOverridesFullFile != null) {
      List<String> kvOverridesFromFile = getKvOverridesFromFile(kvPropertyOverridesFullFile);
      // getKvOverridesFromFile returns an empty list when reading fails, so an empty file and an
      // unreadable file give the same error here.
      if ((kvOverridesFromFile == null) || kvOverridesFromFile.isEmpty()) {
        System.out.println("ERROR: Overrides file missing, empty or unreadable.");
        printUsage();
        System.exit(1);
      }

      // File pairs are added first, so any command-line pairs end up after them in the list.
      kvPropertyOverrides.addAll(kvOverridesFromFile);
    }

    // Interpret startupFullName and any key-and-value parameter override pairs from the command line.
    if (args.length > 0 && iarg < args.length) {
      // A Simulator Configuration file is the only required argument. It is probably an XML (.xml) file,
      // but could also be a Java Properties (.properties, .txt) file.
      startupFullName = args[iarg];

      // Number of possible (key, value) argument pairs after this should be divisible by 2...
      int kvArgCount = (args.length - iarg) + 1;
      // kvArgCount is 2 more than the number of arguments after the startup file, so its parity
      // matches theirs. For example, "start k v" gives 3 - 0 + 1 = 4 (even), while "start k" gives
      // 3 (odd), which is rejected.
      if (kvArgCount > 0) {
        if ((kvArgCount % 2) != 0) {
          System.out.println("ERROR: Not enough key value argument pairs.");
          printUsage();
          System.exit(1);
        }

        // Collect the (key, value) pairs as overrides for the simulation configuration.
        for (int ikv=iarg+1; ikv < args.length; ikv++) {
          // Keys and values are added in the order given, alternating, which is the layout
          // applyOverrides receives.
          kvPropertyOverrides.add(args[ikv]);
        }
      }
    }
    else {
      // This is reached when every argument was an option, or when the last option took the final
      // argument as its value.
      System.out.println("ERROR: Missing required startup source file.");
      printUsage();
      System.exit(1);
    }

    // Dump all configurable names, if requested.
    if (dumpKeys && (startupFullName != null)) {
      SimulationConfiguration simConfig = createAndLoadSimConfig(startupFullName);
      System.out.println("=== Available Keys:");
      simConfig.printAllKeys();
      System.out.println();
      System.out.println("=== Values At Startup:");
      simConfig.printAllKvPairs();
      return;
    }

    // Make a new XML Configuration File and exit.
    if ((outputXmlName != null) && (startupFullName != null)) {
      SimulationConfiguration simConfig = createAndLoadSimConfig(startupFullName);
      // Overrides are applied before writing, so the new XML contains the merged values.
      simConfig.applyOverrides(kvPropertyOverrides.toArray(new String[0]));
      System.out.println("=== Writing \"" + startupFullName + "\" plus (kv overrides) to \"" + outputXmlName.getPath() + "\"");
      simConfig.writeConfigurationToXml(outputXmlName.getPath());
      return;
    }

    // Run the full simulation for this pass-and assemble the outlet return vector.
    System.out.println("At " + Utils.getTimeStampText() + " STARTED calibrationRun()");
    String[] kvOutletData = calibrationRun(startupFullName, kvPropertyOverrides.toArray(new String[0]));
    System.out.println("At " + Utils.getTimeStampText() + " DONE    calibrationRun()");

    // Print key value pairs to stdout as key=value text pairs -- one per line.
    for (int i=0; i < kvOutletData.length; i+=2) {
      String keyText = kvOutletData[i];
      String valText = kvOutletData[i+1];
      System.out.println(keyText + "=" + valText);
    }
  }

  /**
   * Helper function to create instance of SimulationConfiguration and load a startup file.
   * Assumes a Java properties (.properties, .txt) file unless simConfigSourceName ends in ".xml".
   * @param simConfigSourceName
   * @return the loaded configuration
   */
  private static SimulationConfiguration createAndLoadSimConfig(String simConfigSourceName)
  {
    SimulationConfiguration simConfig = new SimulationConfiguration();
    // The ".xml" test ignores case, so "RUN.XML" is loaded as XML. Any other name is loaded as a
    // properties file.
    if (simConfigSourceName.toLowerCase().endsWith(".xml")) {
      simConfig.loadConfigurationFromXml(simConfigSourceName);
    }
    else {
      simConfig.loadConfiguration(simConfigSourceName, true);
    }
    return simConfig;
  }

  // Common Calibrator Run:
  /**
   * Return a pre-assembled set of outlet key-and-value pair values.
   * @param startupFullName - startup (.properties or .xml) file containing environment-defining prefixes.
   * @param kvPropertyOverrides - list of properties that require runtime overrides of idential keys in startup file.
   * @return alternating keys and values of the collected outlet data
   */
  public static String[] calibrationRun(String startupFullName, String[] kvPropertyOverrides) throws Exception
  {
    List<String> kvOutput = null;

    SimulationConfiguration simConfig = createAndLoadSimConfig(startupFullName);
    simConfig.applyOverrides(kvPropertyOverrides);

    VelmaSimulatorEngine simEngine = new VelmaSimulatorEngine(startupFullName);

    kvOutput = new ArrayList<String>();
    // The first year is run with the configuration. Later calls take no argument and continue the
    // same engine.
    boolean allDone = simEngine.runSimulationYear(simConfig);
    ISimulatorClock clock = simEngine.getGlobalState().getClock();
    int startYear = clock.getStartYear();
    // This is an inclusive count, for example 2000 to 2002 gives 3.
    int numberOfYears = clock.getEndYear() - clock.getStartYear() + 1;
    int yearOffset = 0;
    int reportYear = startYear + yearOffset;

    // Harvest this year's data results.
    collectKvOutputData(simEngine, reportYear, "runoff", kvOutput);
    while (!allDone) {
      allDone = simEngine.runSimulationYear();

      // Adjust output data collection year for next iteration.
      yearOffset = (yearOffset+1) % numberOfYears;
      reportYear = startYear +yearOffset;

      // Data is collected after every simulated year, including the one that sets allDone.
      collectKvOutputData(simEngine, reportYear, "runoff", kvOutput);
    }

    return kvOutput.toArray(new String[0]);
  }

  /**
   * Helper to fetch and format output data from Global State for passing back to caller.
   * @param simEngine
   * @param reportYear
   * @param keyPrefix
   * @param kvOutput
   */
  public static void collectKvOutputData(VelmaSimulatorEngine simEngine, int reportYear, String keyPrefix, List<String> kvOutput)
  {
    GlobalState globalState = simEngine.getGlobalState();
    ISimulatorClock clock = globalState.getClock();
    // Each key carries the loop number, so keys from repeated passes over the same years stay
    // distinct.
    int curLoop = clock.getLoop();
    if (reportYear != clock.getEndYear()) { curLoop++; } // This adjusts prospective report year for validly reported data semantics.

    TemporalData runoff = globalState.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());

    // Assemble keys with day number (1-365 or 1-366) as the index.
    int dayCount = globalState.daysInYear.get(reportYear).intValue();
    for (int iDay=0; iDay < dayCount; iDay++) {
      // An example key is "runoff_1_2000_1" (prefix, loop, year, then the 1-based day).
      kvOutput.add(String.format("%1$s_%2$s_%3$s_%4$s", keyPrefix, curLoop, reportYear, iDay+1));
      kvOutput.add(String.valueOf(runoff.getLayeredSumFlt(iDay)));
    }
  }

  /**
   * Helper function to allow (optionally) loading kv alternating columnar parameters from file:
   * This version just recognized the first (key, value) column pair for parameterization.
   * @param kvOverridesFullFile
   * @return alternating keys and values read from the file
   */
  public static List<String> getKvOverridesFromFile(File kvOverridesFullFile)
  {
    List<String> kvOverrides = new ArrayList<String>();

    BufferedReader kvRdr = null;
    try {
      kvRdr = new BufferedReader(new InputStreamReader(new FileInputStream(kvOverridesFullFile)));
      // Reads simple csv rows: key in the first column, value in the rest of the row.
      String line=null;
      // A blank line adds a pair made of an empty key and an empty value.
      while((line = kvRdr.readLine()) != null) {
        // This split is used only for the key. The value is taken from the rest of the line, so
        // values containing commas stay whole.
        String[] tokens = line.trim().split(",");
        String key = tokens[0];
        key = key.replaceAll("\"", "").trim();
        if (key.startsWith(",")) { key = key.replaceFirst(",", "").trim(); }
        // replaceFirst matches the key as literal text. For the line "alpha","1.5", the key
        // is alpha and this leaves "","1.5". Stripping the quotes gives ,1.5, and dropping the
        // comma gives 1.5.
        String value = line.replaceFirst(Pattern.quote(key), "");
        value = value.replaceAll("\"", "").trim();
        if (value.startsWith(",")) { value = value.replaceFirst(",", "").trim(); } // Drop the separating comma.
        System.out.println("INFO: Adding key=" + key + " value=" + value);
        kvOverrides.add(key);
        kvOverrides.add(value);
      }
    } catch (Exception ex) {
      // Pairs read before the failure are discarded, so main treats the empty result as an
      // error.
      System.out.println("ERROR: Caught exception: " + ex.toString());
      System.out.format("ERROR: Failed to Load kvOverrides from file \"%1$s\"\n", kvOverridesFullFile.getPath());
      kvOverrides.clear();
    }
    finally {
      try {
        if (kvRdr != null) {
          kvRdr.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        System.out.println("WARNING: Successful load, but could not close file handle correctly.");
      }
    }

    return kvOverrides;
  }

  /**
   * Duplicate command syntax as console output.
   */
  public static void printUsage()
  {
    System.out.println("");
    System.out.println("Usage: VelmaCalibratorCmdLine [--options] <startupsFullName> <key1> <val1> ... <key_n> <val_n>");
    System.out.println("Where:");
    System.out.println("Prefix (optional) [--options] arguments are:");

    System.out.println("  --kvOverridesFile <overridesFullName>");
    System.out.println("    Specifies a fully-qualified path and name of a comma-separated-values (.csv) file");
    System.out.println("    containing key-and-value pairs, one pair per row, key in the first column's field.");

    System.out.println("Required arguments are:");
    System.out.println("  <startupsFullName>");
    System.out.println("    The fully-qualified path and name of a valid VELMA simulation configuration (.xml) file.");

    System.out.println("Suffix (optional) arguments are:");
    System.out.println("  <key1> <val1> ... <key_n> <val_n>");
    System.out.println("    A list of alternating key-and-value pairs.");
    System.out.println("    Each <key_n> specifies a unique property key whose initial in value <startupsFullName>");
    System.out.println("    is replaced by <val_n> prior to starting up the VELMA simulator engine.");
  }

  /**
   * Helper drives iteration across all (a) grouped keys x (b) sub keys
   * @param simConfig
   */
  public static void printFullKeySet(ISimulatorConfiguration simConfig)
  {
    for (ISimulatorConfiguration.GroupKey key : ISimulatorConfiguration.GroupKey.values()) {
      String groupKeyText = key.getKeyText();
      for (String subKeyText : simConfig.getSubKeys(groupKeyText)) {
        System.out.println(groupKeyText + " -- > " + subKeyText);
      }
    }
  }
}
