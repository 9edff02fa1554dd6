/*
 * Runs a gridded watershed simulation. It fills its Startup-annotated fields from the startups
 * properties, then builds the global state and a chain of process models: water balance, Psm4dLsr,
 * optional mercury, sorted contaminants, one optional sediment model and one optional surface
 * evaporation model. It then advances the shared clock one day at a time, first over contributor
 * cells and then over every delineated cell. initForSetup must run before initForRun, and
 * runSimulationYear runs both when it is given a configuration; later years are stepped with a
 * null configuration. At year end and at run end it writes daily results and closes files, and
 * observers are notified after each stepped day. runLinter reuses the same setup path with all
 * output suppressed and collects the warning and severe log records it produces.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AnnualResultsBuilder;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.ILayeredDataFlt;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.MethodResult;
import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.Startup;
import gov.zenleza.velmautils.UnusedProperty;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Extends Observable so that any observer added through addObserver is notified once per simulated
 * day, at the end of stepDayByCells.
 */
public class VelmaSimulatorEngine extends Observable {
    /**
     * Referenced here only in the description text of inputDataLocationRootName, as the default
     * data subdirectory.
     */
    public static final String DATA_RELATIVE_SUBPATH = "../data/";

    // *.properties file base names for "standard" simulation group initialization.
    public static final String STARTUPS_FILENAME = "VelmaStartups";

    // Standard simulator engine results file base names.
    public static final String CONFIG_REPORT_FILENAME = "ConfigurationReport";
    /**
     * Base name shared by the .xml and .csv copies of the full simulation configuration that
     * initForRun writes.
     */
    public static final String FULL_CONFIG_FILENAME = "SimulationConfiguration";
    /**
     * The DEM, cover and soil state CSV files are written in initForRun and read back by
     * combineResultsFiles when the run ends, so these names must stay in step in both places.
     */
    public static final String DEM_STATE_FILENAME = "DemState";
    public static final String COVER_STATE_FILENAME = "CoverState";
    public static final String SOIL_STATE_FILENAME = "SoilState";
    /**
     * createAnnualDataFile builds this file from DailyResults.csv, and combineResultsFiles then
     * appends it last to the combined file, so the annual file must be created first.
     */
    public static final String ANNUAL_REPORT_FILENAME = "AnnualResults";

    /**
     * Joined with STARTUPS_FILENAME to form the startups sub-key "VelmaStartups.properties" that
     * initializeStartups looks up.
     */
    public static final String PROP_FILE_EXTENSION = ".properties";
    public static final String TEXT_FILE_EXTENSION = ".txt";
    public static final String CSV_FILE_EXTENSION = ".csv";
    public static final String XML_FILE_EXTENSION = ".xml";

    /**
     * Written by writePerDayContaminantResults at each year end, but only when at least one
     * contaminant model is configured.
     */
    public static final String DAILY_CONTAMINANTS_RESULTS_FILENAME = "DailyContaminantResults";
    // Chemical simulation transport option values.
    public static enum TransportType {
        /**
         * LV_SEQUENTIAL drives the separate ILateralTransport and IVerticalTransport hooks, and
         * LV_COMBINED drives the single set of ICellTransport hooks.
         */
        LV_SEQUENTIAL, LV_COMBINED
    }
    /**
     * Because this field is final and set to LV_COMBINED, every transport branch in stepDayByCells
     * takes the ICellTransport path. initForRun also logs this value.
     */
    private final TransportType transportSelection = TransportType.LV_COMBINED;
    /**
     * Stays null until the first year-end call to writePerDayContaminantResults opens the file and
     * writes its header. closeAllOutputFiles closes it and resets it to null.
     */
    private PrintWriter opsPerDayData;  // daily contaminant results file, kept open across simulation years
    /**
     * Filled only while the header row is built, so entry N names the Nth value column in every
     * data row that follows.
     */
    private List<String> columnHeaders = new ArrayList<String>();  // daily contaminant results column headers, in column order
    /**
     * Static, so every engine instance shares one logger. Each constructor call and each runLinter
     * call replaces its handlers for all instances.
     */
    public static Logger anonLogger = Logger.getAnonymousLogger();

    @Deprecated
    protected String startupsFullName;  // *.properties file name, set by ctor
    protected String configurationReportFullName;

    /**
     * Created in the constructor and passed to nearly every model call. It holds the clock, grid
     * dimensions, input and output locations, and the per-day and per-year results.
     */
    protected GlobalState gS;

    /**
     * Created in initForRun only when useIsotopeCode is true; it stays null otherwise.
     */
    private PsmIsotopes isotopes;

    /**
     * initializeStartups passes the Startup and InitializationDefault annotation types, along with
     * the startups properties, to Utils.initializeObjectProperties, which fills annotated members
     * like this one. reportConfiguration prints the result.
     */
    @Description({
        "Fully-qualified path to the directory containing input data directories.", 
        "When left unspecified or commented-out, defaults to the \"" + DATA_RELATIVE_SUBPATH + "\" subdirectory",
        "of SiVelma's installation directory.",
    ""})
    @InitializationDefault("")
    @Startup private String inputDataLocationRootName = "";

    /**
     * Printed together with inputDataLocationRootName in the startups section of the configuration
     * report.
     */
    @Description({
        "The name of a subdirectory of the inputDataLocationRootName directory",
        "that contains the set of input data for a specific simulation run.",
        "When left unspecified or commented-out, defaults to \"\".",
         "(I.e. SiVelma will look for input data in the inputDataLocationRootName directory itself)",
    ""})
    @InitializationDefault("")
    @Startup private String inputDataLocationDirName = "";

    /**
     * Passed by initForRun as the first argument of initializeDisturbanceModels. That method loads
     * models from the global state's input data location.
     */
    @Deprecated
    @UnusedProperty
    @Description({
        "The name of an optional subdirectory of the inputDataLocationDirName directory",
        "that is assumed to be the default location for Disturbance Model input data files.",
        "When left unspecified or commented-out, defaults to signal \"no subdirectory\".",
         "(I.e. the inputDataLocationDirName directory itself is assumed to be the default location.)",
        "NOTE:",
        "This property is ONLY used when loading from *.properties files under the legacy SiVELMA application.",
        "When loading (legacy configuration data) from *.properties files under SiVELMA this subdirectory MUST exist,",
        "and any/all disturbance model .properities files MUST be located there.",
        "However, apart from running under SiVELMA, this property is IGNORED.",
    ""})
    @InitializationDefault("")
    @Startup private String disturbanceModelsDirName = "";

    @Deprecated
    @UnusedProperty
    @Description({
        "The name of an optional subdirectory of the inputDataLocationDirName directory",
        "that contains cell data output file writer *.properties files.",
        "When left unspecified or commented-out, defaults to signal \"no data\".",
        "(I.e. no Disturbance modelers are specified for the simulation.)",
        "NOTE:",
        "This property is ONLY used when loading from *.properties files under the legacy SiVELMA application.",
        "When cell data writers are specified directly in a simulator configuration .xml file",
        "(i.e. any use apart from SiVELMA) this property is IGNORED.",
    ""})
    @InitializationDefault("")
    @Startup private String cellFileWritersDirName = "";
    
    @Deprecated
    @UnusedProperty
    @Description({
        "The name of an optional subdirectory of the inputDataLocationDirName directory",
        "that contains spatial data output file writers.",
        "When left unspecified or commented-out, defaults to signal \"no data\".",
        "(I.e. no spatial data output file writers are specified for the simulation.)",
        "NOTE:",
        "This property is ONLY used when loading from *.properties files under the legacy SiVELMA application.",
        "When cell data writers are specified directly in a simulator configuration .xml file",
        "(i.e. any use apart from SiVELMA) this property is IGNORED.",
    ""})
    @InitializationDefault("")
    @Startup private String spatialFileWritersDirName = "";

    @Deprecated
    @UnusedProperty
    @InitializationDefault("false")
    @Startup boolean useExperimentalHydrologyCode;
    @Deprecated
    @UnusedProperty
    @InitializationDefault("false")
    @Startup boolean useExperimentalPsmCode;

    /**
     * Its negation is passed to waterT.updateWaterTemperatureAtCell for each delineated cell, so
     * the default false value makes that call receive true.
     */
    @Description({
        "When set = true, soil layer water temperature values are computed by code that attempts",
        "to account for blending of different temperatures from waterflow of adjacent cells.",
        "When set = false (the default) soil layer water temperature values are always set equal",
        "to the computed temperature of the soil layer itself."
    })
    @InitializationDefault("false")
    @Startup public boolean useExperimentalWaterTemperatureCode = false;

    /**
     * Controls three things: whether PsmIsotopes is created in initForRun, whether it is
     * registered as a spatial data provider, and whether computeIsotopeDelValues runs for each
     * delineated cell.
     */
    @Description({
        "When set = true, the simulator includes isotope data pools and simulates isotope movement(*).",
        "When set = false (the default) the simulator does not include isotope data pools and skips isotope simulation."
    })
    @InitializationDefault("false")
    @Startup public boolean useIsotopeCode = false;

    /**
     * initForSetup ORs lintMode into this flag and sets the logger to Level.OFF when it is true
     * outside lint mode. The flag also gates writer loading, every results file write, and the
     * final combine and annual steps.
     */
    @Description ({
        "When this property is set = true, the specified output directory is ignored.",
        "NO results or log files are written, and any specified spatial or cell data writers are skipped.",
        "Leave this value alone (it will default to false) unless you really need to suppress all output.",
        "This property is intended for use by automated calibration and sensitivity analysis batch-launchers.",
    ""})
    @InitializationDefault("false")
    @Startup boolean suppressAllOutputFiles;
    
    /**
     * Handed unchanged to gS.setCollectCalibrationData during initForSetup, right after the output
     * suppression flag.
     */
    @Description ({
        "When this property is set true, additional daily results are collected (e.g. daily denitrification water scalar values per layer).",
        "When it is set false, the same additional daily results are NOT collected, which saves run-time memory and reduces running time.",
        "This property exists because some daily results are primarily useful during Calibration runs, and for verifying simulation behavior.",
        "In theory, once a small watershed in a given DEM is calibrated, a larger watershed in the same DEM can be run with the same calibration.",
        "Setting this property = false at that point should make more run-time memory available for the larger watershed area.",
        "This property is set true by default."
    })
    @InitializationDefault("true")
    @Startup boolean collectCalibrationData;

    /**
     * A startup property applied through a setter rather than a field. Null or empty text leaves
     * endStateSpatialDataFullDir null. Any other text becomes a File, which initForRun later
     * resolves against the output location and creates if needed.
     */
    @Description ({
        "(OPTIONAL) Set the value of this property to a valid directory location to make the simulator save every spatial data pool's final state",
        "to individual spatial data output (.asc) files at the end of the simulation run. The spatial data files are written to the specified location.",
        "The location name's value may be a fully-qualified path + directory name, a partial-path + directory name, or simply a directory name.",
        "When not fully-qualified, the name is assumed relative to the results directory location specified for the simulation run.",
        "A directory location that does not already exist in the filesystem will be created before any spatial data is written to it.",
        "Leaving this property unspecified (its default) is a valid configuration choice.",
        "Be aware that specifying this option will create a significant number of spatial data output files; be certain you have sufficient disk space.",
    ""})
    @InitializationDefault("")
    @Startup void setEndStateSpatialDataLocationName(String propertyText) {
        // Cleared first, so a repeated call with empty text also removes any location set earlier.
        endStateSpatialDataFullDir = null;
        try {
            if (!Utils.isNullOrEmpty(propertyText)) endStateSpatialDataFullDir = new File(propertyText);
        }
        catch (Exception ex) {
            // On failure the field is left null before the exception propagates, so no half-set
            // location remains.
            endStateSpatialDataFullDir = null;
            throw new RuntimeException("setEndStateSpatialDataLocationName FAILED: propertyText=\"" + propertyText + "\"");
        }
   }
    /**
     * null disables the end-state writers. initForRun makes a relative value absolute, and sets it
     * back to null if the directory cannot be prepared.
     */
    protected File endStateSpatialDataFullDir = null;  // null = do not store end state spatial data grids

