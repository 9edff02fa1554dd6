/*
 * Runs a single VELMA simulation whose outlet is moved to a chosen cell inside the configured
 * watershed. Positional arguments give the configuration XML, an optional relocation CSV and the
 * outlet's linear index; --kv overrides are collected separately. The raw XML is read first to
 * locate the DEM, whose header converts the linear index to a column and row. The configuration is
 * then loaded, overridden and rewritten so the run uses the new outlet, writes under a MULTI_
 * folder named for the original run index, and has a cell writer at the new outlet before the
 * engine runs it. Exit status is 0 on success and 1 on failure.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ArgsUtils;
import gov.zenleza.velmautils.Utils;
import gov.zenleza.velmautils.VelmaVersionInformation;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class VelmaSimulatorAltCmdLine {

  /**
   * Prints usage to standard output; main calls it when fewer than two positional arguments remain
   * after --kv arguments are removed.
   */
  public static void printUsage() {
    System.out.println(VelmaVersionInformation.getCompactName());
    System.out.println("Usage: VelmaSimulatorAltCmdLine configurationXmlFileFullName iOutlet_to_run [--kv=\"key,val\"]");
    System.out.println("   or: VelmaSimulatorAltCmdLine configurationXmlFileFullName relocationFileFullName iOutlet_to_run [--kv=\"key,val\"]");
    System.out.println("Where:");
    System.out.println("");
    System.out.println("Required arguments are:");
    System.out.println("");
    System.out.println("  configurationXmlFileFullName");
    System.out.println("    The fully-qualified path and name of a valid VELMA simulation configuration (.xml) file.");
    System.out.println("    Exactly ONE simulation configuration file fullName must appear in the command line.");
    System.out.println("");
    System.out.println("  iOutlet_to_run");
    System.out.println("    The linear index of the reach outlet cell for this simulation run.");
    System.out.println("    The cell index must lie within watershed delineated in the configurationXmlFileFullName file,");
    System.out.println("    but it does not have to be the same value as the configurationXmlFileFullName file outlet.,");
    
    System.out.println("");
    System.out.println("Optional arguments are:");
    System.out.println("");
    System.out.println("  relocationFileFullName");
    System.out.println("    The fully-qualified path and name of a valid VELMA simulation relocation (.csv) file.");
    System.out.println("    If present, only ONE relocation file fullName may appear in the command line.");
    System.out.println("");
    System.out.println("  --kv=\"key,val\"");
    System.out.println("    key is the full (/group/item/name) text of a VELMA Simulation Configuration parameter.");
    System.out.println("    val is the value to set for that key.");
    System.out.println("  Multiple --kv arguments may occur in the command line.");
    System.out.println("  No two --kv arguments may specify the same key");
    System.out.println("  The --kv pairs are set or added to the Simulation Configuration at simulator initialization.");
    System.out.println("  (The original fullName_simulationConfiguration.xml file is NOT modified)");
		System.out.println("");
	}
  

  public static void main(String[] args) {

    // This is declared outside the try so the failure handler can report it; it stays null if an
    // exception occurs before the positional arguments are read.
    String startupFullName = null;
    try {

      String startupsGroup = ISimulatorConfiguration.GroupKey.STARTUPS.getKeyText();
      String calibrationGroup = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
      String startupsItem = "VelmaStartups.properties";
      String inputsItem = "VelmaInputs.properties";
      String key;

      //-----------------------------------------------------------------------
      // Gather the command line for processing.
      // Separate the --kv override entries, and collect them in a map.

      SimulationConfiguration simConfig = new SimulationConfiguration();

      List<String> positionalArgs = new ArrayList<>();
      Map<String,String> kvOverrides = new HashMap<>();
      // --kv arguments are removed wherever they appear, so positions count only the remaining
      // arguments; for example, "cfg.xml --kv=... 42" gives positions cfg.xml and 42.
      for (String arg : args) {
        if (ArgsUtils.isKvOverride(arg)) {
          Map.Entry<String, String> kv = ArgsUtils.parseKvOverride(arg);
          if (kv == null) {
            throw new IllegalArgumentException("Cannot parse --kv arg \"" + arg + "\"");
          }
          if (kvOverrides.containsKey(kv.getKey())) {
            throw new IllegalArgumentException("Multiple --kv args with same key value specified.");
          }
          kvOverrides.put(kv.getKey(), kv.getValue());
        } else {
          positionalArgs.add(arg);
        }
      }


      //-----------------------------------------------------------------------
      // positionalArgs are the remaining filenames:
      int runOutletI;   // linear index of the reach outlet cell to run
      // Fewer than two positional values cannot supply both the configuration file and the outlet
      // index.
      if ((positionalArgs.size() < 2)) {
        printUsage();
        System.exit(1);
      }

      String relocationFullName = "";

      String runOutletText = null;   // the reach outlet cell's index specified in command line
      // Two positional values mean configuration and outlet; three or more mean configuration,
      // relocation file and outlet, and values after the third are not read.
      if (positionalArgs.size() < 3) {
        startupFullName  = positionalArgs.get(0);
        runOutletText = positionalArgs.get(1);
      } else {
        startupFullName  = positionalArgs.get(0);
        relocationFullName = positionalArgs.get(1);
        runOutletText = positionalArgs.get(2);
      }

      // A non-numeric outlet index throws NumberFormatException, which the handler below reports
      // as a failure with exit status 1.
      runOutletI = Integer.parseInt(runOutletText);

      System.out.print("Calling VelmaSimulatorAltCmdLine with");
      System.out.print(" configurationXmlFile=" +  startupFullName);
      if (!Utils.isNullOrEmpty(relocationFullName)) {
        System.out.print(" relocationFileFullName="  + relocationFullName);
      }
      System.out.println();

      System.out.print("Calling VelmaSimulatorAltCmdLine with");
      System.out.print(" iOutlet_to_run=" +  runOutletI);
      System.out.println();

      //-----------------------------------------------------------------------
      // Read the DEM file name and the input data location directly from the
      // configuration XML, so the outlet cell index can be converted to column/row.

      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      // External entities, XInclude and entity-reference expansion are switched off so that
      // parsing the configuration does not load or expand outside content.
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builderFactory.setXIncludeAware(false);
      builderFactory.setExpandEntityReferences(false);
      DocumentBuilder builder = builderFactory.newDocumentBuilder();
      // The raw XML is read here only to find the DEM and the input location, so --kv overrides do
      // not affect these three values.
      Document document = builder.parse( new FileInputStream( startupFullName ));
      XPathFactory xPathFactory = XPathFactory.newInstance();
      XPath xPath = xPathFactory.newXPath();
      String xpathQuery;

      xpathQuery = SimulationConfiguration.makeXpathText(calibrationGroup,inputsItem,"input_dem");
      // XPath string evaluation yields an empty string when the node is absent, so a missing entry
      // is not detected at this step.
      String demPath = xPath.compile(xpathQuery).evaluate(document);

      xpathQuery = SimulationConfiguration.makeXpathText(startupsGroup,startupsItem,"inputDataLocationRootName");
      String inputRoot = xPath.compile(xpathQuery).evaluate(document);

      xpathQuery = SimulationConfiguration.makeXpathText(startupsGroup,startupsItem,"inputDataLocationDirName");
      String inputDir = xPath.compile(xpathQuery).evaluate(document);

      GlobalState globalState = new GlobalState();  // used only to read DEM header data
      // The input location is the root and directory joined with "/", and it is set before the DEM
      // header is read.
      globalState.initializeInputDataLocation(inputRoot + "/" + inputDir);
      globalState.initializeDemHeaderData(demPath);


      // The run outlet's column and row come from the DEM header held by globalState; they are
      // kept as text because setProperty takes strings.
      String runOutletX = Integer.toString(globalState.getColIndex(runOutletI));
      String runOutletY = Integer.toString(globalState.getRowIndex(runOutletI));

      simConfig.loadConfigurationFromXml(startupFullName);

      //-------------------------------------------------------------------------
      // Apply the --kv parameter overrides one at a time,
      // except the run index override, which is held for later use.

      String riOverride = null;   // for use later
      // The run-index override is held back rather than applied: it names the MULTI_ output folder
      // below, and a run_index of Results_<outlet> is set later.
      for (Map.Entry<String,String> kv : kvOverrides.entrySet()) {
        if (kv.getKey().equals(VelmaParallelCmdLine.INPUT_RUN_INDEX_FULL_KEYTEXT)) {
          riOverride = kv.getValue();  // used later as the original run index
        } else {
          System.out.println(String.format("VelmaAltCmdline iOutlet_to_run=%1$s applying: key=|%2$s| val=|%3$s|",
              runOutletI, kv.getKey(), kv.getValue()));
          simConfig.setProperty(kv.getKey(), kv.getValue());
        }
      }

      //-------------------------------------------------------------------------
      // Register the relocation file, if one was given and exists.

      File relocationFile = new File(relocationFullName);
      // With no relocation argument the path is empty, so this check fails and nothing is
      // registered; a given path that does not exist is also skipped without error.
      if (relocationFile.exists() && relocationFile.isFile())   {
        simConfig.setTransientProperty("relocationManifestCsvFileName", relocationFile.getPath());
      }

      //-------------------------------------------------------------------------
      // Obtain the containing (original) outlet's linear index from the configured outlet values.

      String outletXkeyText = "outx";
      String outletYkeyText = "outy";
      // The configured outlet is read after the overrides, so an outx or outy override changes the
      // containing outlet, and before outx and outy are overwritten below, which would lose the
      // original location.
      key = simConfig.getKeyText(calibrationGroup, inputsItem, outletXkeyText);
      String outletXvalText = simConfig.getProperty(key);
      key = simConfig.getKeyText(calibrationGroup, inputsItem, outletYkeyText);
      String outletYvalText = simConfig.getProperty(key);
      int containingOutletX = Integer.parseInt(outletXvalText);
      int containingOutletY = Integer.parseInt(outletYvalText);
      // Integer.parseInt throws NumberFormatException if outx or outy is missing or not numeric.
      int containingOutletI = globalState.getCellIndex(containingOutletX,containingOutletY);

      // The original outlet's linear index is passed to the run as a transient property named
      // containingOutlet.
      simConfig.setTransientProperty("containingOutlet",Integer.toString(containingOutletI));

      globalState = null;  // eligible for garbage collection


      // point the configured outlet at the run outlet cell
      key = simConfig.getKeyText(calibrationGroup, inputsItem, outletXkeyText);
      simConfig.setProperty(key, runOutletX);
      key = simConfig.getKeyText(calibrationGroup, inputsItem, outletYkeyText);
      simConfig.setProperty(key, runOutletY);

      // change the output file directory name:
      // append the MULTI_<original_RunIndex> folder
      String originalOutputRoot = simConfig.getProperty(
          simConfig.getKeyText(calibrationGroup, inputsItem, "initializeOutputDataLocationRoot")
      );
      // Example: output root /out, run index R7 and outlet 1234 give output root /out/MULTI_R7,
      // with the platform separator, and run index Results_1234; runs for different outlets of one
      // configuration therefore share a folder but not a run index.
      String originalRunIndex = (riOverride == null) ?
          simConfig.getProperty(VelmaParallelCmdLine.INPUT_RUN_INDEX_FULL_KEYTEXT) : riOverride;
      String parallelOutputRoot = originalOutputRoot + File.separator + "MULTI_" + originalRunIndex;
      String parallelRunIndex = "Results_" + runOutletI;

      simConfig.setProperty(
          simConfig.getKeyText(calibrationGroup, inputsItem, "initializeOutputDataLocationRoot"),
          parallelOutputRoot
      );
      simConfig.setProperty(
          simConfig.getKeyText(calibrationGroup, inputsItem, "run_index"),
          parallelRunIndex
      );

      // Cover and soil reporting are forced on and calibration collection is forced off for every
      // outlet run, after the overrides, so --kv values for these keys have no effect.
      simConfig.setProperty(
          simConfig.getKeyText(calibrationGroup, inputsItem, "reportAllCoverResults"),
          "true"
      );

      simConfig.setProperty(
          simConfig.getKeyText(calibrationGroup, inputsItem, "reportAllSoilResults"),
          "true"
      );

      simConfig.setProperty(
          simConfig.getKeyText(startupsGroup, startupsItem, "collectCalibrationData"),
          "false"
      );


      // Scan the Cell Data Writers for any at the run outlet and delete them
      List<String> outletWriters = CellDataWriterManager.getWritersAtLocation(simConfig, runOutletX, runOutletY);
      for (String cellWriterItem : outletWriters) {
        simConfig.removeGroupData(ISimulatorConfiguration.GroupKey.CELL_WRITER, cellWriterItem);
        System.out.println("VelmaSimulatorAltCmdLine preemptively removed outlet-located cell data writer name=" + cellWriterItem);
      }


      // Relocate the outlet cell data writer to the run outlet, adding it if missing
      String cellWriterGroup = ISimulatorConfiguration.GroupKey.CELL_WRITER.getKeyText();

      String cellWriterItem = "dlnWriter";
      Properties cellWriterProperties = simConfig.getProperties(simConfig.getKeyText(cellWriterGroup,cellWriterItem));

      String addedText = "relocated-to-outlet the";
      // A null property set means the configuration has no dlnWriter item, so an empty one is
      // added before its cellX and cellY are set; addedText records which case occurred for the
      // message.
      if (cellWriterProperties == null) {   // no outlet cell data writer!
        simConfig.addGroupData(ISimulatorConfiguration.GroupKey.CELL_WRITER,cellWriterItem);
        addedText = "added a new outlet-located";
      }

      key = simConfig.getKeyText(cellWriterGroup,cellWriterItem, "cellX");
      simConfig.setProperty(key, runOutletX);
      key = simConfig.getKeyText(cellWriterGroup,cellWriterItem, "cellY");
      simConfig.setProperty(key, runOutletY);


      System.out.println(String.format("VelmaSimulatorAltCmdLine preemptively %1$s cell data writer name=%2$s", addedText, cellWriterItem));


      // runSimulation receives the configuration with all of the changes above applied.
      VelmaSimulatorEngine simEngine = new VelmaSimulatorEngine();
      simEngine.runSimulation(simConfig);

    } catch (Exception ex) {
      // Failures print the stack trace, then the exception and the configuration path to standard
      // error, and exit with status 1.
      ex.printStackTrace();
      System.err.print("FAIL! caught exception=\"" + ex.toString() + "\"");
      if (!Utils.isNullOrEmpty(ex.getMessage())) {
        System.err.println(" message=\"" + ex.getMessage() + "\"");
      }
      System.err.print("FAIL! VELMA simulation halted, configuration=");
      System.err.println(startupFullName == null ? "null" : "\"" + startupFullName + "\"");
      System.exit(1);
    }
    System.exit(0);
  }
}
