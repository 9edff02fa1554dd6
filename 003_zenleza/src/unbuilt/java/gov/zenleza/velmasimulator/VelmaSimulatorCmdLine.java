package gov.zenleza.velmasimulator;

/**
 * This is a Command-line interface and script-driven variation of the VELMA simulator engine.
 * The starting configuration is either an XML (.xml) file or a Java properties file,
 * which lets the VELMA simulator engine run without a GUI.
 */
public class VelmaSimulatorCmdLine {

  public static void main(String[] args) {
    boolean useXmlConfiguration = false;
    VelmaSimulatorEngine simEngine;
    SimulationConfiguration simConfig = new SimulationConfiguration();
    try {
      String startupFullName = null;
      if (args.length > 0) {
        startupFullName = args[0];
        // This test requires only a case-insensitive "xml" ending with no dot, so it is looser
        // than the ".xml" test in VelmaCalibratorCmdLine.
        useXmlConfiguration = startupFullName.toLowerCase().endsWith("xml");
      }

      // We support two forms of configuration file initiation:
      // XML configuration files and primary .properties / .txt files.
      if (useXmlConfiguration) {
        simConfig.loadConfigurationFromXml(startupFullName);
      } else {
        simConfig.loadConfiguration(startupFullName);
      }

      // Go ahead and start up the simulator engine and run its course.
      simEngine = new VelmaSimulatorEngine();
      simEngine.runSimulation(simConfig);

    } catch (Exception ex) {
      // Errors are printed and the process exits with a non-zero status.
      ex.printStackTrace();
      System.exit(1);
    }
  }
}
