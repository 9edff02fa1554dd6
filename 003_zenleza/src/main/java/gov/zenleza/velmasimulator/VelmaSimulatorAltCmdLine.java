package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.Properties;

/**
 * Runs a simulation for a single outlet -- outlet selection, delineation file and output path numbering
 * are applied to the configuration loaded from the supplied XML file before the simulator engine is started.
 */
public class VelmaSimulatorAltCmdLine {

  public static void main(String[] args) {
    VelmaSimulatorEngine simEngine;
    SimulationConfiguration simConfig = new SimulationConfiguration();
    String delineationFile;
    String originalOutputRoot;
    String originalRunIndex;
    String parallelOutputRoot;
    String parallelRunIndex;
    try {
      if (args.length < 3) {
        System.out.println("Usage: VelmaSimulatorAltCmdLine configurationXmlFile workspaceDir outlet");
        return;
      }

      System.out.println("Calling VelmaSimulatorAltCmdLine with " + args[0] + " and " + args[1] + " and " + args[2]);

      String startupFullName = args[0];
      // The second argument becomes delineationManfestLocationName below.
      delineationFile = args[1];
      int outlet = Integer.parseInt(args[2]);

      simConfig.loadConfigurationFromXml(startupFullName);

      // Adjust delineationManfestLocationName, outx, outy, initializeOutputDataLocationRoot and run_index with appropriate values.
      // Because we are updating an XML configuration, these settings require explicit sub-group and property keys to find them.
      java.util.Properties guiProps = simConfig.getProperties(simConfig.getKeyText(ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText(), "VelmaInputs.properties"));
      // A missing or non-numeric ncol makes parseInt throw, which is handled by the catch below.
      int ncol = Integer.parseInt(guiProps.getProperty("ncol"));
      // The outlet is a row-major cell index. With ncol = 100, outlet 523 gives x = 23 and y = 5.
      int x = outlet % ncol;
      int y = outlet / ncol;
      String outletX = Integer.toString(x);
      String outletY = Integer.toString(y);
      guiProps.setProperty("outx", outletX);
      guiProps.setProperty("outy", outletY);
      // Refactor "initializeOutputDataLocationRoot" and "run_index" keys to append output to a single path and file naming scheme.
      originalOutputRoot = guiProps.getProperty("initializeOutputDataLocationRoot");
      originalRunIndex = guiProps.getProperty("run_index");
      // With root "/out" and run_index "Run1", every outlet writes under "/out/MULTI_Run1", and
      // each gets its own run index such as "Results_523".
      parallelOutputRoot = originalOutputRoot + File.separator + "MULTI_" + originalRunIndex;
      parallelRunIndex = "Results_" + outlet;
      guiProps.setProperty("initializeOutputDataLocationRoot", parallelOutputRoot);
      guiProps.setProperty("run_index", parallelRunIndex);
      guiProps.setProperty("delineationManfestLocationName", delineationFile);

      // This adjusts the primary outlet processing:
      ISimulatorConfiguration.GroupKey groupKey = ISimulatorConfiguration.GroupKey.CELL_WRITER;
      String groupKeyText = groupKey.getKeyText();
      String subKeyText = "OutletWriter";
      Properties outletWriterProps = simConfig.getProperties( simConfig.getKeyText(groupKeyText, subKeyText) );
      if (outletWriterProps == null) {
        // The OutletWriter group must exist before its cellX, cellY and day properties can be set.
        simConfig.addGroupData(groupKey, subKeyText);
      }
      simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "cellX"), outletX);
      simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "cellY"), outletY);
      // Activate the outlet writer across all days of the year.
      simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveJdays"), "1-366");

      // Go ahead and start up the simulator engine and run its course.
      simEngine = new VelmaSimulatorEngine();
      simEngine.runSimulation(simConfig);
    } catch (Exception ex) {
      ex.printStackTrace();
      // Rethrowing lets the exception leave main instead of being swallowed.
      throw new RuntimeException(ex);
    }
  }
}