    /**
     * Follows the same pattern as the end-state setter. Here a relative path is later resolved
     * against the input data location, in initializeStartStateSpatialDataReaders.
     */
    @Description ({
        "(OPTIONAL) Set the value of this property to a valid directory location containing spatial data map files",
        "At simulation start up, any files recognized as containing appropriate spatial data pool values are used as initialization input for those pools.",
        "Partially-specified paths and simple directory names are assumed to be relative to (i.e. reside underneath)", 
        "the inputDataLocationRootName/inputDataLocationDirName properties specified for the simulation run.",
        "Leaving this property unspecified (its default) is a valid configuration choice.",
    ""})
    @InitializationDefault("")
    @Startup void setStartStateSpatialDataLocationName(String propertyText) {
        startStateSpatialDataFullDir = null;
        try {
            if (!Utils.isNullOrEmpty(propertyText)) startStateSpatialDataFullDir = new File(propertyText);
        }
        catch (Exception ex) {
            startStateSpatialDataFullDir = null;
            throw new RuntimeException("setStartStateSpatialDataLocationName FAILED: propertyText=\"" + propertyText + "\"");
        }
   }
   /**
    * A non-null value turns on two things: the start-state reader disturbances, and the duplicate
    * set-by check in initializeDisturbanceModels.
    */
   protected File startStateSpatialDataFullDir = null;  // null = do not initialize spatial data grids

     /**
      * Enum valueOf needs the exact, case-sensitive constant name. "HALAMA" is accepted, but
      * "halama" throws IllegalArgumentException and null throws NullPointerException; both are
      * rethrown as RuntimeException with the offending text.
      */
     @Description ({
        "The name of the surface and soil layer temperature model to use for this simulation.",
        "Valid values are: ORIGINAL, SWAT_DERIVED, and HALAMA",
        "ORIGINAL = VELMA's current surface and soil layer temperature model.",
        "SWAT_DERIVED = A model derived from SWAT's soil temperature model; takes irradiance into account.",
        "HALAMA = A model developed by Jordan Reed; designed to work with spatially explicit irradiance.",
        "LEGACY = the original VELMA model; deprecate, but available for regression and comparison test runs.",
     })
    @InitializationDefault("ORIGINAL")
    @Startup void setSoilTemperatureModel(String propertyText) {
        try {
            astSelectedModel = AirSoilTemperatureManager.ModelOption.valueOf(propertyText);
        }
        catch (Exception ex) {
            String failMsg = String.format ("Cannot set Soil Temperature Model as: \"%1$s\" Original exception was: %2$s", propertyText, ex.toString());
            throw new RuntimeException(failMsg, ex);
        }
    }
    /**
     * Read only when astMgr is created in initForSetup. That creation happens only while astMgr is
     * null, so changing this value after setup has no effect.
     */
    protected AirSoilTemperatureManager.ModelOption astSelectedModel = AirSoilTemperatureManager.ModelOption.ORIGINAL;

      /**
       * Same valueOf rule as the soil model: only an exact constant name such as "USFS_DERIVED" is
       * accepted.
       */
      @Description ({
        "The name of the surface water temperature model to use for this simulation.",
        "Valid values are: BASELINE_LINEAR and USFS_DERIVED",
        "BASELINE_LINEAR = Simple linear regression model, [Stefan and Preudhomme, 1993]",
        "USFS_DERIVED = Non-linear model with adjacent cell temperature blending, [Adam and Sullivan, 1989]"
     })
    @InitializationDefault("BASELINE_LINEAR")
    @Startup void setStreamTemperatureModel(String propertyText) {
        try {
            streamtSelectedModel = StreamTemperatureModelManager.ModelOption.valueOf(propertyText);
        }
        catch (Exception ex) {
            String failMsg = String.format ("Cannot set Stream Temperature Model as: \"%1$s\" Original exception was: %2$s", propertyText, ex.toString());
            throw new RuntimeException(failMsg, ex);
        }
    }
    /**
     * Used once, when streamTemperatureMgr is created in initForSetup while it is still null.
     */
    protected StreamTemperatureModelManager.ModelOption streamtSelectedModel = StreamTemperatureModelManager.ModelOption.BASELINE_LINEAR;

    @Description("Use this text field to jot down any notes you need to make about this particular simulation configuration.")
    @InitializationDefault("")
    @Startup String notesText = "";

    /**
     * disturbanceMgr and cellWriterMgr are created in the constructor. sdWriterMgr stays null
     * until initForRun, because it needs the grid column, row and layer counts from the
     * initialized global state.
     */
    DisturbanceModelManager disturbanceMgr;
    SpatialDataWriterManager sdWriterMgr;
    CellDataWriterManager cellWriterMgr;

    /**
     * used to iterate processes lists for events
     **/
    List<ISurfaceProcess> ispList;
    /**
     * All five lists hold the same model objects, in this order: psm4dlsr, then mercury if
     * enabled, then contaminants sorted by sequence id. The sediment model appears only in
     * ispList. List order is the call order of every daily hook.
     */
    List<IChemicalProcess> icpList;
    List<IVerticalTransport> ivtList;
    List<ILateralTransport> iltList;
    List<ICellTransport> ictList;

    /**
     * Created only when null during initForSetup. Psm4dLsr is the first entry of every process
     * list and also performs denitrification after water transport.
     */
    WaterBalance wb;
    Psm4dLsr psm4dlsr;

    // list of all contaminants in simulation
    List<IContaminantModel> contaminants;
    /**
     * At most one of each: the first sub-key listed in its configuration group. Neither is placed
     * in the chemical or transport lists.
     */
    ISedimentModel sediment;
    ISurfaceEvaporationModel surfaceEv;

    /**
     * astMgr and streamTemperatureMgr use the models selected by the startup setters. waterT
     * updates water temperature once per delineated cell.
     */
    AirSoilTemperatureManager astMgr;
    StreamTemperatureModelManager streamTemperatureMgr;
    WaterTemperature waterT;

    // Mercury model
    boolean useMercuryCode = false;
    /**
     * Non-null only when initForSetup finds properties for the MERCURY_MODEL group with the
     * sub-key "Mercury".
     */
    Mercury mercury;

    // The following collection remembers all the spatial data providers available
    // for use during simulation runtime, e.g. spatial writers and disturbances
    // use this to look up the spatial data pools they need by name.
    List<ISpatialDataProvider> availableSpatialDataProviders = new ArrayList<ISpatialDataProvider>();

    /**
     * drainpipedRunoffCorrection is zeroed at the start of each day, and
     * totalWaterRemovedByChannelInletCell at the start of each delineated cell. Both are public,
     * so the models called in between can accumulate into them.
     */
    public double drainpipedRunoffCorrection;
    public double totalWaterRemovedByChannelInletCell;

    /**
     * Delegates with null, which leaves the deprecated startupsFullName as "".
     */
    public VelmaSimulatorEngine() {
        this(null);
    }

    /**
     * Builds empty process lists and managers. The temperature managers and the spatial writer
     * manager stay null until initForSetup and initForRun fill them.
     */
    public VelmaSimulatorEngine(String startupFullName) {
        gS = new GlobalState();
        disturbanceMgr = new DisturbanceModelManager();
        cellWriterMgr = new CellDataWriterManager();
        sdWriterMgr = null;
        astMgr = null;
        streamTemperatureMgr = null;
        ispList = new ArrayList<ISurfaceProcess>();
        icpList = new ArrayList<IChemicalProcess>();
        ivtList = new ArrayList<IVerticalTransport>();
        iltList = new ArrayList<ILateralTransport>();
        ictList = new ArrayList<ICellTransport>();
        contaminants = new ArrayList<IContaminantModel>();

        // Check that startupFullName has a value: if not set it to "".
        startupsFullName = (null == startupFullName) ? "" : startupFullName;
        // Because anonLogger is static, constructing a second engine replaces the console handler
        // installed by the first.
        initializeAnonLoggerForSimulation();
    }
    /**
     * Restores the normal run-time logging: any existing handlers are removed and a single
     * filtered console handler is attached. runLinter also calls this in its finally block to undo
     * the lint setup.
     */
    private void initializeAnonLoggerForSimulation() {
        // The anonLogger controls all "global" messaging during a simulation run.
        // It should be safe to set the level up front before anything else happens.
        anonLogger.setLevel(Level.ALL);

        // Turn off parent handler messages or
        // we may get the default logging output on the console in addition to what VELMA produces.
        for (Handler handler : anonLogger.getHandlers()) {
            // getHandlers returns an array, so removing handlers while looping over it does not
            // disturb the iteration.
            anonLogger.removeHandler(handler);
        }
        // Without this, records would also reach the root logger's default console output,
        // printing messages twice.
        anonLogger.setUseParentHandlers(false);

        // Attach custom handler(s)
        CustomConsoleLogHandler hOut = new CustomConsoleLogHandler(new TerseLogFormatter());
        // The handler accepts every level; CustomConsoleFilter alone decides which records are
        // printed.
        hOut.setLevel(Level.ALL);
        hOut.setFilter(new CustomConsoleFilter());
        anonLogger.addHandler(hOut);

        return;
    }
    /**
     * Initializes the global logger for runLinter operations.
     * 
     * WARNING: Do NOT call this method for any other reason !
     * {@code initializeAnonLoggerForSimulation()} must be called when the  
     * runLinter operation completes and normal simulation operations resume.
     * See {@code runLinter()} method for correct (internal) usage: correct
     * initialization, operation, and cleanup is handled internally, and
     * callers are NOT required to do anything additional.
     */
    private void initializeAnonLoggerForLinting(Level logLevel, Handler lintHandler) {
        // Clears the simulation console handler so that, while linting, records reach only the
        // lint handler.
        for (Handler hAny : anonLogger.getHandlers()) {
            anonLogger.removeHandler(hAny);
        }
        anonLogger.setUseParentHandlers(false);
        // runLinter passes Level.ALL, so the lint handler sees every record and does its own
        // WARNING and SEVERE selection.
        anonLogger.setLevel(logLevel);
        anonLogger.addHandler(lintHandler);

        return;
    }
    public GlobalState getGlobalState() {
        return this.gS;
    }

    public PsmIsotopes getIsotopes() {
        return this.isotopes;
    }

    public Mercury getMercury() {
        return this.mercury;
    }

    /**
     * Returns the engine's own list rather than a copy, so callers see it already sorted by
     * sequence id after setup.
     */
    public List<IContaminantModel> getContaminants() {
        return this.contaminants;
    }

    public ISedimentModel getSedimentModel() {
        return sediment;
    }

    public ISurfaceEvaporationModel getSurfaceEvaporationModel() {
        return surfaceEv;
    }

    public Logger getLogger() {
        return anonLogger;
    }

    /**
     * Counts the disturbance models currently held by disturbanceMgr; this is zero before
     * initForRun loads them.
     */
    public int getDistrubanceModelCount() {
        return disturbanceMgr.size();
    }

    public List<String> getDisturbanceModelsTextList() {
        return disturbanceMgr.getCurrentModelsShortTextList();
    }

    /**
     * Returns 0 before initForRun creates sdWriterMgr, instead of failing on the null manager.
     */
    public int getSpatialWritersCount() {
        return (sdWriterMgr == null) ? 0 : sdWriterMgr.size();
    }

    public int getCellWritersCount() {
        return cellWriterMgr.size();
    }

    /**
     * Setup then run initialization. Each call appends to the process lists and the provider list
     * without clearing them, so one call per engine keeps each model registered once.
     */
    public void initForSimulation(ISimulatorConfiguration simConfig) throws Exception {
        initForSetup(simConfig);
        initForRun(simConfig);
    }

    /**
     * Establishes the model set, in a fixed order: startups first, then global state calibration
     * and inputs, then temperature and water models, mercury, contaminants, sediment and surface
     * evaporation. Any failure throws, and the simulation cannot proceed.
     */
    public void initForSetup(ISimulatorConfiguration simConfig) throws Exception {
        anonLogger.config("Starting model setup ...");

        // Handle Startups configuration here.
        boolean okStartups = initializeStartups(simConfig);
        // Startup failure is fatal, because every later step reads fields that initializeStartups
        // fills.
        if (!okStartups) {
            // Starting up the model requires initializing the Startups parameters.
            // If they are not available - barf.
            String exMsg = "FAIL: Cannot initialize Startup parameters.";
            anonLogger.severe(exMsg);
            throw new RuntimeException(exMsg);
        }
        // Uses the startups value as read, but lint mode always keeps every level. With
        // Level.OFF every later message is dropped, severe ones included.
        anonLogger.setLevel((this.suppressAllOutputFiles && !lintMode) ? Level.OFF : Level.ALL);

        // Global state initialization requires processing configuration,
        // but must be performed after startups, hence the following code order.
        // Global state MUST be initialized before any other object update results data,
        // and must happen before ANY of the objects that reference Startups parameters
        // are initialized.
        this.suppressAllOutputFiles = this.suppressAllOutputFiles || lintMode;  // must normalize for suppressAllOutputFiles & lintMode
        // Receives the normalized flag, so in lint mode the global state also writes nothing.
        gS.setAllOutputFileSuppression(this.suppressAllOutputFiles);
        gS.setCollectCalibrationData(this.collectCalibrationData);
        // The input data location must be set before calibration and inputs are read, since both
        // load from it.
        gS.initializeInputDataLocation(simConfig);
        // A false result, rather than an exception, signals calibration failure; it is turned into
        // a thrown exception here.
        boolean okCalibration = gS.initializeCalibration(simConfig);
        if (!okCalibration) {
            // The global state object acts as the focal point for nearly all VELMA input and output.
            // If it's initialization fails - barf.
            String exMsg = "FAIL! Cannot initialize Global State Object.";
            anonLogger.severe(exMsg);
            throw new RuntimeException(exMsg);
        }
        // Loads the remaining input data, after calibration succeeds and before any model that
        // depends on it is created.
        gS.initializeInputs(simConfig);

        // Managers and core models are created only when absent, so an engine that already holds
        // them keeps the existing instances.
        if (astMgr == null) {
            astMgr = new AirSoilTemperatureManager(astSelectedModel);
        }
        if (streamTemperatureMgr == null) {
            streamTemperatureMgr = new StreamTemperatureModelManager(streamtSelectedModel);
        }
        if (waterT == null) {
            waterT = new WaterTemperature();
        }
        if (wb == null) {
            wb = new WaterBalance();
        }
        if (psm4dlsr == null) {
            psm4dlsr = new Psm4dLsr();
        }
        // Adding psm4dlsr to all five lists before mercury and the contaminants makes it run first
        // in every daily hook.
        ispList.add(psm4dlsr);
        icpList.add(psm4dlsr);
        ivtList.add(psm4dlsr);
        iltList.add(psm4dlsr);
        ictList.add(psm4dlsr);

        String mercuryGroupKeyText = ISimulatorConfiguration.GroupKey.MERCURY_MODEL.getKeyText();
        String mercurySubKeyText = Mercury.class.getSimpleName();
        // Mercury is enabled only by the presence of a properties set under the MERCURY_MODEL
        // group key with sub-key "Mercury"; the contents of those properties are not checked here.
        useMercuryCode = simConfig.getProperties(simConfig.getKeyText(mercuryGroupKeyText, mercurySubKeyText)) != null;
        if (useMercuryCode) {
            mercury = new Mercury();
            // Mercury is added to the process lists only after its initialize returns true. A
            // false result throws before any list is touched.
            boolean okInit = mercury.initialize(simConfig);
            if (!okInit) {
                String exMsg = "FAIL! Cannot initialize Mercury Model.";
                anonLogger.severe(exMsg);
                throw new RuntimeException(exMsg);
            }
            ispList.add(mercury);
            icpList.add(mercury);
            ivtList.add(mercury);
            iltList.add(mercury);
            ictList.add(mercury);
        }

        // initialize any contaminants
        List<String> contaminantSubKeyTexts = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.CONTAMINANT.getKeyText());
        // Each contaminant sub-key names a modelClass property. The class is resolved by
        // SimulationConfiguration.getModelClass and instantiated reflectively, and any reflection
        // failure propagates out of initForSetup.
        for (String subKeyText : contaminantSubKeyTexts) {
            // Get the specified contaminant's modelClass
            String modelFullKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.CONTAMINANT.getKeyText(), subKeyText, "modelClass");
            String modelName = simConfig.getProperty(modelFullKeyText);

            // Make an instance of the specified contaminant
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<IContaminantModel> contaminantClass = (Class<IContaminantModel>) SimulationConfiguration.getModelClass(modelName);
            // getConstructor finds only a public no-argument constructor; a class without one
            // throws NoSuchMethodException.
            Constructor<IContaminantModel> contaminantCtor = contaminantClass.getConstructor();
            IContaminantModel contaminant = contaminantCtor.newInstance();

            // initialize the contaminant instance from its configuration data
            boolean okInit = contaminant.initialize(subKeyText, simConfig);
            // A failed contaminant initialize stops setup, and the message names the sub-key.
            // Contaminants that were already initialized stay in the list.
            if (!okInit) {
                String failMsg = String.format("FAIL! Cannot initialize contaminant name=\"%1$s\"", subKeyText);
                throw new RuntimeException(failMsg);
            }
            contaminants.add(contaminant);
        }
        // sort the contaminants by their configured unique sequence number
        contaminants.sort(new Comparator<IContaminantModel>() {
            @Override
            public int compare(IContaminantModel c0, IContaminantModel c1) {
                // Integer.compare orders by ascending sequence id, so ids 3, 1, 2 become 1, 2, 3.
                // List.sort is stable, so equal ids keep their configuration order.
                return Integer.compare(c0.getUniqueSequenceId(), c1.getUniqueSequenceId());
            }
        });
        // Add the contaminants to the various 'chemical transport model' lists and log them.
        for (IContaminantModel contaminant : contaminants) {
            // Contaminants are registered only after sorting, so their hooks run in sequence-id
            // order, after psm4dlsr and mercury.
            ispList.add(contaminant);
            icpList.add(contaminant);
            ivtList.add(contaminant);
            iltList.add(contaminant);
            ictList.add(contaminant);
            anonLogger.config(String.format("Registered Contaminant: uniqueName=%1$s uniqueId=%2$s unique=%3$s",
                    contaminant.getUniqueName(), contaminant.getUniqueId(), contaminant.getUniqueSequenceId()));
        }

        // initialize any sediment model instance, remembering the *FIRST* one in the simulation config ONLY.
        sediment = null;
        List<String> sedimentSubKeyTexts = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.SEDIMENT_MODEL.getKeyText());
        // With no sub-keys, sediment stays null. Each later use checks for null, and the
        // configuration report records that the model is not running.
        if (sedimentSubKeyTexts.size() > 0) {
            // Only the first sub-key is used; any extra sub-keys are reported at config level and
            // otherwise ignored.
            String subKeyText = sedimentSubKeyTexts.get(0);
            if (sedimentSubKeyTexts.size() > 1) {
                anonLogger.config(String.format("Multiple Sediment Models present in configuration: selecting %1$s for use.", subKeyText));
            }

            // Get the specified sediment model's modelClass
            String modelFullKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.SEDIMENT_MODEL.getKeyText(), subKeyText, "modelClass");
            String modelName = simConfig.getProperty(modelFullKeyText);

            // Make an instance of the specified sediment model
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<ISedimentModel> sedimentClass = (Class<ISedimentModel>) SimulationConfiguration.getModelClass(modelName);
            Constructor<ISedimentModel> sedimentCtor = sedimentClass.getConstructor();
            ISedimentModel sedimentModel = sedimentCtor.newInstance();

            // initialize the sediment model instance from its configuration data
            boolean okInit = sedimentModel.initialize(subKeyText, simConfig);
            if (!okInit) {
                String failMsg = String.format("FAIL! Cannot initialize sediment model name=%1$s %2$s=%3$s",
                        subKeyText, "modelClass", modelName);
                throw new RuntimeException(failMsg);
            }
            // Assigned only after a successful initialize, so a failed model is never left in the
            // field.
            sediment = sedimentModel;
        }

        // Add the sediment model to the surface processes list.
        if (sediment != null) {
            // Sediment joins only ispList, so it receives the surface hooks but none of the
            // chemical or transport hooks.
            ispList.add(sediment);
        }

        // initialize any surface evaporation model instance, remembering the *FIRST* one in the simulation config ONLY.
        surfaceEv = null;
        // The same first-only rule as sediment. This model is called directly in stepDayByCells
        // rather than through a process list.
        List<String> surfaceEvSubKeyTexts = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.SURFACE_EVAPORATION_MODEL.getKeyText());
        if (surfaceEvSubKeyTexts.size() > 0) {
            String subKeyText = surfaceEvSubKeyTexts.get(0);
            if (surfaceEvSubKeyTexts.size() > 1) {
                anonLogger.config(String.format("Multiple Surface Evaporation Models present in configuration: selecting %1$s for use.", subKeyText));
            }

            // Get the specified surface evaporation model's modelClass
            String modelFullKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.SURFACE_EVAPORATION_MODEL.getKeyText(), subKeyText, "modelClass");
            String modelName = simConfig.getProperty(modelFullKeyText);

            // Make an instance of the specified surface evaporation model
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<ISurfaceEvaporationModel> surfaceEvClass = (Class<ISurfaceEvaporationModel>) SimulationConfiguration.getModelClass(modelName);
            Constructor<ISurfaceEvaporationModel> surfaceEvCtor = surfaceEvClass.getConstructor();
            ISurfaceEvaporationModel surfaceEvModel = surfaceEvCtor.newInstance();

            // initialize the surface evaporation model instance from its configuration data
            boolean okInit = surfaceEvModel.initialize(subKeyText, simConfig);
            if (!okInit) {
                String failMsg = String.format("FAIL! Cannot initialize surface evaporation model name=%1$s %2$s=%3$s",
                        subKeyText, "modelClass", modelName);
                throw new RuntimeException(failMsg);
            }
            surfaceEv = surfaceEvModel;
        }

        anonLogger.config("... model setup complete.");
        // Logs memory use after all setup models exist, for comparison with the snapshot taken
        // after run initialization.
        anonLogger.config(Utils.getMemorySnapshotText());

        return;
    }

    /**
     * Prepares the run: global state first, then the other models, spatial data providers, writers
     * and disturbances, then the configuration output files. initForSetup must have run first,
     * because the managers and models it creates are used here.
     */
    public void initForRun(ISimulatorConfiguration simConfig) throws Exception {
        anonLogger.config("Starting initialization for model run ...");
        // Warns only outside lint mode, because lint mode always forces suppression.
        if (this.suppressAllOutputFiles && !this.lintMode) {
            anonLogger.warning("Supression of ALL output files is ACTIVE!");
            anonLogger.warning("No spatial, cell-specific, or daily results files will be written.");
        }

        // WARNING: You may NOT reorder any of the initialization calls to the following
        // objects, BECAUSE *ANY* of them may be responsible for initializing
        // startups values required by any others of them.
        gS.initializeForRun(simConfig, this);

        // PsmIsotopes takes gS in its constructor, so it is created only after
        // gS.initializeForRun.
        if (useIsotopeCode) {
            isotopes = new PsmIsotopes(gS);
        }
        // Each contaminant is initialized for the run in sorted sequence-id order.
        for (IContaminantModel contaminant : contaminants) {
            contaminant.initializeForRun(gS);
        }
        // streamTemperatureMgr exists only after initForSetup, which is why setup must precede
        // this call.
        streamTemperatureMgr.initializeForRun(gS);

        // If user has specified End State Spatial Data writers, then we must initialize them.
        // The specified directory is created if it does not already exist.
        try {
            if (this.endStateSpatialDataFullDir != null) {
                // The end state spatial data directory name may be relative to the output directory location.
                // If it isn't absolute, then modify it to be absolute (relative to the output directory location).
                if (!this.endStateSpatialDataFullDir.isAbsolute()) {
                    // A relative value such as "EndState" is replaced by the path
                    // gS.getOutputFullName returns for it, so it lands under the results
                    // directory.
                    this.endStateSpatialDataFullDir = new File(gS.getOutputFullName(this.endStateSpatialDataFullDir.getPath(), false));
                }

                if (!this.endStateSpatialDataFullDir.exists()) {
                    boolean builtOK = this.endStateSpatialDataFullDir.mkdirs();
                    // The step fails if mkdirs reports false or the directory is still absent; the
                    // IOException is caught just below.
                    if (!builtOK || !this.endStateSpatialDataFullDir.exists()) {
                        throw new IOException("Failed to create directory: \"" + this.endStateSpatialDataFullDir.getPath() + "\"");
                    }
                }

                anonLogger.config(String.format("Configured End State Spatial Data Location as: \"%1$s\"", this.endStateSpatialDataFullDir.getPath()));
            }
            else {
                anonLogger.config("End State Spatial Data Location: NOT SPECIFIED, End State Spatial Writers INACTIVE");
            }
        }
        catch (Exception ex) {
            // A failure here disables the end-state writers instead of stopping the run. The null
            // field makes later steps skip both the writer configuration and the overlap check.
            this.endStateSpatialDataFullDir = null;
            anonLogger.warning(String.format("Cannot configure End State Spatial Data Location: End State Spatial Data Writers DISABLED"));
        }

        if (useMercuryCode) {
            mercury.initializeForRun(gS);
            anonLogger.warning("Mercury Code ACTIVE!");
        }
        else {
            anonLogger.config("Mercury Code is NOT running.");
        }
        if (sediment != null) {
            sediment.initializeForRun(gS);
            anonLogger.config("Sediment Model ACTIVE!");
        }
        else {
            anonLogger.config("Sediment Model is NOT running.");
        }
        if (surfaceEv != null) {
            surfaceEv.initializeForRun(gS);
            anonLogger.config("Surface Evaporation Model ACTIVE!");
        }
        else {
            anonLogger.config("Surface Evaporation Model is NOT running.");
        }

        // Provider order is gS, isotopes, contaminants, sediment, then surface evaporation. The
        // end-state writers, start-state readers and disturbance loading all iterate this list.
        // sdWriterMgr is added only later.
        availableSpatialDataProviders.add(gS);
        if (useIsotopeCode) availableSpatialDataProviders.add(isotopes);
        for (IContaminantModel contaminant : contaminants) {
            availableSpatialDataProviders.add(contaminant);
        }
        if (sediment != null) availableSpatialDataProviders.add(sediment);
        if (surfaceEv != null) availableSpatialDataProviders.add(surfaceEv);
        // End-state writers are added to simConfig as spatial writer groups. They must exist
        // before initializeSpatialDataWriters loads that group.
        if (this.endStateSpatialDataFullDir != null) {
            initializeEndStateSpatialDataWriters(simConfig);
        }
        // Start-state readers are added to simConfig as disturbance groups, so they must be added
        // before initializeDisturbanceModels loads disturbances.
        if (this.startStateSpatialDataFullDir != null) {
            initializeStartStateSpatialDataReaders(simConfig);
        }
        // Disturbances load after the start-state readers, so the duplicate check there can see
        // them.
        initializeDisturbanceModels(disturbanceModelsDirName, simConfig);
        initializeCellDataWriters(cellFileWritersDirName, simConfig);
        // Created now, with the grid dimensions from gS. It is added to the providers only after
        // the end-state writers were configured, so its own pools get no end-state writers.
        sdWriterMgr = new SpatialDataWriterManager(gS.getColCount(), gS.getRowCount(), gS.getLayerCount());
        availableSpatialDataProviders.add(sdWriterMgr);
        initializeSpatialDataWriters(spatialFileWritersDirName, simConfig);

        // At this point configuration initialization has completed successfully.
        // Save a copy of the configured setup data
        if (!this.suppressAllOutputFiles) {
            // Skipped when output is suppressed, which includes lint mode. reportConfiguration
            // needs sdWriterMgr, which now exists.
            IoUtils.writeToFile(reportConfiguration(), gS.getOutputFullName(CONFIG_REPORT_FILENAME + TEXT_FILE_EXTENSION));
            IoUtils.writeToFile(gS.getDemStateCsvText(), gS.getOutputFullName(DEM_STATE_FILENAME + CSV_FILE_EXTENSION));
            IoUtils.writeToFile(gS.getSoilStateCsvText(), gS.getOutputFullName(SOIL_STATE_FILENAME + CSV_FILE_EXTENSION));
            IoUtils.writeToFile(gS.getCoverStateCsvText(), gS.getOutputFullName(COVER_STATE_FILENAME + CSV_FILE_EXTENSION));
            // Writes a CSV summary of the configured cell writers alongside the DEM, soil and
            // cover state files.
            cellWriterMgr.writeCellWriterSummaryCsvFile(this);

            // Write out the simulation configuration data in two different forms,
            // viz. as a single .xml file, and as a .csv file.
            // Both files have the same base name.
            simConfig.writeConfigurationToXml(gS.getOutputFullName(FULL_CONFIG_FILENAME + XML_FILE_EXTENSION));
            simConfig.writeConfigurationToCsv(gS.getOutputFullName(FULL_CONFIG_FILENAME + CSV_FILE_EXTENSION));
        }

        gS.initializePerDayColumns(this);  // requires disturbance models already loaded
        gS.initializePerYearColumns();
        anonLogger.config(new StringBuilder().append("Lateral and Vertical Chemistry transportSelection==").append(transportSelection).toString());

        // A collection request, so that the memory snapshot logged below reflects the finished
        // setup rather than leftover temporary objects.
        System.gc();
        anonLogger.config("... model run initialization complete.");
        anonLogger.config(Utils.getMemorySnapshotText());
        return;
    }

    /**
     * Initializes this engine's Startup properties from the startups
     * properties of the simulation configuration.
     *
     */
    private boolean initializeStartups(ISimulatorConfiguration simConfig) {
        // Returns false instead of throwing, so initForSetup can log and raise its own failure
        // message.
        boolean okInit = true;

        try {
            // Each full simulation configuration MUST contain ONE
            // sub-key set for the startups parameters.
            String startupsPropKey = simConfig.getKeyText("startups", STARTUPS_FILENAME + PROP_FILE_EXTENSION);
            Properties startupsProps = simConfig.getProperties(startupsPropKey);
            // Any exception from reading or converting a property is caught below, and the method
            // then reports failure.
            Utils.initializeObjectProperties(this, Startup.class, InitializationDefault.class, startupsProps);
        } catch (Exception e) {
            okInit = false;
            anonLogger.severe("Startups initialization was not completed.");
            anonLogger.severe("Please check the status of the Startups Properties.");
            anonLogger.severe("Exception was:");
            anonLogger.severe(e.getMessage());
        }

        return (okInit);
    }

    private void initializeDisturbanceModels(String disturbanceModelsDirName, ISimulatorConfiguration simConfig) throws IOException {

        // Disturbance models are loaded relative to the global state's input data directory. They
        // also receive the provider list, so they can look up their target pools by name.
        String defaultDataFileLocation = gS.getInputDataLocationDir().getPath();
        disturbanceMgr.load(defaultDataFileLocation, simConfig, availableSpatialDataProviders);
        disturbanceMgr.addressLegacyIssues(this);

        // Fail if start state spatial data is configured and several disturbances set the same pool.
        if (this.startStateSpatialDataFullDir != null) {
            // A TreeMap keeps the pool keys sorted, so the failure message lists the duplicates in
            // alphabetical order.
            Map<String, Integer> poolMap = new TreeMap<String, Integer>();
            for (IDisturbanceModel dModel : disturbanceMgr) {
                // Only models that are instances of SetSpatialDataByMapDisturbanceModel are
                // counted; every other disturbance type is ignored by this check.
                if (dModel instanceof SetSpatialDataByMapDisturbanceModel) {
                    SetSpatialDataByMapDisturbanceModel sbmModel = (SetSpatialDataByMapDisturbanceModel) dModel;
                    String poolKey = String.format("%1$s_L%2$s", sbmModel.getSpatialDataName(), sbmModel.getSpatialDataLayer());
                    // The key joins the pool name and layer. For example, two models both
                    // targeting "X" layer 2 raise the count for "X_L2" to 2.
                    if (!poolMap.containsKey(poolKey)) poolMap.put(poolKey, 1);
                    else poolMap.put(poolKey, poolMap.get(poolKey) + 1);
                }
            }
            StringBuilder sbDuplicates = new StringBuilder();
            for (String poolKey : poolMap.keySet()) {
                int targetCount = poolMap.get(poolKey);
                // Only counts above one are reported; the example above produces "X_L2[count=2]".
                if (targetCount > 1) {
                    if (sbDuplicates.length() > 0) sbDuplicates.append(", ");
                    sbDuplicates.append(poolKey);
                    sbDuplicates.append("[count=").append(targetCount).append("]");
                }
            }
            // Any duplicate stops initForRun before the disturbance report is logged.
            if (sbDuplicates.length() > 0) {
                sbDuplicates.insert(0, "FAIL: startStateSpatialData initialization has duplicate modify-by or set-by disturbances for: ");
                anonLogger.severe(sbDuplicates.toString());
                throw new RuntimeException(sbDuplicates.toString());
            }
        }
        anonLogger.config(disturbanceMgr.getCurrentModelsText());  // report what disturbance models are loaded
    }

    private void initializeCellDataWriters(String cellDataWritersDirName, ISimulatorConfiguration simConfig) {

        // Cell writers are still loaded in lint mode, even though suppression is on, so that
        // configuration errors surface as lint results.
        if (this.lintMode || !this.suppressAllOutputFiles) {
            cellWriterMgr.load(this, simConfig);
        }
        anonLogger.config(cellWriterMgr.getCurrentWritersText());  // report what cell writers are loaded
    }

    private void initializeSpatialDataWriters(String spatialDataWritersDirName, ISimulatorConfiguration simConfig) {

        // The same lint rule applies to spatial writers; when output is suppressed outside lint
        // mode, none are loaded.
        if (this.lintMode || !this.suppressAllOutputFiles) {
            MethodResult resLoad = sdWriterMgr.load(gS, availableSpatialDataProviders, simConfig);
            // The load result is logged at its own level, so warnings and failures reach the lint
            // handler.
            anonLogger.log(resLoad.getLevel().getLoggingLevel(), resLoad.getText());
        }

        // A user-configured spatial writer may not share the end-state output directory; a
        // SpatialEndStateWriter found there is expected.
        if (endStateSpatialDataFullDir != null) {
            // User-configured spatial writers may not target the same output location as the End State Writers.
            List<SpatialWriterBase> foundWriters = sdWriterMgr.getWritersByOutputLocation(this.endStateSpatialDataFullDir, gS);
            List<SpatialWriterBase> trespassers = new ArrayList<SpatialWriterBase>();
            for (SpatialWriterBase aWriter : foundWriters) {
                // Anything that is not a SpatialEndStateWriter counts as a trespasser. Its data
                // source name is then listed in the failure message, and setup stops.
                if (!(aWriter instanceof SpatialEndStateWriter)) trespassers.add(aWriter);
            }
            if (trespassers.size() > 0) {
                StringBuilder sb = new StringBuilder("FAIL: User-specified spatial writers target same location as end-state writers for these data sources: ");
                String separator = "";
                for (SpatialWriterBase aWriter : trespassers) {
                    sb.append(separator);  sb.append(aWriter.getDataSourceName());
                    separator = ", ";
                }
                throw new RuntimeException(sb.toString());
            }
        }

        anonLogger.config(sdWriterMgr.getCurrentWritersText(gS));  // report what spatial data writers are loaded
    }

    /**
     * Runs days until the calendar year changes or the whole run ends. The year is read once at
     * entry, and the dependency cells are preloaded with that year's daily steps.
     */
    protected void stepByYear(IVelmaSimulatorResultsCollector resultsData) throws Exception {
        try {
            ISimulatorClock clock = gS.getClock();
            int curYear = clock.getYear();
            anonLogger.log(Level.INFO, new StringBuilder().append("stepByYear: ").append(clock.getDateString()).toString());

            for (Map.Entry<Integer, Map<String, Float>> entry : gS.dependencyData.GetDependencyEntrySet()) {
                int iCell = entry.getKey();
                // Edge cells are skipped; every other dependency cell is loaded with one entry per
                // day of the current year, for example 365 or 366.
                if (!gS.dependencyData.IsEdgeCellData(iCell)) {
                    int emitCount = clock.getDaysInYear();
                    gS.dependencyData.loadDailySteps(iCell, emitCount);
                }
            }

            // Step day by day until the year changes or all loops are done.
            while (!clock.isAllLoopsDone() && (clock.getYear() == curYear)) {
                // stepDayByCells advances the clock, so after the last day of the year the clock's
                // year no longer matches curYear and the loop ends.
                stepDayByCells();
                if (null != resultsData) {  // caller may pass null to skip results collection
                    resultsData.updateResults(this);
                }
            }
        } catch (Exception ex) {
            // The same exception is logged and rethrown, and runSimulationYear then wraps it with
            // the clock state.
            String exMsg = new StringBuilder().append("Caught Exception \"").append(ex.getMessage()).append("\"\n").append(ex).toString();
            anonLogger.severe(exMsg);
            throw ex;
        }

        return;
    }

    /**
     * Advances the simulation by one day. The order is: start-phase bookkeeping and disturbances,
     * start hooks, contributor cells, then each delineated cell in order. After that come end
     * hooks, end-phase disturbances, statistics and writers. Finally year-end or run-end output is
     * written and the clock moves on.
     */
    private void stepDayByCells() throws Exception {
        // Reset each day, so models called during the day accumulate into a fresh total.
        drainpipedRunoffCorrection = 0;

        int nlayers = gS.getLayerCount();
        ISimulatorClock clock = gS.getClock();

        // Keep some state data during a single step, e.g. the Cell's Ww value.
        LocalStepState stepState = new LocalStepState();

        // Once every loop is done, the whole method does nothing, so extra calls cannot step past
        // the end.
        if (!clock.isAllLoopsDone()) {
            anonLogger.info(new StringBuilder().append("Starting ").append(gS.getClockStateString()).toString());
            // At start of first step of run, establish base water balance check state.
            if (clock.getStep() == 0) {
                // The water balance baseline is set only on the very first step of the run, before
                // any flow changes the stored water.
                gS.initializeWaterBalanceCheckState(clock);
            }
            // The per-step check state is cleared every day, so each day's balance stands alone.
            gS.clearPerStepWaterBalanceCheckState();

            // Weather and tidewater inputs are updated before any model start hook reads them for
            // this day.
            gS.updateWeatherAtSimulationStepStart(clock);
            gS.updateTidewaterAtSimulationStepStart(clock);
            for (IContaminantModel contaminant : contaminants) contaminant.updateForSimulationStepStart(this);
            if (surfaceEv != null) surfaceEv.updateForSimulationStepStart(this);
            if (sediment != null) sediment.updateForSimulationStepStart(this);
            gS.clearPerDayCounters(clock);

            if (useMercuryCode) {
                mercury.clearPerDayCounters(clock);
            }
            // Day buffers are zeroed every day. At year start the cached cell writer data, yearly
            // spatial buffers and yearly counters are also cleared.
            cellWriterMgr.zeroAllDayBuffers();
            sdWriterMgr.zeroAllDayBuffers();
            if (clock.isStartOfYear()) {
                cellWriterMgr.clearAllWriters();  // throw out any cached 'will be output later' data
                sdWriterMgr.clearPerYearBuffers();
                gS.clearPerYearCounters();
            }

            // WaterDrain disturbances are cached here and applied per cell further below.
            List<WaterDrainDisturbance> wddPerCellItems = new ArrayList<WaterDrainDisturbance>();
            // Start-phase disturbances. WaterDrain disturbances are held back so they can act per
            // cell after the cell's water balance and before its runoff; all others act on the
            // whole grid now.
            List<IDisturbance> disturbancesAtStart = disturbanceMgr.getApplicableDisturbances(true, clock, this);
            for (IDisturbance aDisturbance : disturbancesAtStart) {
                if (aDisturbance instanceof WaterDrainDisturbance) {
                    anonLogger.info(new StringBuilder().append(DisturbanceModelManager.getStepPhaseText(true)).append(": Caching Per-Cell Disturbance ").append(aDisturbance.getDetailsText()).toString());
                    wddPerCellItems.add((WaterDrainDisturbance) aDisturbance);
                } else {
                    // All other disturbances are applied immediately.
                    anonLogger.info(new StringBuilder().append(DisturbanceModelManager.getStepPhaseText(true)).append(": Activating Disturbance ").append(aDisturbance.getDetailsText()).toString());
                    // These act before the temperature, water and chemistry start hooks, so those
                    // hooks see the disturbed state.
                    aDisturbance.apply(clock, this, cellWriterMgr, sdWriterMgr);
                }
            }

            // compute any accumulated temperature data; must be performed BEFORE the AirSoil temperature is recomputed
            gS.updateDegreeDayAccumulationValues(clock);
            gS.updateSolarRadiationAtSimulationStepStart(clock);
            // One map for the whole day: computeRunoff fills it cell by cell, and wb.doStepEnd
            // receives it afterwards.
            Map<Integer, Float> vsaBuffer = new HashMap<Integer, Float>();
            // Zero the step's running total of vertically transferred Nin.
            stepState.setDouble("TOTAL_NIN_VERTICAL_TRANSFER", 0);

            // Water balance starts first, then air and soil temperatures, then the surface and
            // chemical start hooks in list order.
            wb.doStepStart(clock, this, stepState);
            astMgr.updateSurfaceAndSoilTemperaturesStart(clock, this);

            for (ISurfaceProcess isp : ispList) isp.doSurfaceStepStart(this, stepState);
            for (IChemicalProcess icp : icpList) {
                icp.doStepStart(this, stepState);
            }
            // Always the else branch while transportSelection is LV_COMBINED.
            if (transportSelection == TransportType.LV_SEQUENTIAL) {
                for (ILateralTransport ilt : iltList) ilt.lateralFlowStart(this, stepState);
            } else {
                for (ICellTransport ict : ictList) ict.doTransportStepStart(this, stepState);
            }
            // Dependency entries are processed before the delineated cells, and each call passes
            // true to mark it as a contributor call. The delineated cell loop below passes false.
            for (Map.Entry<Integer, Map<String, Float>> entry : gS.dependencyData.GetDependencyEntrySet())  // for all contributor cells
            {
                int iContributor = entry.getKey();
                if (transportSelection == TransportType.LV_SEQUENTIAL) {
                    for (ILateralTransport ilt : iltList) ilt.lateralFlowCellStart(iContributor, this, stepState, true);
                } else {
                    for (ICellTransport ict : ictList) ict.doTransportCellStart(iContributor, this, stepState, true);
                }
                {
                    // The contributor's Ww value is stored in stepState so that every hook called
                    // for this cell reads the same value.
                    double ww = gS.getWwAt(iContributor);
                    stepState.cellWw = ww;

                    SurfaceChemistry.updateDependentCellSurfaceNin(iContributor, this, stepState);
                    for (ISurfaceProcess isp : ispList) isp.doSurfaceCell(iContributor, this, stepState, true);
                    // dependent cell lateral and/or vertical flows must happen after Nin is updated 
                    if (transportSelection == TransportType.LV_SEQUENTIAL) {
                        // Directions run from 1 to 8 inclusive, and every lateral transport model
                        // handles one direction before the next starts.
                        for (int k = 1; k <= 8; k++) {  // each of the 8 neighbor directions
                            for (ILateralTransport ilt : iltList) ilt.lateralFlow(iContributor, k, ww, this, stepState, true);
                        }
                        for (ILateralTransport ilt : iltList) ilt.lateralFlowCellEnd(iContributor, this, stepState, true);
                    } else {
                        for (ICellTransport ict : ictList) ict.doTransportCell(iContributor, this, stepState, true);
                        for (ICellTransport ict : ictList) ict.doTransportCellEnd(iContributor, this, stepState, true);
                    }
                }
            }
            if (transportSelection == TransportType.LV_SEQUENTIAL) {
                for (IVerticalTransport ivt : ivtList) ivt.verticalFlowStart(this, stepState);
            }

            // Process each delineated cell.
            for (int i = 0; i < gS.getSidCount(); i++) {
                // Delineated cells are visited in gS index order from 0 to getSidCount minus 1;
                // the grid cell number comes from getSidAt.
                int iCell = gS.getSidAt(i);
                stepState.cellWw = gS.getWwAt(iCell);
                // Zeroed per cell, so each cell reports only the water that was removed at that
                // cell.
                totalWaterRemovedByChannelInletCell = 0;

                // Per-cell order is: water balance, optional surface evaporation, temperatures,
                // chemistry start, WaterDrain disturbances, runoff, Nin, surface hooks, layers,
                // chemistry end, transport, then isotopes.
                wb.doCellStart(iCell, this, stepState);
                wb.verticalPrimaryCell(iCell, clock, this, stepState);
                // compute any surface evaporation for this cell, if any
                if (surfaceEv != null) surfaceEv.doSurfaceEvaporationAtCell(iCell, this);

                astMgr.updateSurfaceAndSoilTemperaturesCell(iCell, clock, this);
                // The negated flag is passed, so the default false setting makes this call receive
                // true.
                waterT.updateWaterTemperatureAtCell(iCell, this, !useExperimentalWaterTemperatureCode, stepState);
                for (IChemicalProcess icp : icpList) icp.doCellStart(iCell, this, stepState);
                // WaterDrain disturbances are applied here, before runoff is computed.
                for (WaterDrainDisturbance wdd : wddPerCellItems) wdd.apply(iCell, clock, this, cellWriterMgr, sdWriterMgr);
                // Runoff is computed after WaterDrain disturbances have changed the cell's water,
                // and it adds this cell's entry to vsaBuffer.
                wb.computeRunoff(iCell, clock, this, vsaBuffer, stepState);

                // update Nin per cell while recording layer totals of addedNin    
                SurfaceChemistry.updateCellNin(iCell, this, stepState);
                for (ISurfaceProcess isp : ispList) isp.doSurfaceCell(iCell, this, stepState, false);
                // do per cell per layer processing, now that ALL surface processes have been invoked
                for (int iLayer = 0; iLayer < nlayers; iLayer++) {
                    // Layers run from 0 to nlayers minus 1, and each chemical process finishes a
                    // layer before the next layer starts.
                    for (IChemicalProcess icp : icpList) icp.doCellLayer(iCell, iLayer, this, stepState);
                }
                // doCellEnd runs after all layers and before transport, so transport moves the
                // updated pools.
                for (IChemicalProcess icp : icpList) icp.doCellEnd(iCell, this, stepState);

                if (transportSelection == TransportType.LV_SEQUENTIAL) {
                    for (ILateralTransport ilt : iltList) ilt.lateralFlowCellStart(iCell, this, stepState, false);
                    for (int k = 1; k <= 8; k++) {  // each of the 8 neighbor directions
                        for (ILateralTransport ilt : iltList) ilt.lateralFlow(iCell, k, stepState.cellWw, this, stepState, false);
                    }
                    for (ILateralTransport ilt : iltList) ilt.lateralFlowCellEnd(iCell, this, stepState, false);
                    for (IVerticalTransport ivt : ivtList) ivt.verticalFlow(iCell, this, stepState);
                } else {
                    // Start, body and end each run across all transport models before the next
                    // phase, so every model sees the others' phase results.
                    for (ICellTransport ict : ictList) ict.doTransportCellStart(iCell, this, stepState, false);
                    for (ICellTransport ict : ictList) ict.doTransportCell(iCell, this, stepState, false);
                    for (ICellTransport ict : ictList) ict.doTransportCellEnd(iCell, this, stepState, false);
                }

                // Runs last in the cell, after transport, using the final values of this cell for
                // the day.
                if (useIsotopeCode) {
                    isotopes.computeIsotopeDelValues(iCell, this, stepState);
                }
            }
            int iDay = clock.getZeroBasedDayOfYear();
            // The daily value is the average per delineated cell: a total of 120.0 over 40 cells
            // stores 3.0. With zero delineated cells, the double division gives NaN or infinity
            // rather than throwing.
            gS.setDailyNinAt(iDay, stepState.getDouble("TOTAL_NIN_VERTICAL_TRANSFER") / gS.getSidCount());

            // Step-end chemical hooks run before the transport and surface end hooks, in list
            // order.
            for (int j = 0; j < icpList.size(); j++) {
                IChemicalProcess icp = icpList.get(j);
                icp.doStepEnd(this, stepState);
            }
            if (transportSelection == TransportType.LV_SEQUENTIAL) {
                for (ILateralTransport ilt : iltList) ilt.lateralFlowEnd(this, stepState);
                for (IVerticalTransport ivt : ivtList) ivt.verticalFlowEnd(this, stepState);
            } else {
                for (ICellTransport ict : ictList) ict.doTransportStepEnd(this, stepState);
            }
            // Surface end hooks run after all transport has finished for the day.
            for (ISurfaceProcess isp : ispList) isp.doSurfaceStepEnd(this, stepState);

            astMgr.updateSurfaceAndSoilTemperaturesEnd(clock, this);

            // Water balance closes the day using the runoff entries collected from every
            // delineated cell.
            wb.doStepEnd(clock, this, vsaBuffer);

            // If denitrification is configured to occur AFTER water-flows are computed, do it now.
            if (gS.isDenitrificationEnabled() && gS.isDenitrificationAfterWaterTransport()) {
                // Runs only when denitrification is enabled and configured to follow water
                // transport; otherwise no denitrification happens here.
                psm4dlsr.doDenitrification(clock, this);
            }

            // Do any end of step disturbances
            List<IDisturbance> disturbancesAtEnd = disturbanceMgr.getApplicableDisturbances(false, clock, this);
            // End-phase disturbances are applied whole-grid, with no per-cell caching, including
            // any WaterDrain disturbance returned for this phase.
            for (IDisturbance aDisturbance : disturbancesAtEnd) {
                anonLogger.info(new StringBuilder().append(DisturbanceModelManager.getStepPhaseText(false)).append(": Activating Disturbance ").append(aDisturbance.getDetailsText()).toString());
                aDisturbance.apply(clock, this, cellWriterMgr, sdWriterMgr);
            }

            // Step-end updates for contaminants, sediment and surface evaporation run after the
            // end-phase disturbances.
            for (IContaminantModel contaminant : contaminants) contaminant.updateForSimulationStepEnd(this);
            if (sediment != null) sediment.updateForSimulationStepEnd(this);
            if (surfaceEv != null) surfaceEv.updateForSimulationStepEnd(this);

            // Means, annual values and Nash-Sutcliffe statistics are updated only after all flows
            // and disturbances for the day have finished.
            MeanPsm.meanPsm(clock, this);
            AnnualValues.ann(clock, gS);
            gS.updateNashSutcliffeStats(clock);
            // Update each buffered cell writer's output stream buffer
            // with the results data for the specified simulation loop/step/date.
            cellWriterMgr.updateAllWriters(clock, gS);
            // Each spatial writer is called every day with the clock and decides for itself
            // whether that date produces output.
            for (SpatialWriterBase sdWriter : sdWriterMgr) {
                sdWriter.writeSpatialData(clock);
            }
            // Per-step water balance state is updated after every change for the day, including
            // disturbances.
            gS.updatePerStepWaterBalanceCheckState(clock);

            // Year-end output runs before the clock moves. writePerDayContaminantResults uses the
            // current step and year to number its rows, so this order matters.
            if (clock.isEndOfYear()) {
                gS.incrementAllCoverAge();
                if (!this.suppressAllOutputFiles) {
                    gS.writePerDayResults();
                    writePerDayContaminantResults();
                    gS.writeCalibrationPerDayResults();
                    gS.writePerDayReachFlowData();
                    gS.writeHydrologySummaryResults(clock);
                    gS.writeWaterBalanceCheckState();
                    if (useMercuryCode) {
                        mercury.writePerDayResults(clock, gS);
                    }
                    writeMercuryContaminantResults(clock, gS, contaminants);
                }
                // Runs even when output is suppressed. Outside lint mode no cell writers were
                // loaded in that case.
                cellWriterMgr.writeAllWriters(clock, gS);
                anonLogger.info("Completed " + clock.getYear() + " at " + Utils.getRealtimeStamp());
            }
            // The clock advances only after all year-end output, so that output still sees the
            // last day of the year.
            clock.incrementDay();
            // At run end the summary files are written only when output is on, but every output
            // file and the dependency data are closed either way.
            if (clock.isAllLoopsDone()) {
                if (!this.suppressAllOutputFiles) {
                    gS.writeNashSutcliffeResults();
                    gS.writeFinalWaterBalanceCheckState();
                }
                gS.closeAllOutputFiles();
                closeAllOutputFiles();
                gS.dependencyData.Close();
                if (useMercuryCode) {
                    mercury.closeAllOutputFiles();
                }
                closeMecuryContaminantFiles(contaminants);
                anonLogger.info(String.format("Groundwater Storage enabled=%1$s : storage amount=%2$s",
                        gS.isGroundwaterStorageEnabled(), gS.getGroundwaterStorageBoxAmount()));
                anonLogger.info(String.format("%1$s Chemical Transport mass-balance enabled=%2$s : balance-failure count=%3$s",
                        transportSelection, gS.isTransportBalanceCheckEnabled(), gS.getTransportTotalBalanceCheckFailedCount()));
                anonLogger.info("Simulation run completed.");
            } else if (clock.isAtLoopStart()) {
                clock.resetCalendar();
                gS.initializeAnnualData();
                anonLogger.info("End of Loop: " + gS.getClockStateString());
            }
            // Observers are notified once per stepped day, after the clock has advanced.
            setChanged();
            notifyObservers();
        }

        return;
    }

    /**
     * Only contaminants that are MercuryContaminantModel instances write their own per-day files;
     * the others write nothing here.
     */
    private static void writeMercuryContaminantResults(ISimulatorClock clock, GlobalState gS, List<IContaminantModel> contaminants) {
        for (IContaminantModel contaminant : contaminants) {
            if (contaminant instanceof MercuryContaminantModel) {
                ((MercuryContaminantModel) contaminant).writePerDayResults(clock, gS);
            }
        }
    }

    /**
     * Closes only the files held by MercuryContaminantModel contaminants.
     */
    private static void closeMecuryContaminantFiles(List<IContaminantModel> contaminants) {
        for (IContaminantModel contaminant : contaminants) {
            if (contaminant instanceof MercuryContaminantModel) {
                ((MercuryContaminantModel) contaminant).closeAllOutputFiles();
            }
        }
    }

    /**
     * Passing a null configuration skips initialization, so the engine must already be
     * initialized.
     */
    public void runSimulation() throws Exception {
        runSimulation(null);
    }

    public void runSimulation(ISimulatorConfiguration simConfig) throws Exception {
        runSimulation(simConfig, null);
    }

    /**
     * The configuration is applied only on the first year; every later year passes null, so
     * initialization happens once.
     */
    public void runSimulation(ISimulatorConfiguration simConfig, IVelmaSimulatorResultsCollector resultsData) throws Exception {
        // The configuration is only applied on the first year.
        boolean allDone = runSimulationYear(simConfig, resultsData);
        while (!allDone) {
            allDone = runSimulationYear(null, resultsData);
        }
    }

    public boolean runSimulationYear() throws Exception {
        return runSimulationYear(null);
    }

    public boolean runSimulationYear(ISimulatorConfiguration simConfig) throws Exception {
        return runSimulationYear(simConfig, null);
    }

    /**
     * Returns true once every loop is done, after building the annual file and then the combined
     * file. Any exception is logged and rethrown wrapped, with the clock state in the message.
     */
    public boolean runSimulationYear(ISimulatorConfiguration simConfig, IVelmaSimulatorResultsCollector resultsData) throws Exception {
        boolean allDone = true;
        ISimulatorClock clock = null;
        try {
            if (simConfig != null) {
                initForSimulation(simConfig);
            }
            clock = gS.getClock();
            // The results collector is initialized only when the clock is at step 0, which means
            // before the first simulated day.
            if (resultsData != null && clock.getStep() == 0) {
                resultsData.initForSimulation(this);
            }
            stepByYear(resultsData);
            allDone = (clock == null) || clock.isAllLoopsDone();
            if (allDone) {
                // Runs before combineResultsFiles, because the combined file includes the annual
                // results file built here.
                createAnnualDataFile();
                combineResultsFiles();
            }
            return allDone;
        } catch (Exception ex) {
            // The clock is null when initialization itself failed, and the message says so in that
            // case.
            String clockText = (clock == null) ? "CLOCK is NULL" : clock.getClockStateString();
            String failMsg = "Caught an exception during simulation at " + clockText;
            anonLogger.severe(failMsg);
            anonLogger.severe(ex.toString());
            anonLogger.severe("Shutting down.");
            throw new RuntimeException(failMsg, ex);
        }
    }

    /**
     * True only inside runLinter. It forces output suppression and keeps the log level at ALL
     * during setup.
     */
    private boolean lintMode = false;

    /**
     * An inner class, so it is created from an engine instance. It holds a level, a context of
     * class and method, and message text for one lint finding.
     */
    public class LintResult {
        Level level;
        String context;
        String messageText;

        public LintResult(Level logLevel, String context, String messageText) {
            level = logLevel;
            this.context = context;
            this.messageText = messageText;
        }

        /**
         * The context is the source class name passed through Utils.trimToName with "???" as
         * fallback, then a space and the source method name.
         */
        public LintResult(LogRecord record) {
            this(record.getLevel(),
                    Utils.trimToName(record.getSourceClassName(), "???") + " " + record.getSourceMethodName(),
                    record.getMessage());
        }

        /**
         * For example, level WARNING, context "C m" and message "text" produce "WARNING C m:
         * text".
         */
        @Override
        public String toString() {
            return String.format("%1$s %2$s: %3$s", level, context, messageText);
        }
    }

    /**
     * Runs full setup in lint mode and returns the warning and severe log records as results. It
     * never throws: an exception adds one SEVERE result, and logging is always restored.
     */
    public List<LintResult> runLinter(ISimulatorConfiguration simConfig) {
        List<LintResult> lintResults = new ArrayList<LintResult>();
        try {
            // Set before initForSimulation, so initForSetup forces suppressAllOutputFiles to true
            // and keeps all log levels.
            lintMode = true;
            // Collect only warnings and severe messages as lint results.
            Handler lintHandler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    Level recLevel = record.getLevel();
                    // Only exactly WARNING or SEVERE records are kept; CONFIG, INFO and any other
                    // level are dropped.
                    if (recLevel == Level.WARNING || recLevel == Level.SEVERE) {
                        lintResults.add(new LintResult(record));
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() throws SecurityException {
                }
            };
            initializeAnonLoggerForLinting(Level.ALL, lintHandler);
            anonLogger.warning("VELMA Lint Mode Enabled: startups parameter suppressAllOutputFiles overridden and set == true");
            // Any exception from setup is caught below, so the caller still receives the findings
            // collected up to that point.
            initForSimulation(simConfig);
        } catch (Exception ex) {
            String context = getClass().getSimpleName() + " runLinter";
            String message = "FAIL! The linter itself experienced an error: exception=" + ex.toString();
            lintResults.add(new LintResult(Level.SEVERE, context, message));
            // Returning from the catch still runs the finally block, so lint mode and logging are
            // always restored.
            return lintResults;
        } finally {
            // Clears lintMode first and reinstalls the console handler. The suppressAllOutputFiles
            // value forced during linting stays set on this engine.
            lintMode = false;
            initializeAnonLoggerForSimulation();
        }
        return lintResults;
    }

    /**
     * Exposes a per-cell map named CellWriter. The value is 128 where a cell writer exists, 0
     * where the fid is 0 or below (except -3), and 64 otherwise. For example, fid 5 gives 64, fid
     * 0 gives 0, and fid -3 gives 64. A null gS yields 0.
     */
    @SpatialDataSource(name = "CellWriter")
    public int getCellWriterAt(int iCell) {
        final int emptyCell = 0;
        final int delineatedCell = 64;
        final int cellWriterCell = 128;
        int cellVal = emptyCell;
        if (gS != null) {
            if (cellWriterMgr.hasWriterAt(iCell)) {
                cellVal = cellWriterCell;
            } else if (gS.getFidAt(iCell) <= 0 && gS.getFidAt(iCell) != -3) {
                cellVal = emptyCell;
            } else {
                cellVal = delineatedCell;
            }
        }
        return cellVal;
    }

    /**
     * Concatenates the DEM, soil and cover state files, daily results and annual results, in that
     * order, into one file named with the "Combined_" prefix; nothing is written when output is
     * suppressed.
     */
    public void combineResultsFiles() throws Exception {
        if (!this.suppressAllOutputFiles) {
            String dailyResultsFileName = "DailyResults.csv";
            String combinedFullName = gS.getOutputFullName("Combined_" + dailyResultsFileName, false);
            anonLogger.info("Combining results files STARTED at " + Utils.getRealtimeStamp() + " \"" + combinedFullName + "\"");
            List<String> combinerList = new ArrayList<String>();
            combinerList.add(gS.getOutputFullName(DEM_STATE_FILENAME + CSV_FILE_EXTENSION, false));
            combinerList.add(gS.getOutputFullName(SOIL_STATE_FILENAME + CSV_FILE_EXTENSION, false));
            combinerList.add(gS.getOutputFullName(COVER_STATE_FILENAME + CSV_FILE_EXTENSION, false));
            combinerList.add(gS.getOutputFullName(dailyResultsFileName, false));
            combinerList.add(gS.getOutputFullName(ANNUAL_REPORT_FILENAME + CSV_FILE_EXTENSION, false));
            IoUtils.combineTextFiles(combinedFullName, combinerList);
            anonLogger.info("Combining results files    DONE at " + Utils.getRealtimeStamp() + " \"" + combinedFullName + "\"");
        }
    }

    /**
     * Derives annual rows from DailyResults.csv. An empty result logs a warning and writes no
     * file, while combineResultsFiles still lists the annual file name.
     */
    public void createAnnualDataFile() throws Exception {
        if (!this.suppressAllOutputFiles) {
            String annualResultsFullName = gS.getOutputFullName(ANNUAL_REPORT_FILENAME + CSV_FILE_EXTENSION, false);
            anonLogger.info("Generating annual results file STARTED at " + Utils.getRealtimeStamp() + " \"" + annualResultsFullName + "\"");
            String dailyResultsFullName = gS.getOutputFullName("DailyResults.csv", false);
            List<String> annualRows = AnnualResultsBuilder.createAnnualData(dailyResultsFullName);
            if (annualRows.isEmpty()) {
                anonLogger.warning("No annual report data generated.");
            } else {
                IoUtils.writeToFile(annualRows, annualResultsFullName);
            }
            anonLogger.info("Generating annual results file    DONE at " + Utils.getRealtimeStamp() + " \"" + annualResultsFullName + "\"");
        }
    }

    /**
     * Builds the configuration report lines. It needs sdWriterMgr, so it is called only after
     * initForRun has created it.
     */
    private List<String> reportConfiguration() {
        List<String> textLines = new ArrayList<String>();
        textLines.add("= " + VersionInformation.getCompactName());
        textLines.add("");
        textLines.add("= Startups Summary:");
        textLines.add(String.format("Startups: Input Data Root is \"%1$s\"", inputDataLocationRootName));
        textLines.add(String.format("Startups: Input Data Directory is \"%1$s\"", inputDataLocationDirName));
        textLines.add(String.format("useIsotopeCode = %1$s", useIsotopeCode));
        textLines.add(String.format("useMercuryCode = %1$s", useMercuryCode));
        textLines.add("");
        textLines.add(gS.reportConfiguration());
        textLines.add("");
        textLines.add("= Disturbance Models Summary:");
        textLines.add(disturbanceMgr.getCurrentModelsText());
        textLines.add("");
        textLines.add("= Cell Data Output Summary:");
        textLines.add(cellWriterMgr.getCurrentWritersText());
        textLines.add("");
        textLines.add("= Spatial Data Map Output Summary:");
        textLines.add(sdWriterMgr.getCurrentWritersText(gS));
        textLines.add("");
        return textLines;
    }

    /**
     * Called at each year end. The first call opens the file and writes the header row; each call
     * then writes one row per day of the year just finished.
     */
    public void writePerDayContaminantResults() {
        if (contaminants.isEmpty()) {
            return;
        }
        // Starts at -1, so a failure before the day loop reports Day=-1 in the warning.
        int iDay = -1;
        ISimulatorClock clock = gS.getClock();
        String fileName = DAILY_CONTAMINANTS_RESULTS_FILENAME + CSV_FILE_EXTENSION;
        try {
            // Open the file and write the header row on first use.
            if (opsPerDayData == null) {
                // The header and its columnHeaders entries are built only once, so later calls
                // rely on the same contaminants and column layout.
                FileOutputStream ostrm = new FileOutputStream(gS.getOutputFullName(fileName));
                opsPerDayData = new PrintWriter(ostrm);
                StringBuilder sb = new StringBuilder();
                sb.append("Loop");
                sb.append(",Step");
                sb.append(",Year");
                sb.append(",Day");
                for (IContaminantModel contaminant : contaminants) {
                    for (TemporalData dailyData : contaminant.getTemporalDataResultsColumns()) {
                        int numberOfLayers = dailyData.getLayerCount();
                        for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
                            // Layer numbers in headers are 1-based. Only AVERAGE_PER_CELL columns
                            // get the delineated-average suffix, while SCALAR and SUM_OF_CELLS use
                            // the plain column text.
                            if (dailyData.getValueContext() == TemporalData.ValueContext.SCALAR) {
                                String headerText = dailyData.getColumnText(iLayer + 1);
                                sb.append(",").append(headerText);
                                columnHeaders.add(headerText);
                            } else if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
                                String headerText = dailyData.getColumnText(TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText(), iLayer + 1);
                                sb.append(",").append(headerText);
                                columnHeaders.add(headerText);
                            } else if (dailyData.getValueContext() == TemporalData.ValueContext.SUM_OF_CELLS) {
                                String headerText = dailyData.getColumnText(iLayer + 1);
                                sb.append(",").append(headerText);
                                columnHeaders.add(headerText);
                            }
                        }
                    }
                }
                opsPerDayData.println(sb.toString());
            }
            float cellSize = gS.getCellSize();
            double dCellArea = gS.getCellArea();
            double dSidCount = gS.getSidCount();
            int syear = clock.getStartYear();
            // The loop number is written 1-based.
            int curLoop = clock.getLoop() + 1;
            int curYear = clock.getYear();
            // startAt is the offset of this year's first day from the simulation start. It is 0 in
            // the start year and otherwise the day count returned for the years before this one.
            int startAt = (syear == curYear) ? 0 : SimulatorClock.getDayCount(syear, curYear - 1);
            int emitCount = clock.getDaysInYear();
            // The clock is on the year's last step, so the rows cover the year's steps. For
            // example, step 729 with 365 days gives a base of 365, numbering the rows 365 to 729.
            int stepBase = clock.getStep() + 1 - clock.getDaysInYear();
            for (iDay = 0; iDay < emitCount; iDay++) {
                int iSim = stepBase + iDay;
                int iNow = startAt + iDay;
                StringBuilder sb = new StringBuilder();
                sb.append(curLoop);
                sb.append(",").append(iSim);
                sb.append(",").append(curYear);
                sb.append(",").append(iDay + 1);
                int columnIndex = 0;
                for (IContaminantModel contaminant : contaminants) {
                    for (TemporalData dailyData : contaminant.getTemporalDataResultsColumns()) {
                        // Data holding more than one year of values is indexed by day since simulation start.
                        int index = (dailyData.getElementCount() > 366) ? iNow : iDay;
                        for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
                            // Read by layer from this column's data, at either the year day or the
                            // day since simulation start.
                            double poolValue = dailyData.getValueFlt(index, iLayer);
                            String headerKey = columnHeaders.get(columnIndex);
                            // Dependency contributions are looked up by the column header text and
                            // the day of the year.
                            Pair<Float, Float> allContributions = gS.dependencyData.GetTotalDailySidCountAndValue(headerKey, iDay, cellSize);
                            double contributorSidTotal = allContributions.getLeft().floatValue();
                            double contributorPoolTotal = allContributions.getRight().floatValue();
                            // Include contributions of any dependent outlets.
                            if (gS.dependencyData.NumberOfDependentOutlets() > 0) {
                                if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
                                    // Weighted average. For example, a value of 2.0 over 100 cells
                                    // plus a contribution of 60 over 20 cells gives (200 + 60) /
                                    // 120 ≈ 2.167.
                                    poolValue = (poolValue * dSidCount + contributorPoolTotal) / (dSidCount + contributorSidTotal);
                                } else {
                                    if (dailyData.getValueContext() == TemporalData.ValueContext.SUM_OF_CELLS) {
                                        // A per-cell sum is scaled by the cell area before the
                                        // contributions are added; a SCALAR value gets the
                                        // contributions added unscaled.
                                        poolValue *= dCellArea;
                                    }
                                    poolValue += contributorPoolTotal;
                                }
                            }
                            sb.append(",").append(poolValue);
                            columnIndex++;
                        }
                    }
                }
                opsPerDayData.println(sb.toString());
            }
            // PrintWriter does not throw on write errors. checkError flushes and reports them, and
            // here it is turned into an exception so the warnings below are logged.
            if (opsPerDayData.checkError()) {
                throw new IOException();
            }
        } catch (Exception ex) {
            // On failure the stack trace is printed, two warnings are logged and the writer is
            // closed.
            ex.printStackTrace();
            String warnMsg = "Caught an exception trying to write daily contaminant results at Day=" + iDay;
            anonLogger.warning(warnMsg);
            warnMsg = "Results file \"" + fileName + "\" may be missing or incomplete.";
            anonLogger.warning(warnMsg);
            if (opsPerDayData != null) {
                opsPerDayData.close();
            }
        }
    }

    /**
     * Resetting to null means a later call to writePerDayContaminantResults would open a new file
     * with a new header.
     */
    public void closeAllOutputFiles() {
        if (opsPerDayData != null) {
            opsPerDayData.close();
            opsPerDayData = null;
        }
    }

    public List<CellDataWriter> getWritersAt(int cellX, int cellY) {
        return cellWriterMgr.getWritersAt(cellX, cellY);
    }

    /**
     * The blending and stream temperature calls are thin delegates to streamTemperatureMgr, which
     * is null until initForSetup runs.
     */
    public void resetBlendingTerms() {
        streamTemperatureMgr.resetBlendingTerms();
    }

    public void gatherBlendingTerms(int iCell, int iAdjacent, double qin) {
        streamTemperatureMgr.gatherBlendingTerms(iCell, iAdjacent, qin, this);
    }

    public void computeFinalBlending(int iCell) {
        streamTemperatureMgr.computeFinalBlending(iCell, this);
    }

    public void updateStreamTemperature(int iCell, ISimulatorClock clock) {
        streamTemperatureMgr.updateStreamTemperature(iCell, clock, this);
    }

    // Spatial data accessor names (and their layer counts) that get end state writers in addition to the data pools.
    private static final Map<String, Integer> endStartSpatialDataAccessors = new HashMap<String, Integer>();

    static {
        // Accessor names listed here get end-state writers in addition to the provider pools, with
        // one writer per layer given as the value.
        endStartSpatialDataAccessors.put("SnowDepth", 1);
    }

    /**
     * A layer suffix is added only for multi-layer sources. For example, "P" with layer index 1 of
     * 4 gives "P, 2", and "P" with a count of 1 gives "P".
     */
    protected static String getSpatialSourceText(String poolKeyText, int iLayer, int layerCount) {
        return (layerCount > 1) ? poolKeyText + ", " + (iLayer + 1) : poolKeyText;
    }

    /**
     * Adds one SpatialEndStateWriter group to simConfig, active only on the given loop, year and
     * day. Output goes untrimmed to the end-state directory, with values outside the watershed
     * allowed.
     */
    protected static void addEndStateSpatialWriter(ISimulatorConfiguration simConfig, String subKeyText, String spatialSourceText,
            File endStateSpatialDataFullDir, int endLoop, int endYear, int endJday) {
        String modelName = SpatialEndStateWriter.class.getName();
        String groupKeyText = ISimulatorConfiguration.GroupKey.SPATIAL_WRITER.getKeyText();
        simConfig.addGroupData(ISimulatorConfiguration.GroupKey.SPATIAL_WRITER, subKeyText, modelName);
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeSpatialDataSources"), spatialSourceText);
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveLoops"), String.valueOf(endLoop));
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveYears"), String.valueOf(endYear));
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveJdays"), String.valueOf(endJday));
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeResultsLocation"), endStateSpatialDataFullDir.getPath());
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "trimOutputToWatershedBoundary"), "false");
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "allowNonWatershedCellValues"), "true");
    }

    /**
     * Configures one end-state writer per layer of every provider pool and every listed accessor,
     * all active on the final day of the run. Any failure throws and stops initForRun.
     */
    protected void initializeEndStateSpatialDataWriters(ISimulatorConfiguration simConfig) {
        try {
            anonLogger.config(String.format("Configuring End-State Spatial Data Writers: STARTED at %1$s", Utils.getRealtimeStamp()));
            // The key holds the layer number and the layer count. For example, layer 2 of a
            // four-layer pool becomes "name_L2_of_4".
            String keyFmt = "%1$s_L%2$s_of_%3$s";
            String clockGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
            String clockSubKeyText = "VelmaInputs.properties";
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and
            // the catch below turns it into a setup failure.
            String loopText = simConfig.getProperty(simConfig.getKeyText(clockGroupKeyText, clockSubKeyText, "numberOfLoops"));
            int endLoop = Integer.parseInt(loopText);
            String yearText = simConfig.getProperty(simConfig.getKeyText(clockGroupKeyText, clockSubKeyText, "eyear"));
            int endYear = Integer.parseInt(yearText);
            // The writers are active on the last day of the final year.
            int endJday = ((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(endYear) ? 366 : 365;
            int configCount = 0;
            for (ISpatialDataProvider iProvider : availableSpatialDataProviders) {
                for (String poolKeyText : iProvider.getSpatialDataPoolKeyNames()) {
                    SpatialData pool = iProvider.getSpatialDataPool(poolKeyText);
                    // Layered pools get one writer per global state layer; other pools get one
                    // writer.
                    int layerCount = pool.isLayered() ? gS.getLayerCount() : 1;
                    for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                        // configCount counts writer groups, one per pool layer, so a pool with
                        // four layers adds four.
                        String subKeyText = String.format(keyFmt, pool.getKeyText(), iLayer + 1, layerCount);
                        String spatialSourceText = getSpatialSourceText(pool.getKeyText(), iLayer, layerCount);
                        addEndStateSpatialWriter(simConfig, subKeyText, spatialSourceText, endStateSpatialDataFullDir, endLoop, endYear, endJday);
                        configCount++;
                    }
                }
            }
            // Accessors use their map name as both the key and the source, so "SnowDepth" adds one
            // writer.
            for (Map.Entry<String, Integer> accessorEntry : endStartSpatialDataAccessors.entrySet()) {
                String accessorName = accessorEntry.getKey();
                int layerCount = accessorEntry.getValue();
                for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                    String subKeyText = String.format(keyFmt, accessorName, iLayer + 1, layerCount);
                    String spatialSourceText = getSpatialSourceText(accessorName, iLayer, layerCount);
                    addEndStateSpatialWriter(simConfig, subKeyText, spatialSourceText, endStateSpatialDataFullDir, endLoop, endYear, endJday);
                    configCount++;
                }
            }
            anonLogger.config(String.format("Configuring End-State Spatial Data Writers: configured %1$s files", configCount));
            anonLogger.config(String.format("Configuring End-State Spatial Data Writers:    DONE at %1$s", Utils.getRealtimeStamp()));
        } catch (Exception ex) {
            // Logged at config level, then rethrown, so initForRun stops here.
            anonLogger.config(String.format("Configuring End-State Spatial Data Writers:  FAILED at %1$s", Utils.getRealtimeStamp()));
            throw new RuntimeException("FAIL: Exception While Configuration End-State Spatial Data Writers", ex);
        }
    }

    /**
     * Adds a ModifySpatialDataByMapDisturbanceModel group that replaces one pool layer with the
     * map's values. It acts at step start, on loop 1, on day 1 of the given start year.
     */
    protected static void addStartStateSpatialReader(ISimulatorConfiguration simConfig, String subKeyText, String spatialDataTargetName,
            int spatialDataTargetLayer, File spatialDataSourceFile, String startYearText) {
        String groupKeyText = ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL.getKeyText();
        String modelName = ModifySpatialDataByMapDisturbanceModel.class.getName();
        simConfig.addGroupData(ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL, subKeyText, modelName);
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "spatialDataName"), spatialDataTargetName);
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "spatialDataLayer"), String.valueOf(spatialDataTargetLayer));
        // Backslashes are changed to forward slashes, so the stored path uses one separator style.
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "spatialDataFileFullName"), spatialDataSourceFile.getPath().replace("\\", "/"));
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveLoops"), "1");
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveYears"), startYearText);
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveJdays"), "1");
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "setCellOutcome"),
                ModifySpatialDataByMapDisturbanceModel.CellOutcome.REPLACE.toString());
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "setMapValueMode"),
                ModifySpatialDataByMapDisturbanceModel.MapValueMode.VALUE.toString());
        // Acting at step start means the map is applied during the first day's start phase, before
        // any process hook reads the pool.
        simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "occursAtStepStart"), "true");
    }

    /**
     * Turns every recognised map file in the start-state directory into a disturbance that
     * replaces one pool layer on the first day. Any exception, including a null result from
     * listFiles when the path is not a readable directory, is logged and ends the setup.
     */
    protected void initializeStartStateSpatialDataReaders(ISimulatorConfiguration simConfig) {
        final String logMessagePrefix = "Configuring Start-State SetSpatialData Disturbances:";
        // An empty path is treated like null, and the whole setup is skipped.
        if (startStateSpatialDataFullDir != null && !startStateSpatialDataFullDir.getPath().isEmpty()) {
            try {
                anonLogger.config(String.format("%1$s STARTED at %2$s", logMessagePrefix, Utils.getRealtimeStamp()));
                // Relative locations are resolved against the input data location.
                if (startStateSpatialDataFullDir != null && !startStateSpatialDataFullDir.isAbsolute()) {
                    startStateSpatialDataFullDir = new File(gS.getInputFullName(startStateSpatialDataFullDir.getPath()));
                }
                String subKeyTextFmt = "Initialize_%1$s_L%2$s";

                // Gather the names of all spatial data pools and layered data fields that can be initialized.
                Set<String> availableKeyNames = new HashSet<String>();
                for (ISpatialDataProvider iProvider : availableSpatialDataProviders) {
                    for (String poolKeyName : iProvider.getSpatialDataPoolKeyNames()) {
                        SpatialData pool = iProvider.getSpatialDataPool(poolKeyName);
                        // Layered pools are counted here with four layers each, producing keys
                        // such as "Initialize_P_L1" through "Initialize_P_L4".
                        int layerCount = pool.isLayered() ? 4 : 1;
                        for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                            availableKeyNames.add(String.format(subKeyTextFmt, pool.getKeyText(), iLayer + 1));
                        }
                    }
                    // getDeclaredFields returns the provider class's own fields only, not
                    // inherited ones. A field whose declared type is exactly ILayeredDataFlt also
                    // becomes a target, keyed by the field's name.
                    Class<?> iProviderClass = iProvider.getClass();
                    for (Field field : iProviderClass.getDeclaredFields()) {
                        field.setAccessible(true);
                        if (field.getType().equals(ILayeredDataFlt.class)) {
                            ILayeredDataFlt iLayeredData = (ILayeredDataFlt) field.get(iProvider);
                            int layerCount = iLayeredData.getLayerCount();
                            for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                                availableKeyNames.add(String.format(subKeyTextFmt, field.getName(), iLayer + 1));
                            }
                        }
                    }
                }
                anonLogger.config(String.format("%1$s found %2$s spatial data pools available for initialization",
                        logMessagePrefix, availableKeyNames.size()));

                File[] availableFiles = startStateSpatialDataFullDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Only regular files whose name has the writer's output prefix and whose
                        // path ends with the writer's output extension are considered.
                        return f.isFile() && f.getName().startsWith(SpatialDataWriter.OUTPUT_FILE_PREFIX_ELEMENT)
                                && f.getPath().endsWith(SpatialDataWriter.OUTPUT_FILE_EXTENSION);
                    }
                });
                // listFiles returns null when the path is not a readable directory; reading its
                // length then throws, and the catch ends setup.
                anonLogger.config(String.format("%1$s found %2$s possible source files", logMessagePrefix, availableFiles.length));

                String clockGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
                String clockSubKeyText = "VelmaInputs.properties";
                // The start year text is passed through unparsed as the disturbance's active year.
                String startYearText = simConfig.getProperty(simConfig.getKeyText(clockGroupKeyText, clockSubKeyText, "syear"));
                int configCount = 0;
                for (File aFile : availableFiles) {
                    String[] fileNameElements = SpatialDataWriter.getDataFileNameElements(aFile.getName());
                    if (fileNameElements != null) {
                        String dataSourceName = fileNameElements[0];
                        String dataSourceLayer = fileNameElements[1];
                        // The writer's zero-based layer index becomes 1-based. An unrecognized
                        // layer that yields a negative index becomes 0 or less and is rejected
                        // below.
                        int dataSourceIndex = SpatialDataWriter.getSpatialDataLayerIndex(dataSourceLayer) + 1;
                        // Only layers 1 to 4 are accepted, matching the keys built above.
                        if (dataSourceIndex > 0 && dataSourceIndex <= 4) {
                            String subKeyText = String.format(subKeyTextFmt, dataSourceName, dataSourceIndex);
                            if (availableKeyNames.contains(subKeyText)) {
                                addStartStateSpatialReader(simConfig, subKeyText, dataSourceName, dataSourceIndex, aFile, startYearText);
                                configCount++;
                                // The key is removed once used, so each pool layer gets at most
                                // one initialization file. listFiles has no guaranteed order, so
                                // with two matching files either one may be picked.
                                availableKeyNames.remove(subKeyText);
                            }
                        }
                    }
                }
                anonLogger.config(String.format("%1$s configured %2$s spatial data initialization disturbances", logMessagePrefix, configCount));

                // Report the pools that have no initialization file.
                if (!availableKeyNames.isEmpty()) {
                    // Every pool layer left without a file is reported as a warning; in lint mode
                    // these warnings become lint results.
                    anonLogger.warning(String.format("%1$s no configuration data for %2$s spatial data pools",
                            logMessagePrefix, availableKeyNames.size()));
                    StringBuilder sb = new StringBuilder();
                    for (String subKeyText : availableKeyNames) {
                        if (sb.length() != 0) sb.append(", ");
                        sb.append(subKeyText.replace("Initialize_", ""));
                    }
                    anonLogger.warning(String.format("%1$s missing spatial data pools are %2$s", logMessagePrefix, sb.toString()));
                }
                anonLogger.config(String.format("%1$s    DONE at %2$s", logMessagePrefix, Utils.getRealtimeStamp()));
            } catch (Exception ex) {
                anonLogger.config(String.format("%1$s  FAILED at %2$s", logMessagePrefix, Utils.getRealtimeStamp()));
                // Any exception, including a null file list, is logged at config level and
                // rethrown, which stops initForRun.
                throw new RuntimeException("FAIL: Exception While Configuring Start-State SetSpatialData Disturbances", ex);
            }
        }
    }
}
