package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AnnualResultsBuilder;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VelmaSimulatorEngine extends Observable
{
    /**
     * Runs the chemistry of one watershed cell as a thread-pool task. All tasks for a day share
     * one stepState and one summaryData list. An exception from a cell is caught and dropped here,
     * so the other cells and the day's processEnd still run.
     */
    class ChemistryRunner implements Runnable
    {
        private VelmaSimulatorEngine engine;
        private ISimulatorClock clock;
        private int iCell;
        private int nlayers;
        private LocalStepState stepState;
        private List<IChemicalProcess> processes;
        private List<IChemicalProcessSummaryData> summaryData;

        public ChemistryRunner(VelmaSimulatorEngine engine, ISimulatorClock clock, int iCell, int nlayers, LocalStepState stepState,
                               List<IChemicalProcess> processes, List<IChemicalProcessSummaryData> summaryData)
        {
            this.engine = engine;
            this.clock = clock;
            this.iCell = iCell;
            this.nlayers = nlayers;
            this.stepState = stepState;
            this.processes = processes;
            this.summaryData = summaryData;
        }

        @Override
        public void run()
        {
            try
            {
                this.engine.stepChemistryByDay(this.clock, this.iCell, this.nlayers, this.stepState, this.processes, this.summaryData);
            }
            catch(Exception ex)
            {
            }
        }
    }

    class LateralTransportRunner implements Runnable
    {
        private VelmaSimulatorEngine engine;
        private ISimulatorClock clock;
        private int iCell;
        private LocalStepState stepState;
        private List<ILateralTransport> transport;

        public LateralTransportRunner(VelmaSimulatorEngine engine, ISimulatorClock clock, int iCell, LocalStepState stepState,
                               List<ILateralTransport> transport)
        {
            this.engine = engine;
            this.clock = clock;
            this.iCell = iCell;
            this.stepState = stepState;
            this.transport = transport;
        }

        @Override
        public void run()
        {
            try
            {
                this.engine.stepLateralTransportByDay(this.clock, this.iCell, this.stepState, this.transport);
            }
            catch(Exception ex)
            {
            }
        }
    }

    class VerticalTransportRunner implements Runnable
    {
        private VelmaSimulatorEngine engine;
        private ISimulatorClock clock;
        private int iCell;
        private LocalStepState stepState;
        private List<IVerticalTransport> transport;

        public VerticalTransportRunner(VelmaSimulatorEngine engine, ISimulatorClock clock, int iCell, LocalStepState stepState,
                                      List<IVerticalTransport> transport)
        {
            this.engine = engine;
            this.clock = clock;
            this.iCell = iCell;
            this.stepState = stepState;
            this.transport = transport;
        }

        @Override
        public void run()
        {
            try
            {
                for (IVerticalTransport ivt : this.transport) {
                    ivt.verticalFlow(this.iCell, this.stepState, this.clock, this.engine);
                }
            }
            catch(Exception ex)
            {
            }
        }
    }


    // Output File Names, Extensions, and path fragments
    public static final String DATA_RELATIVE_SUBPATH = "../data/";
    public static final String STARTUPS_FILENAME            = "VelmaStartups";
    public static final String CONFIG_REPORT_FILENAME       = "ConfigurationReport";
    public static final String FULL_CONFIG_FILENAME         = "SimulationConfiguration";
    public static final String DEM_STATE_FILENAME           = "DemState";
    public static final String COVER_STATE_FILENAME         = "CoverState";
    public static final String SOIL_STATE_FILENAME          = "SoilState";
    public static final String ANNUAL_REPORT_FILENAME       = "AnnualResults";

    public static final String PROP_FILE_EXTENSION          = ".properties";
    public static final String TEXT_FILE_EXTENSION          = ".txt";
    public static final String CSV_FILE_EXTENSION           = ".csv";
    public static final String XML_FILE_EXTENSION           = ".xml";


    @Deprecated
    protected String startupsFullName;
    protected String configurationReportFullName;
    protected GlobalState gS;

    @Description({
            "Fully-qualified path to the directory containing input data directories.",
            "When left unspecified or commented-out, defaults to the \"../data/\" subdirectory",
            "of SiVelma's installation directory.",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    private String inputDataLocationRootName = "";

    @Description({
            "The name of a subdirectory of the inputDataLocationRootName directory",
            "that contains the set of input data for a specific simulation run.",
            "When left unspecified or commented-out, defaults to \"\".",
            "(I.e. SiVelma will look for input data in the inputDataLocationRootName directory itself)",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    private String inputDataLocationDirName = "";

    @Description({
            "The name of an optional subdirectory of the inputDataLocationDirName directory",
            "that is assumed to be the default location for Disturbance Model input data files.",
            "When left unspecified or commented-out, defaults to signal \"no subdirectory\".",
            "(I.e. the inputDataLocationDirName directory itself is assumed to be the default location.)",
            "NOTE:",
            "When loading (legacy configuration data) from *.properties files, this subdirectory MUST exist,",
            "and any/all disturbance model .properities files MUST be located there.",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    private String disturbanceModelsDirName = "";

    @Description({
            "The name of an optional subdirectory of the inputDataLocationDirName directory",
            "that contains cell data output file writer *.properties files.",
            "When left unspecified or commented-out, defaults to signal \"no data\".",
            "(I.e. no Disturbance modelers are specified for the simulation.)",
            "NOTE:",
            "This property is ONLY used when loading from *.properties files.",
            "When cell data writers are specified in directly in a simulator configuration .xml file",
            "this property is completely ignored.",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    private String cellFileWritersDirName = "";

    @Description({
            "The name of an optional subdirectory of the inputDataLocationDirName directory",
            "that contains spatial data output file writers.",
            "When left unspecified or commented-out, defaults to signal \"no data\".",
            "(I.e. no spatial data output file writers are specified for the simulation.)",
            "NOTE:",
            "This property is ONLY used when loading from *.properties files.",
            "When cell data writers are specified in directly in a simulator configuration .xml file",
            "this property is completely ignored.",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    private String spatialFileWritersDirName = "";

    @Description({
            "When this property is set = false, the standard Water Balance code is used.",
            "When set = true, an experimental version of the Water Balance code is used.",
            "Leave this value alone unless you are testing the experimental Water Balance code.",
            ""})
    @InitializationDefault("false")
    @Startup
    boolean useExperimentalHydrologyCode;

    @Description({
            "When this property is set = false, the standard PSM code is used.",
            "When set = true, an experimental version of the PSM code is used.",
            "Leave this value alone unless you are testing the experimental PSM code.",
            ""})
    @InitializationDefault("false")
    @Startup
    boolean useExperimentalPsmCode;

    @Description({
            "When this property is set = false, simulator code associated with Mercury tracking is NOT used.",
            "When set = true, simulator code associated with Mercury tracking is used.",
            "Leave this value alone unless you are running Mercury simulations, and have configured all",
            "the required, additional Mercury-specific input data files.",
            ""})
    @InitializationDefault("false")
    @Startup
    boolean useMercuryCode;

    @Description({
            "When this property is set = true, the specified output directory is ignored.",
            "NO results or log files are written, and any specified spatial or cell data writers are skipped.",
            "Leave this value alone (it will default to false) unless you really need to suppress all output.",
            "This property is intended for use by automated calibration and sensitivity analysis batch-launchers.",
            ""})
    @InitializationDefault("false")
    @Startup
    boolean suppressAllOutputFiles;


    @Description({
            "When this property is set true, additional daily results are collected (e.g. daily denitrification water scalar values per layer).",
            "When it is set false, the same additional daily results are NOT collected, which can save run-time memory.",
            "This property exists because some daily results are primarily useful during Calibration runs.",
            "In theory, once a small watershed in a given DEM is calibrated, a larger watershed in the same DEM can be run with the same calibration.",
            "Setting this property = false at that point should allow make more run-time memory available for the larger watershed area.",
            "This property is set true by default, and in practice, it should be safe to leave it that way unless a given simulation run runs out of memory.",
            ""})
    @InitializationDefault("true")
    @Startup
    boolean collectCalibrationData;


    //
    // ************************************************************************
    // +++ BEGIN ++ Special Processing for endStateSpatialDataFullDir
    // ************************************************************************
    //
    @Description({
            "(OPTIONAL) Set the value of this property to a valid directory location to make the simulator save every spatial data pool's final state",
            "to individual spatial data output (.asc) files at the end of the simulation run. The spatial data files are written to the specified location.",
            "The location name's value may be a fully-qualified path + directory name, a partial-path + directory name, or simply a directory name.",
            "Partially-specified paths and simple directory names are assumed to be relative to (i.e. reside underneath)",
            "the specified inputDataLocationRootName/inputDataLocationDirName properties specified for the simulation run.",
            "A location name that does not already exist in the filesystem will be created before any spatial data is written to it.",
            "Leaving this property unspecified (its default) is a valid configuration choice.",
            "Be aware that specifying this option will create a significant number of spatial data output files; be certain you have sufficient disk space.",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    void setEndStateSpatialDataLocationName(String propertyText) {
        // NOTE: Although the "propertyText" is the name of a directory,
        //       it is stored in a File object so that it can be
        //       immediately utilized when the End State spatial data
        //       are written to individual output files during cleanup.
        this.endStateSpatialDataFullDir = null;
        // Null or empty text leaves the field null, which turns the end-state feature off in
        // setup, run and relocation.
        try
        {
            if (!Utils.isNullOrEmpty(propertyText))
            {
                this.endStateSpatialDataFullDir = new File(propertyText);
            }
        }
        catch(Exception ex) {
            this.endStateSpatialDataFullDir = null;
            throw new RuntimeException("setEndStateSpatialDataLocationName FAILED: propertyText=\""+propertyText+"\"");
        }
    }
    protected File endStateSpatialDataFullDir = null;
    //
    // ************************************************************************
    // +++   END ++ Special Processing for endStateSpatialDataFullDir
    // ************************************************************************
    //




    //
    // ************************************************************************
    // +++ BEGIN ++ Special Processing for spatialPoolMapStartState
    // ************************************************************************
    //
    @Description({
            "(OPTIONAL) Set the value of this property to a valid directory location containing spatial data map files",
            "At simulation start up, any files recognized as containing appropriate spatial data pool values are used as initialization input for those pools.",
            "Partially-specified paths and simple directory names are assumed to be relative to (i.e. reside underneath)",
            "the specified inputDataLocationRootName/inputDataLocationDirName properties specified for the simulation run.",
            "Leaving this property unspecified (its default) is a valid configuration choice.",
            ""})
    @InitializationDefault("")  // i.e. Empty
    @Startup
    void setStartStateSpatialDataLocationName(String propertyText) {
        // NOTE: Although the "propertyText" is the name of a directory,
        //       it is stored in a File object so that it can be
        //       immediately utilized when the Start State spatial data
        //       are read from individual input files during setup.
        this.startStateSpatialDataFullDir = null;
        // Null or empty text leaves the field null, which turns start-state loading off during
        // setup.
        try
        {
            if (!Utils.isNullOrEmpty(propertyText))
            {
                this.startStateSpatialDataFullDir = new File(propertyText);
            }
        }
        catch(Exception ex) {
            this.startStateSpatialDataFullDir = null;
            throw new RuntimeException("setStartStateSpatialDataLocationName FAILED: propertyText=\""+propertyText+"\"");
        }
    }
    protected File startStateSpatialDataFullDir = null;
    //
    // ************************************************************************
    // +++   END ++ Special Processing for spatialPoolMapStartState
    // ************************************************************************
    //






    @Description({
            "Use this text field to jot down any notes you need to make about this particular simulation configuration."
            })
    @InitializationDefault("")  // i.e. Empty
    @Startup
    String notesText = "";


    DisturbanceModelManager modelMgr;
    SpatialDataWriterManager sdWriterMgr;
    CellDataWriterManager cellWriterMgr;
    List<IChemicalProcess> icpList;
    List<IVerticalTransport> ivtList;
    List<ILateralTransport> iltList;
    Psm4dLsr psm4dlsr;
    Mercury mercury;

    public VelmaSimulatorEngine() {
        this(null);
    }

    public VelmaSimulatorEngine(String startupFullName)
    {
        this.gS = new GlobalState();
        this.modelMgr = new DisturbanceModelManager();
        this.cellWriterMgr = new CellDataWriterManager();
        this.sdWriterMgr = null; // need dimensions to construct this object!
        this.icpList = new ArrayList<IChemicalProcess>();
        this.ivtList = new ArrayList<IVerticalTransport>();
        this.iltList = new ArrayList<ILateralTransport>();
        // A null name is stored as an empty string.
        this.startupsFullName = (startupFullName == null) ? "" : startupFullName;
    }

    public GlobalState getGlobalState() {
        return this.gS;
    }

    public Logger getLogger() {
        return GlobalState.anonLogger;
    }

    public int getDistrubanceModelCount() {
        return this.modelMgr.size();
    }
    public List<String> getDisturbanceModelsTextList() {
        return this.modelMgr.getCurrentModelsShortTextList();
    }
    public int getSpatialWritersCount() {
        return (this.sdWriterMgr == null) ? 0 : this.sdWriterMgr.size();
    }
    public int getCellWritersCount() {
        return this.cellWriterMgr.size();
    }

    public void initForSimulation(ISimulatorConfiguration simConfig) throws Exception
    {
        // Call both the standard Initialization methods in succession.
        this.initForSetup(simConfig);
        // Setup must run first, because run initialization writes reports that need the writer
        // managers built in setup.
        this.initForRun(simConfig);
    }

    public void initForSetup(ISimulatorConfiguration simConfig) throws Exception
    {
        GlobalState.anonLogger.config("Starting model setup run ...");

        // initializeStartups returns false rather than throwing. The exception below turns that
        // into a hard stop, so nothing else is initialized without Startup values.
        boolean okStartups = this.initializeStartups(simConfig);
        // Don't try to initialize ANYTHING else if the mandatory Startups data aren't ready to go!
        if (!okStartups)
        {
            String exMsg = "Startups file initialization failed.";
            GlobalState.anonLogger.severe(exMsg);
            throw new Exception(exMsg);
        }
        else
        {
            // NOTE: We don't "initializeStartups" on the GlobalState
            //       object, so we have to pass the Startup values from
            //       the engine to the GlobalState object.
            this.gS.setAllOutputFileSupression(this.suppressAllOutputFiles);
            this.gS.setCollectCalibrationData(this.collectCalibrationData);
        }

        // Later steps resolve input-relative names through this location, such as the disturbance
        // model directory and the start-state directory.
        this.gS.initializeInputDataLocation(simConfig);

        boolean okCalibration = this.gS.initializeCalibration(simConfig);
        if (!okCalibration)
        {
            String exMsg = "Global State Calibration initialization failed.";
            GlobalState.anonLogger.severe(exMsg);
            throw new Exception(exMsg);
        }

        this.gS.initializeInputs(simConfig);

        // An existing PSM model is reused. It is always first in all three process lists, with
        // Mercury second when enabled. That list order is the order the two run in within every
        // chemistry and transport phase.
        if (this.psm4dlsr == null)
            this.psm4dlsr = new Psm4dLsr();
        this.icpList.add(this.psm4dlsr);
        this.ivtList.add(this.psm4dlsr);
        this.iltList.add(this.psm4dlsr);

        if (this.useMercuryCode)
        {
            this.mercury = new Mercury();
            boolean okInit = this.mercury.initialize(simConfig);
            if (!okInit)
            {
                String exMsg = "Mercury Model Calibration initialization failed.";
                GlobalState.anonLogger.severe(exMsg);
                throw new Exception(exMsg);
            }
            this.icpList.add(this.mercury);
            this.ivtList.add(this.mercury);
            this.iltList.add(this.mercury);
        }

        if (this.endStateSpatialDataFullDir != null) {
            // This runs before the spatial writers are loaded from simConfig further down, so the
            // SPATIAL_WRITER entries it adds become part of that configuration. It also needs
            // gS.initializeInputs to have run, because it reads the layer count.
            this.initializeEndStateSpatialDataWriters(simConfig);
        }

        if (this.startStateSpatialDataFullDir != null) {
            // Start-state readers add DISTURBANCE_MODEL entries to simConfig, so they must run
            // before initializeDisturbanceModels loads models from simConfig. They also come after
            // initializeInputDataLocation, because relative locations are resolved against that
            // location.
            this.initializeStartStateSpatialDataReaders(simConfig);
        }

        this.initializeDisturbanceModels(this.disturbanceModelsDirName, simConfig);
        this.initializeCellDataWriters(this.cellFileWritersDirName, simConfig);

        // NOTE: Spatial Data requires DataSources configured by "addGroupData" before
        // it can be initialized. This means that ALL disturbance models MUST be configured
        // before any Spatial Data Writers can be configured.
        this.sdWriterMgr = new SpatialDataWriterManager(gS.ncol, gS.nrow, gS.getLayerCount());
        this.initializeSpatialDataWriters(this.spatialFileWritersDirName, simConfig);

        GlobalState.anonLogger.config("... model setup complete.");
        GlobalState.anonLogger.config(Utils.getMemorySnapshotText());
    }

    public void initForRun() throws Exception {
        this.initForRun(null);
    }

    public void initForRun(ISimulatorConfiguration simConfig) throws Exception
    {
        GlobalState.anonLogger.config("Starting initialization for model run ...");

        if (this.suppressAllOutputFiles)
        {
            GlobalState.anonLogger.warning("Supression of ALL output files is ACTIVE!");
            GlobalState.anonLogger.warning("No spatial, cell-specific, or daily results files will be written.");
        }

        this.gS.initializeForRun(simConfig);

        //
        // ************************************************************************
        // BEGIN ++ Special Initialization for inputDataLocation associated properties
        // ************************************************************************
        //
        if (this.endStateSpatialDataFullDir != null) {
            try {
                // NOTE: When a relative path is specified, it is assumed to be a subdirectory
                //       inside the Simulator's (GLobalState.gS) Output Directory.
                // --- Check for any unspecified or fully-specified paths:
                if ((this.endStateSpatialDataFullDir != null) && !this.endStateSpatialDataFullDir.isAbsolute()) {
                    this.endStateSpatialDataFullDir = new File(this.gS.getOutputFullName(
                        this.endStateSpatialDataFullDir.getPath(), false)
                    );
                }
                if (!this.endStateSpatialDataFullDir.exists()) {
                    // This endStateSpatialDataFullDir object DOES NOT (yet) exist. Attempt to create it!
                    // NOTE: This file IO error should be highly unlikely ...
                    boolean builtOK = this.endStateSpatialDataFullDir.mkdirs();
                    // A false return from mkdirs counts as failure even if the directory exists
                    // afterwards.
                    if (!builtOK || !this.endStateSpatialDataFullDir.exists()) {
                        throw new IOException("Failed to create directory: \""+this.endStateSpatialDataFullDir.getPath()+"\"");
                    }
                }
                GlobalState.anonLogger.info(String.format(
                        "Configured End State Spatial Data Location as: \"%1$s\"",
                        this.endStateSpatialDataFullDir.getPath())
                );
            }
            catch(Exception ex) {
                // On any failure the location is dropped, and moveEndStateSpatialDataWriters then
                // skips the relocation. Writers already configured during setup are not removed
                // here.
                this.endStateSpatialDataFullDir = null;
                GlobalState.anonLogger.warning(String.format("Cannot configure End State Spatial Data Location: End State Spatial Data Writers DISABLED"));
            }
        }
        //
        // ************************************************************************
        // END ++ Special Initialization for inputDataLocation associated properties
        // ************************************************************************
        //


        if (this.useExperimentalHydrologyCode) {
            GlobalState.anonLogger.warning("Experimental Water Balance Code ACTIVE!");
        }
        else {
            GlobalState.anonLogger.config("Using Standard Water Balance Code.");
        }

        if (this.useExperimentalPsmCode) {
            GlobalState.anonLogger.warning("Experimental Multi-threaded PSM Code Set, but NOT ACTIVE -- Using Single-threaded PSM Code!");
        }
        else {
            GlobalState.anonLogger.config("Using Single-threaded PSM Code.");
        }


        // Check status and write out run-time configuration info ...
        if (!this.suppressAllOutputFiles)
        {
            // These reports are written after gS.initializeForRun, under the constant names above.
            // combineResultsFiles reads the same names at the end of the run.
            IoUtils.writeToFile(this.reportConfiguration(), this.gS.getOutputFullName(CONFIG_REPORT_FILENAME + TEXT_FILE_EXTENSION));
            IoUtils.writeToFile(this.gS.getDemStateCsvText(), this.gS.getOutputFullName(DEM_STATE_FILENAME + CSV_FILE_EXTENSION));
            IoUtils.writeToFile(this.gS.getSoilStateCsvText(), this.gS.getOutputFullName(SOIL_STATE_FILENAME + CSV_FILE_EXTENSION));
            IoUtils.writeToFile(this.gS.getCoverStateCsvText(), this.gS.getOutputFullName(COVER_STATE_FILENAME + CSV_FILE_EXTENSION));
            // NOTE: Let the configuration write itself out -- design allows handling of different formats, this
            //       Controller/Engine SHOULD NOT have to deal with this stuff!
            if (simConfig != null) {
                simConfig.writeConfigurationToXml(this.gS.getOutputFullName(FULL_CONFIG_FILENAME + XML_FILE_EXTENSION));
                simConfig.writeConfigurationToCsv(this.gS.getOutputFullName(FULL_CONFIG_FILENAME + CSV_FILE_EXTENSION));
            }
        }

        if (this.useMercuryCode)
        {
            // Initialize all the rest of the Mercury stuff ...
            this.mercury.initializeForRun(this.gS);
            if (!this.suppressAllOutputFiles)
            {
                // Mercury Initialization starts with another output file ...
                IoUtils.writeToFile(this.mercury.reportConfiguration(gS), this.gS.getOutputFullName("Mercury_Parameters.txt"));
            }
            GlobalState.anonLogger.warning("Mercury Code ACTIVE!");
        }
        else {
            GlobalState.anonLogger.config("Mercury Code is NOT running.");
        }

        GlobalState.anonLogger.config("... model run initialization complete.");
        GlobalState.anonLogger.config(Utils.getMemorySnapshotText());
    } // end of public void initForRun(ISimulatorConfiguration simConfig)

    // begin of public boolean initializeStartups(ISimulatorConfiguration simConfig)
    public boolean initializeStartups(ISimulatorConfiguration simConfig)
    {
        boolean okInit = true;
        try
        {
            // Looks up the startups key, with VelmaStartups.properties as the default, then fills
            // every @Startup member of this engine from those properties, including the two
            // location setters.
            String startupsPropKey = simConfig.getKeyText("startups", "VelmaStartups.properties");
            Properties startupsProps = simConfig.getProperties(startupsPropKey);
            Utils.initializeObjectProperties(this, Startup.class, InitializationDefault.class, startupsProps);
        }
        catch(Exception e) {
            // Any exception, including one raised by a location setter, is reported as a false
            // return rather than rethrown.
            okInit = false;
            GlobalState.anonLogger.severe("Startups initialization was not completed.");
            GlobalState.anonLogger.severe("Please check the status of the Startups Properties.");
            GlobalState.anonLogger.severe("Exception was:");
            GlobalState.anonLogger.severe(e.getMessage());
        }
        return okInit;
    } // end of public boolean initializeStartups

    // begin of private void initializeDisturbanceModels(String disturbanceModelsDirName, ISimulatorConfiguration simConfig)
    private void initializeDisturbanceModels(String disturbanceModelsDirName, ISimulatorConfiguration simConfig) throws IOException
    {
        // Set default to inputs location and then append any specified sub-directory name
        String defaultDataFileLocation = Utils.isNullOrEmpty(disturbanceModelsDirName) ?
                this.gS.getInputDataLocationDir().getPath() :
                this.gS.getInputFullName(disturbanceModelsDirName);
        this.modelMgr.load(defaultDataFileLocation, simConfig);
        GlobalState.anonLogger.config(this.modelMgr.getCurrentModelsText());
    } // end of private void initializeDisturbanceModels(String disturbanceModelsDirName, ISimulatorConfiguration simConfig)

    private void initializeCellDataWriters(String cellDataWritersDirName, ISimulatorConfiguration simConfig)
            throws IOException
    {
        // With output suppressed no cell writers are loaded. The manager stays empty but is still
        // logged and still called every day.
        if (!this.suppressAllOutputFiles) {
            this.cellWriterMgr.load(this.gS, simConfig);
        }
        GlobalState.anonLogger.config(this.cellWriterMgr.getCurrentWritersText());
    }

    private void initializeSpatialDataWriters(String spatialDataWritersDirName, ISimulatorConfiguration simConfig) throws IOException
    {
        // Spatial Data Writers require additional reference objects for "get" method lookups
        // (the velma engine, its global state and the writer manager)
        Object[] writerGetMethodSources = {
                this,
                gS, // Get Methods are on the engine's gS.
                this.sdWriterMgr  // Get Methods on the spatial data writer manager.
        };
        // With output suppressed the spatial writer manager stays empty, but it still exists, so
        // the daily loop over it runs with nothing to do.
        if (!this.suppressAllOutputFiles) {
            this.sdWriterMgr.load(this.gS, writerGetMethodSources, simConfig);
        }
        GlobalState.anonLogger.config(this.sdWriterMgr.getCurrentWritersText());
    }

    // begin of public void stepByYear()
    public void stepByYear() throws Exception
    {
        try
        {
            ISimulatorClock clock = this.gS.getClock();
            int curYear = clock.getYear();
            GlobalState.anonLogger.log(Level.INFO, "stepByYear: "+clock.getDateString());
            // EXPERIMENT: Keep all lateral data loaded for the year:
            for (Map.Entry<Integer, Map<String, Float>> entry : this.gS.dependencyData.GetDependencyEntrySet())
            {
                // Daily lateral inputs for each non-edge dependency cell are loaded for the whole
                // year before the daily loop uses them; a leap year loads 366 steps.
                int iCell = entry.getKey();

                if (!this.gS.dependencyData.IsEdgeCellData(iCell))
                {
                    // Re-populate daily lateral data per-cell for the complete year.
                    int emitCount = clock.getDaysInYear();
                    this.gS.dependencyData.LoadDailySteps(iCell, emitCount);
                }
            }

            // The loop ends when the clock's year value changes or all loops are done, so one call
            // covers at most one year.
            while(!clock.isAllLoopsDone() && (clock.getYear() == curYear))
            {
                this.stepByDay();
            }
        }
        catch(Exception ex)
        {
            // The exception is logged at INFO and rethrown. runSimulationYear logs it as severe
            // and ends the run.
            String exMsg = "Caught Exception \""+ex.getMessage()+"\"\n"+ex;
            GlobalState.anonLogger.log(Level.INFO, exMsg);
            throw ex;
        }
    }

    // begin of public void stepByDay()
    public void stepByDay() throws Exception
    {
        ISimulatorClock clock = this.gS.getClock();
        if (!clock.isAllLoopsDone())
        {
            GlobalState.anonLogger.info("Starting "+this.gS.getClockStateString());
            // Weather should be updated at the start of each day
            this.gS.updateWeatherAtSimulationStepStart(clock);

            // Tidewater Hydraulic Head uses daily interpolation, so we update those values here.
            this.gS.updateTidewaterAtSimulationStepStart(clock);

            // data that gets calculated and summed each computational step needs to be zeroed out.
            this.gS.clearPerDayCounters(clock);
            if (this.useMercuryCode) {
                this.mercury.clearPerDayCounters(clock);
            }

            // Zero out all of the per-day data buffer contents before any processing takes place!
            this.cellWriterMgr.zeroAllDayBuffers();
            // sdWriterMgr is built in initForSetup, so setup must have run before the first step.
            this.sdWriterMgr.zeroAllDayBuffers();

            // Data that only gets calculated once a year can be cleared at the start of each year
            if (clock.isStartOfYear())
            {
                // NOTE: Per-year initialization of annual data buffers only occurs once per year ...
                // Clearing annual counters needs to be done at the start of the year too, in case we
                // encounter disturbance that detects start of year AND need to obtain the values of
                // the annual counters before the VegModel routines get the chance to initialize the
                // counters for the new year.
                this.cellWriterMgr.clearAllWriters();
                this.sdWriterMgr.clearPerYearBuffers();
                this.gS.clearPerYearCounters();
            }

            // NOTE: Disturbances should detect start-of-sim, start-of-day, start-of-year themselves.
            // Activate Disturbances at start of daily processing.
            List<IDisturbance> disturbancesAtStart = this.modelMgr.getApplicableDisturbances(true, clock, this.gS);
            for (IDisturbance aDisturbance : disturbancesAtStart) {
                GlobalState.anonLogger.info(DisturbanceModelManager.getStepPhaseText(true)+": Activating Disturbance "+aDisturbance.getDetailsText());
                // NOTE: For disturbances that affect Region values, this is the point they should
                //  update the Region statistics, as any changes to the region members that they
                //  cause to these values should have no effect on daily counters.
                aDisturbance.apply(clock, this.gS, this.cellWriterMgr, this.sdWriterMgr);
            }

            // Update the degree-day accumulation values
            this.gS.updateDegreeDayAccumulationValues(clock);

            // per day for every cell
            // cal_solar calculates solar radiation and exoatmospheric radiation
            CalSolar.cal_solar(clock, this.gS);

            // Hydrology (vertical primary)
            if (this.useExperimentalHydrologyCode) {
                WaterBalanceNew.verticalPrimary(clock, this.gS);
            }
            else {
                WaterBalance.verticalPrimary(clock, this.gS);
            }

            // Run Multi-threaded or Single-threaded PSM code (depending on setting of "useExperimentalPsmCode")
            if (this.useExperimentalPsmCode) {
                this.stepChemistryByDayParallel(clock, this.icpList);
            }
            else {
                this.stepChemistryByDay(clock, this.icpList);
            }
            // Lateral transport runs after chemistry and before vertical transport.
            // Denitrification here runs only when it is both enabled and flagged to follow water
            // transport.
            this.stepLateralTransportByDay(clock, this.iltList);
            this.stepVerticalTransportByDay(clock, this.ivtList);
            // Calculate Denitrification after Water Transport (if needed)
            if (this.gS.isDenitrificationEnabled() && this.gS.isDenitrificationAfterWaterTransport()) {
                Psm4dLsr.doDenitrification(clock, this);
            }

            AirSoilTemperature.surfThermo(clock, this.gS);

            // Activate Disturbances at end of daily processing.
            List<IDisturbance> disturbancesAtEnd = this.modelMgr.getApplicableDisturbances(false, clock, this.gS);
            for (IDisturbance aDisturbance : disturbancesAtEnd) {
                GlobalState.anonLogger.info(DisturbanceModelManager.getStepPhaseText(false)+": Activating Disturbance "+aDisturbance.getDetailsText());
                // NOTE: For disturbances that affect Region values, this is the point they should
                //  update the Region statistics, as any changes to the region members that they
                //  cause to these values should have no effect on daily counters.
                aDisturbance.apply(clock, this.gS, this.cellWriterMgr, this.sdWriterMgr);
            }

            // Mean PSM collates information at a watershed level across cells
            MeanPsm.meanPsm(clock, this);

            // AnnualValues also collates information at the watershed level
            AnnualValues.ann(clock, this.gS);

            this.gS.updateNashSutcliffeStats(clock);

            // BEGIN ++ Code that activates ALL Data Writers per each processed steps
            // Update any cell data as needed
            this.cellWriterMgr.updateAllWriters(clock, this.gS);
            // Write any spatial data as needed
            for(SpatialWriterBase sdWriter : this.sdWriterMgr) sdWriter.writeSpatialData(clock);
            // END ++ Code that activates ALL Data Writers per each processed steps

            if (clock.isEndOfYear())
            {
                this.gS.incrementAllCoverAge();

                if (!this.suppressAllOutputFiles)
                {
                    // Write various results files ...
                    this.gS.writePerDayResults();
                    this.gS.writeCalibrationPerDayResults();
                    if (this.useMercuryCode) {
                        this.mercury.writePerDayResults(clock, this.gS);
                    }
                }

                // Extra Per-step processing for Cell Data Writers per actual output year(s)
                // NOTE:    We are now past the InputPoolMaps update and Disturbance activation,
                //          so any spatial data per-day values have stabilized for this year.
                this.cellWriterMgr.writeAllWriters(clock, this.gS);

                GlobalState.anonLogger.info("Completed " + clock.getYear() + " at " + Utils.getRealtimeStamp());
            }

            // After the increment the clock may already report completion or the start of a new
            // loop. That is why completion and loop-start handling come after it.
            clock.incrementDay();
            // NOTE: Per-year initialization of annual data buffers happens elsewhere ...

            if (clock.isAllLoopsDone()) {
                // This happens exactly once, on the step that finishes the last loop. Output files
                // and dependency data are closed here, so nothing may write to them afterwards.
                this.gS.writeNashSutcliffeResults();
                this.gS.closeAllOutputFiles();
                this.gS.dependencyData.Close();
                if (this.useMercuryCode) {
                    this.mercury.closeAllOutputFiles();
                }
                GlobalState.anonLogger.info("Simulation run completed.");
            }
            else if (clock.isAtLoopStart()) {
                // A new loop resets the calendar and annual data. Per-day and per-year counters
                // are cleared at the start of the next step as usual.
                clock.resetCalendar();
                this.gS.initializeAnnualData();
                GlobalState.anonLogger.info("End of Loop: "+this.gS.getClockStateString());
            }
            // Observers are notified once per processed day, including the final one. A call made
            // after all loops are done does nothing and notifies no one.
            setChanged();
            notifyObservers();
        }
    } // end of public void stepByDay()







    /**
     * NOTE: Multi-threaded version of Chemistry step-by-day
     * @param clock    The clock at the current day
     * @param icpList  chemistry process list
     */
    private void stepChemistryByDayParallel(ISimulatorClock clock, List<IChemicalProcess> icpList)
    {
        GlobalState gS = this.getGlobalState();

        int nlayers = gS.getLayerCount();

        LocalStepState stepState = new LocalStepState();
        List<IChemicalProcessSummaryData> summaryData = new ArrayList<IChemicalProcessSummaryData>();

        for (int j=0; j<icpList.size(); j++)
        {
            // Summary data is created once per process per day and is shared by every cell task.
            summaryData.add(icpList.get(j).newSummaryDataInstance());
            icpList.get(j).processStart(stepState, clock, this, summaryData.get(j));
        }

        // The pool size equals the processor count. A new pool is created and shut down on every
        // simulated day.
        int cores = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(cores);

        for (int i=0; i<gS.superSid.size(); i++)
        {
            int iCell = gS.superSid.get(i);

            ChemistryRunner runner = new ChemistryRunner(this, clock, iCell, nlayers, stepState, icpList, summaryData);
            executor.execute(runner);
        }
        executor.shutdown();

        try
        {
            // processEnd below runs once this wait returns, whether that is because all tasks
            // completed, the one-day limit passed, or the thread was interrupted.
            executor.awaitTermination(1, TimeUnit.DAYS);
        }
        catch(InterruptedException ie)
        {
        }


        for (int j=0; j<icpList.size(); j++) {
            icpList.get(j).processEnd(stepState, clock, this, summaryData.get(j));
        }
    }

    /**
     * NOTE: Single-threaded version of Chemistry step-by-day
     * @param clock    The clock at the current day
     * @param icpList  chemistry process list
     */
    private void stepChemistryByDay(ISimulatorClock clock, List<IChemicalProcess> icpList) {
        GlobalState gS = this.getGlobalState();
        int nlayers = gS.getLayerCount();
        LocalStepState stepState = new LocalStepState();
        List<IChemicalProcessData> data = new ArrayList<IChemicalProcessData>();
        List<IChemicalProcessSummaryData> summaryData = new ArrayList<IChemicalProcessSummaryData>();

        // Process start
        for (int i=0; i<icpList.size(); i++) {
            // Per-process data instances are created once and reused for every cell of the day.
            // The per-cell overload below creates fresh ones on each call instead.
            data.add(icpList.get(i).newDataInstance());
            summaryData.add(icpList.get(i).newSummaryDataInstance());
            icpList.get(i).processStart(stepState, clock, this, summaryData.get(i));
        }

        // For each available cell in the watershed
        for (int i=0; i<gS.superSid.size(); i++) {
            int iCell = gS.superSid.get(i);

            // Process cell start
            for (int j=0; j<icpList.size(); j++) {
                icpList.get(j).processCellStart(iCell, stepState, clock, this, data.get(j), summaryData.get(j));
            }

            // Process before layers
            for (int j=0; j<icpList.size(); j++) {
                icpList.get(j).processBeforeLayers(iCell, stepState, clock, this, data.get(j), summaryData.get(j));
            }

            // Process each layer
            for (int iLayer=0; iLayer<nlayers; iLayer++) {
                for (int j=0; j<icpList.size(); j++) {
                    icpList.get(j).processLayer(iCell, iLayer, stepState, clock, this, data.get(j), summaryData.get(j));
                }
            }

            // Process after layers
            for (int j=0; j<icpList.size(); j++) {
                icpList.get(j).processAfterLayers(iCell, stepState, clock, this, data.get(j), summaryData.get(j));
            }
        }

        // Process day end
        for (int j=0; j<icpList.size(); j++) {
            icpList.get(j).processEnd(stepState, clock, this, summaryData.get(j));
        }
    }

    /**
     * Chemistry step-by-day for the single cell specified (used by the multi-threaded runner)
     *
     * @param clock   The clock at the current day
     * @param icpList chemistry process list
     */
    public void stepChemistryByDay(ISimulatorClock clock, int iCell, int nlayers, LocalStepState stepState,
                                   List<IChemicalProcess> icpList, List<IChemicalProcessSummaryData> summaryData) {
        // A fresh data list on every call means concurrent cell tasks never share per-cell data.
        // stepState and summaryData come from the caller and are shared.
        List<IChemicalProcessData> data = new ArrayList<IChemicalProcessData>();

        for (int i=0; i<icpList.size(); i++)
            data.add(icpList.get(i).newDataInstance());

        // Process cell start
        for (int i = 0; i < icpList.size(); i++) {
            icpList.get(i).processCellStart(iCell, stepState, clock, this, data.get(i), summaryData.get(i));
        }

        // Process before layers
        for (int i = 0; i < icpList.size(); i++) {
            icpList.get(i).processBeforeLayers(iCell, stepState, clock, this, data.get(i), summaryData.get(i));
        }

        // Process each layer
        for (int iLayer=0; iLayer<nlayers; iLayer++) {
            for (int i = 0; i < icpList.size(); i++) {
                icpList.get(i).processLayer(iCell, iLayer, stepState, clock, this, data.get(i), summaryData.get(i));
            }
        }

        // Process after layers
        for (int i = 0; i < icpList.size(); i++) {
            icpList.get(i).processAfterLayers(iCell, stepState, clock, this, data.get(i), summaryData.get(i));
        }
    }




    /**
     * Calculate daily dependent lateral flow for a single cell
     *
     * @param clock
     * @param iCell
     * @param stepState
     * @param iltList
     */
    private void stepLateralTransportDependentByDay(ISimulatorClock clock, int iCell, LocalStepState stepState,
                                          List<ILateralTransport> iltList)
    {
        // For each demelement
        // Process lateral flow cell start
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowDependentCellStart(iCell, stepState, clock, this);
        }

        double ww = this.gS.getWwAt(iCell);
        // For each lateral flow direction
        for (int k = 1; k <= 8; k++) {
            // Process lateral flow
            for (ILateralTransport ilt : iltList) {
                ilt.lateralFlowDependent(iCell, k, ww, stepState, clock, this);
            }
        } // end for each direction (k=1; k<=8; k++)

        // Process lateral flow cell end
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowDependentCellEnd(iCell, stepState, clock, this);
        }

    } // end of private void stepLateralTransportDependentByDay(ISimulatorClock clock, int iCell, LocalStepState stepState, List<ILateralTransport> iltList)

    /**
     * Calculate daily lateral flow for a single cell
     * @param clock
     * @param iCell
     * @param stepState
     * @param iltList
     */
    private void stepLateralTransportByDay(ISimulatorClock clock, int iCell, LocalStepState stepState,
                                           List<ILateralTransport> iltList)
    {
        // For each demelement
        // Process lateral flow cell start
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowCellStart(iCell, stepState, clock, this);
        }

        double ww = this.gS.getWwAt(iCell);
        // For each lateral flow direction
        for (int k = 1; k <= 8; k++) {
            // Process lateral flow
            for (ILateralTransport ilt : iltList) {
                ilt.lateralFlow(iCell, k, ww, stepState, clock, this);
            }
        } // end for each direction (k=1; k<=8; k++)

        // Process lateral flow cell end
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowCellEnd(iCell, stepState, clock, this);
        }

    } // end of private void stepLateralTransportByDay(ISimulatorClock clock, int iCell, LocalStepState stepState, List<ILateralTransport> iltList)

    /**
     * NOTE: Multi-threaded version of Lateral Transport step-by-day
     * @param clock
     * @param iltList
     */
    private void stepLateralTransportByDayParallel(ISimulatorClock clock, List<ILateralTransport> iltList)
    {
        GlobalState gS = this.getGlobalState();
        LocalStepState stepState = new LocalStepState();

        // Process lateral flow start
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowStart(stepState, clock, this);
        }

        int cores = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(cores);

        for (int i=0; i<gS.superSid.size(); i++)
        {
            int iCell = gS.superSid.get(i);

            LateralTransportRunner runner = new LateralTransportRunner(this, clock, iCell, stepState, iltList);
            executor.execute(runner);
        }
        executor.shutdown();

        try
        {
            executor.awaitTermination(1, TimeUnit.DAYS);
        }
        catch(InterruptedException ie)
        {
        }

        // Process lateral flow end
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowEnd(stepState, clock, this);
        }
    }

    /**
     * Single-threaded version of stepLateralTransportByDay()
     *
     * Executes the lateralFlowDependent* methods for dependency (edge) cells,
     * mirroring execution of the lateralFlow* methods for the watershed cells.
     *
     * @param clock
     * @param iltList
     */
    private void stepLateralTransportByDay(ISimulatorClock clock, List<ILateralTransport> iltList)
    {
        // Dependency (edge) cells are processed in full before any watershed cell, using one
        // shared stepState. Anything they leave there is therefore visible to the watershed pass.
        GlobalState gS = this.getGlobalState();
        LocalStepState stepState = new LocalStepState();

        // Process lateral flow start

        for (ILateralTransport ilt : iltList)
        {
            // Both start hooks run for each process before any cell is touched.
            ilt.lateralFlowStart(stepState, clock, this);
            ilt.lateralFlowDependentStart(stepState, clock, this);
        }

        // Edge cell data dependency processing ...
        for (Map.Entry<Integer, Map<String, Float>> entry : gS.dependencyData.GetDependencyEntrySet())
        {
            int iCell = entry.getKey();

            // Process lateral flow dependent cell start
            for (ILateralTransport ilt : iltList) {
                ilt.lateralFlowDependentCellStart(iCell, stepState, clock, this);
            }

            double ww = this.gS.getWwAt(iCell);
            // For each lateral flow direction
            for (int k = 1; k <= 8; k++) {
                // Process lateral flow
                for (ILateralTransport ilt : iltList) {
                    ilt.lateralFlowDependent(iCell, k, ww, stepState, clock, this);
                }
            } // end for each direction (k=1; k<=8; k++)

            // Process lateral flow dependent cell end
            for (ILateralTransport ilt : iltList) {
                ilt.lateralFlowDependentCellEnd(iCell, stepState, clock, this);
            }

        }

        // Full-grid cell data processing ...
        for (int i=0; i<gS.superSid.size(); i++)
        {
            int iCell = gS.superSid.get(i);

            // Process lateral flow cell start
            for (ILateralTransport ilt : iltList) {
                ilt.lateralFlowCellStart(iCell, stepState, clock, this);
            }

            double ww = this.gS.getWwAt(iCell);
            // For each lateral flow direction
            for (int k = 1; k <= 8; k++) {
                // Process lateral flow
                for (ILateralTransport ilt : iltList) {
                    ilt.lateralFlow(iCell, k, ww, stepState, clock, this);
                }
            } // end for each direction (k=1; k<=8; k++)

            // Process lateral flow cell end
            for (ILateralTransport ilt : iltList) {
                ilt.lateralFlowCellEnd(iCell, stepState, clock, this);
            }
        }

        // Process lateral flow end
        for (ILateralTransport ilt : iltList) {
            ilt.lateralFlowEnd(stepState, clock, this);
        }
    }

    /**
     * NOTE: Multi-threaded version of stepVerticalTransportByDay()
     *
     * @param clock
     *            The clock at the current day
     * @param ivtList
     *            process list
     */
    private void stepVerticalTransportByDayParallel(ISimulatorClock clock, List<IVerticalTransport> ivtList)
    {
        GlobalState gS = this.getGlobalState();
        LocalStepState stepState = new LocalStepState();

        // Process vertical flow start
        for (IVerticalTransport ivt : ivtList) {
            ivt.verticalFlowStart(stepState, clock, this);
        }

        int cores = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(cores);

        // For each valid cell
        for (int i=0; i<gS.superSid.size(); i++)
        {
            int iCell = gS.superSid.get(i);

            VerticalTransportRunner runner = new VerticalTransportRunner(this, clock, iCell, stepState, ivtList);
            executor.execute(runner);
        }
        executor.shutdown();

        try
        {
            executor.awaitTermination(1, TimeUnit.DAYS);
        }
        catch(InterruptedException ie)
        {
        }


        // Process vertical flow end
        for (IVerticalTransport ivt : ivtList) {
            ivt.verticalFlowEnd(stepState, clock, this);
        }

    } // end vertical flow parallel

    /**
     * Single-threaded version of stepVerticalTransportByDay()
     *
     * @param clock
     *            The clock at the current day
     * @param ivtList
     *            process list
     */
    private void stepVerticalTransportByDay(ISimulatorClock clock, List<IVerticalTransport> ivtList)
    {
        GlobalState gS = this.getGlobalState();
        LocalStepState stepState = new LocalStepState();

        // Process vertical flow start
        for (IVerticalTransport ivt : ivtList) {
            ivt.verticalFlowStart(stepState, clock, this);
        }

        // For each valid cell
        for (int i=0; i<gS.superSid.size(); i++)
        {
            int iCell = gS.superSid.get(i);
            // For each process
            for (IVerticalTransport ivt : ivtList)
            {
                ivt.verticalFlow(iCell, stepState, clock, this);
            }
        }
        // Process vertical flow end
        for (IVerticalTransport ivt : ivtList) {
            ivt.verticalFlowEnd(stepState, clock, this);
        }
    }

    /**
     * The overloaded "runSimulation/stepByYear" methods run the simulation via calls to "stepByDay" until simulation completion.
     */
    public void runSimulation() {
        this.runSimulation(null);
    }
    public void runSimulation(ISimulatorConfiguration simConfig)
    {
        //noinspection StatementWithEmptyBody
        for (boolean allDone = this.runSimulationYear(simConfig) ;
             allDone == false;
             allDone = this.runSimulationYear());
    }

    /**
     * Runs one simulation year (initializing the simulation first when simConfig is not null).
     * The response value is TRUE when the simulation has completed all loops, or when an exception
     * forced a shutdown.
     *
     * NOTE: The simulation post-processing (annual data file, combined results, end-state spatial data)
     *       is only done when all loops are done.
     */
    public boolean runSimulationYear(ISimulatorConfiguration simConfig)
    {
        boolean allDone = true;
        ISimulatorClock clock = null;
        try
        {
            // Only a non-null simConfig triggers setup and run initialization, and any
            // initialization failure lands in the catch below.
            if (simConfig != null) {
                this.initForSimulation(simConfig);
                // NOTE: this throws an exception to pass up ANY initialization problems.
            }

            clock = this.gS.getClock();
            this.stepByYear();
            // A null clock counts as done, so the caller's loop stops.
            allDone = ((clock == null) || (clock.isAllLoopsDone()));
            // NOTE: "returned from stepByYear" is only an indication that one full year of daily steps has been processed.
            //       If the entire simulation is finished with this year, the post-processing follows.
            if (allDone) {
                this.createAnnualDataFile();
                this.combineResultsFiles();
                this.moveEndStateSpatialDataWriters();
            }
        }
        catch(Exception ex)
        {
            // The clock stays null if initialization threw, hence the separate text.
            String clockText = (clock == null) ? "CLOCK is NULL" : clock.getClockStateString();
            GlobalState.anonLogger.severe("Caught an exception during simulation at "+clockText);
            GlobalState.anonLogger.severe(ex.getMessage());
            GlobalState.anonLogger.severe("Shutting down.");
            ex.printStackTrace();
            allDone = true;  // This is a SPECIAL case that indicates model shutdown is needed
        }
        return allDone;
    }

    public boolean runSimulationYear()
    {
        return this.runSimulationYear(null);
    }

    /**
     * Provides access to the cell writer locations in a way
     * that supports cell highlighting in the UI.
     *
     * @param iCell
     */
    @SpatialDataSource(name = "CellWriter")
    public int getCellWriterAt(int iCell)
    {
        // Cell map codes: a cell writer location shows as 128 and takes precedence. Otherwise a
        // cell whose fid is above 0 or equal to -3 shows as 64. Every other cell, and every cell
        // while gS is null, is 0.
        int emptyCell = 0;
        int delineatedCell = 64;
        int cellWriterCell = 128;
        int cellVal = emptyCell;
        if (this.gS != null) {
            if (cellWriterMgr.hasWriterAt(iCell)) {
                // Return a CellMap value that will HIGHLIGHT a cell (non-zero)
                cellVal = cellWriterCell;
            }
            else if ((this.gS.fid[iCell] > 0) ||
                    (this.gS.fid[iCell] == -3))
            {
                cellVal = delineatedCell;
            }
            else
            {
                cellVal = emptyCell;
            }
        }
        return cellVal;
    }

    public void combineResultsFiles() throws Exception
    {
        if (!this.suppressAllOutputFiles)
        {
            // These literal names must match the constants used when the files are written. For
            // example, DEM_STATE_FILENAME + CSV_FILE_EXTENSION is "DemState.csv". The list order
            // sets the order of sections in the combined file.
            String dailyResultsFileName = "DailyResults.csv";

            String combinedFullName = this.gS.getOutputFullName(new StringBuilder().append("Combined_").append(dailyResultsFileName).toString(), false);
            GlobalState.anonLogger.info("Combining results files STARTED at " + Utils.getRealtimeStamp() + " \"" + combinedFullName + "\"");
            List<String> combinerList = new ArrayList<String>();
            combinerList.add(this.gS.getOutputFullName("DemState.csv", false));
            combinerList.add(this.gS.getOutputFullName("SoilState.csv", false));
            combinerList.add(this.gS.getOutputFullName("CoverState.csv", false));
            combinerList.add(this.gS.getOutputFullName(dailyResultsFileName, false));
            combinerList.add(this.gS.getOutputFullName("AnnualResults.csv", false));
            IoUtils.combineTextFiles(combinedFullName, combinerList);
            GlobalState.anonLogger.info("Combining results files    DONE at " + Utils.getRealtimeStamp() + " \"" + combinedFullName + "\"");
        }
    }

    public void createAnnualDataFile() throws Exception
    {
        if (!this.suppressAllOutputFiles)
        {
            String annualResultsFullName = this.gS.getOutputFullName("AnnualResults.csv", false);
            GlobalState.anonLogger.info("Generating annual results file STARTED at " + Utils.getRealtimeStamp() + " \"" + annualResultsFullName + "\"");
            String dailyResultsFullName = this.gS.getOutputFullName("DailyResults.csv", false);
            // The annual rows are derived entirely from the daily results file, so it must be
            // complete before this call.
            List<String> annualRows = AnnualResultsBuilder.createAnnualData(dailyResultsFullName);
            // No rows means no AnnualResults.csv is written, only a warning is logged.
            if (annualRows.isEmpty()) {
                GlobalState.anonLogger.warning("No annual report data generated.");
            }
            else {
                IoUtils.writeToFile(annualRows, annualResultsFullName);
            }
            GlobalState.anonLogger.info("Generating annual results file    DONE at " + Utils.getRealtimeStamp() + " \"" + annualResultsFullName + "\"");
        }
    }

    private List<String> reportConfiguration()
    {
        List<String> textLines = new ArrayList<String>();

        String hydroText = this.useExperimentalHydrologyCode ?
                "EXPERIMENTAL":
                "Standard";
        String psmText = this.useExperimentalPsmCode ?
                "EXPERIMENTAL":
                "Standard";

        textLines.add("= Startups Summary:");
        textLines.add(String.format("Startups: Input Data Root is \"%1$s\"", this.inputDataLocationRootName));
        textLines.add(String.format("Startups: Input Data Directory is \"%1$s\"", this.inputDataLocationDirName));
        textLines.add(String.format("Startups: Hydrology Water Balance code is %1$s", hydroText));
        textLines.add(String.format("Startups: PSM code is %1$s", psmText));
        textLines.add("");  // blank line

        textLines.add(this.gS.reportConfiguration());
        textLines.add("");  // blank line

        textLines.add("= Disturbance Models Summary:");
        textLines.add(this.modelMgr.getCurrentModelsText());
        textLines.add("");  // blank line

        textLines.add("= Cell Data Output Summary:");
        textLines.add(this.cellWriterMgr.getCurrentWritersText());
        textLines.add("");  // blank line

        textLines.add("= Spatial Data Map Output Summary:");
        // sdWriterMgr is built only in initForSetup, so this report requires setup to have run.
        textLines.add(this.sdWriterMgr.getCurrentWritersText());
        textLines.add("");  // blank line

        return textLines;
    }


    /**
     * SiVelmaController needs to know which cell writer(s) activate at a given cell.
     *
     * @param cellX
     * @param cellY
     * @return the cell writers at the given cell
     */
    public List<CellDataWriter> getWritersAt(int cellX, int cellY) {
        return this.cellWriterMgr.getWritersAt(cellX, cellY);
    }

    protected void initializeEndStateSpatialDataWriters(ISimulatorConfiguration simConfig)
    {
        try
        {
            GlobalState.anonLogger.config(
                    String.format(
                            "Configuring End-State Spatial Data Writers: STARTED at %1$s",
                            Utils.getRealtimeStamp()
                    )
            );

            // Retrieve the end loop and end year from the "Calibration" group
            String clockGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
            String clockSubKeyText = "VelmaInputs.properties";
            // numberOfLoops and eyear come from the calibration inputs. A missing or non-numeric
            // value throws before any writer entry is added, and the catch only logs and prints
            // the trace.
            String loopText = simConfig.getProperty(simConfig.getKeyText(clockGroupKeyText, clockSubKeyText, "numberOfLoops"));
            int endLoop = Integer.parseInt(loopText);
            String yearText = simConfig.getProperty(simConfig.getKeyText(clockGroupKeyText, clockSubKeyText, "eyear"));
            int endYear = Integer.parseInt(yearText);
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            // This is the last day of the end year: eyear 2004 gives jday 366, and 2003 gives 365.
            // Loop, year and jday together limit each writer to the final day of the final loop.
            int endJday = calendar.isLeapYear(endYear) ? 366 : 365;

            String groupKeyText = ISimulatorConfiguration.GroupKey.SPATIAL_WRITER.getKeyText();
            String modelName = SpatialDataWriter.class.getName();
            int configCount = 0;
            for (GlobalState.SpatialPool pool : GlobalState.SpatialPool.values())
            {
                int layerCount = pool.isLayered() ? gS.getLayerCount() : 1;
                for (int iLayer = 0; iLayer < layerCount; iLayer++)
                {
                    // Build Data Writer configuration:
                    String subKeyText = pool.getKeyText()+"_L"+(iLayer+1)+"_of_"+layerCount;
                    // The layer number in the data source text is 1-based, while iLayer is
                    // 0-based.
                    String spatialSourceText = (layerCount > 1) ?
                            pool.getKeyText()+", "+(iLayer+1) :  // e.g. "Soil_N_Inorganic, 2"
                            pool.getKeyText();                  // e.g. "Reach_Discharge"
                    simConfig.addGroupData(ISimulatorConfiguration.GroupKey.SPATIAL_WRITER, subKeyText, modelName);
                    simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeSpatialDataSources"), spatialSourceText);
                    simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveLoops"), String.valueOf(endLoop));
                    simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveYears"), String.valueOf(endYear));
                    simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveJdays"), String.valueOf(endJday));
                    // ------
                    simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "trimOutputToWatershedBoundary"), "false");
                    // Together with trimOutputToWatershedBoundary set to false above, values are
                    // written for the whole grid, not just watershed cells.
                    simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "allowNonWatershedCellValues"), "true");

                    configCount++;
                } // end of for (int iLayer=0; iLayer < layerCount; iLayer++)
            } // end of for (GlobalState.SpatialPool pool : GlobalState.SpatialPool.values())

            GlobalState.anonLogger.config(
                    String.format(
                            "Configuring End-State Spatial Data Writers: configured %1$s files",
                            configCount
                    )
            );
            GlobalState.anonLogger.config(
                    String.format(
                            "Configuring End-State Spatial Data Writers:    DONE at %1$s",
                            Utils.getRealtimeStamp()
                    )
            );
        }
        catch (Exception ex)
        {
            // Failures are logged at config level only. Any writer entries added before the
            // exception stay in simConfig.
            GlobalState.anonLogger.config(
                    String.format(
                            "Configuring End-State Spatial Data Writers:  FAILED at %1$s",
                            Utils.getRealtimeStamp()
                    )
            );
            ex.printStackTrace();
        }
    }

    protected void moveEndStateSpatialDataWriters()
    {
        // NOTE: This assumes that end state writer(s) have been configured ...
        if (!this.suppressAllOutputFiles && (this.endStateSpatialDataFullDir != null))
        {
            try
            {
                GlobalState.anonLogger.info(
                        String.format(
                                "Relocating End-State Spatial Data Files: STARTED at %1$s",
                                Utils.getRealtimeStamp()
                        )
                );
                GlobalState.anonLogger.info(
                        String.format(
                                "Relocating End-State Spatial Data Files:      Source Directory is \"%1$s\"",
                                this.gS.getOutputLocationDir().getPath()
                        )
                );
                GlobalState.anonLogger.info(
                        String.format(
                                "Relocating End-State Spatial Data Files: Destination Directory is \"%1$s\"",
                                this.endStateSpatialDataFullDir.getPath()
                        )
                );

                int movedCount = 0;
                for (GlobalState.SpatialPool pool : GlobalState.SpatialPool.values())
                {
                    int layerCount = pool.isLayered() ? gS.getLayerCount() : 1;
                    for (int iLayer = 0; iLayer < layerCount; iLayer++)
                    {
                        // Non-layered pools pass -1 as the layer argument to the file name
                        // builder.
                        int sourceLayer = pool.isLayered() ? iLayer : -1;
                        // The file name is rebuilt from the clock's loop count and end year, with
                        // the same leap-year rule used when the writers were set up. These must
                        // agree with the numberOfLoops and eyear read there, or every file is
                        // reported as not relocated.
                        int iLoop = gS.getClock().getNumberOfLoops();
                        int iYear = gS.getClock().getEndYear();
                        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                        int jDay = calendar.isLeapYear(iYear) ? 366 : 365;

                        String fileName = SpatialDataWriter.buildDataFileName(pool.getKeyText(), sourceLayer, iLoop, iYear, jDay);
                        File fullSourceFile = new File(this.gS.getOutputFullName(fileName, false));
                        File fullDestinationFile = new File(this.endStateSpatialDataFullDir, fileName);
                        // File.renameTo is not guaranteed to replace an existing target, so an
                        // existing destination file is deleted first. A failed delete counts as a
                        // failed move.
                        boolean moveOK = !fullDestinationFile.exists(); // If already exists, we need to kill first!
                        if (!moveOK) {
                            moveOK = fullDestinationFile.delete();
                        }
                        if (moveOK)
                        {
                            // renameTo can also fail, for example across file systems. Each
                            // failure is logged per file and does not stop the remaining moves.
                            moveOK = fullSourceFile.renameTo(fullDestinationFile);
                            if (moveOK) {
                                movedCount++;
                            }
                        }
                        if (!moveOK)
                        {
                            GlobalState.anonLogger.warning(String.format("FAILED to relocate End-State Spatial Data File: \"%1$s\"", fullSourceFile.getPath()));
                        }
                    }
                }
                GlobalState.anonLogger.info(String.format("Relocating End-State Spatial Data Files: moved %1$s files",movedCount));
                GlobalState.anonLogger.info(String.format("Relocating End-State Spatial Data Files:    DONE at %1$s",Utils.getRealtimeStamp()));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                String failMsg = String.format(
                        "Relocating End-State Spatial Data Files:  FAILED at %1$s",
                        Utils.getRealtimeStamp()
                );
                GlobalState.anonLogger.severe(failMsg);
            }
        }
    }

    protected void initializeStartStateSpatialDataReaders(ISimulatorConfiguration simConfig)
    {
        String logMessagePrefix = "Configuring Start-State SetSpatialData Disturbances:";
        // A null location means the start-state feature is off.
        if ((this.startStateSpatialDataFullDir != null) && !this.startStateSpatialDataFullDir.getPath().isEmpty())
        {
            try
            {
                GlobalState.anonLogger.config(
                        String.format(
                                "%1$s STARTED at %2$s",
                                logMessagePrefix,
                                Utils.getRealtimeStamp()
                        )
                );

                // A relative start-state location is resolved under the input data location. For
                // example, "StartMaps" becomes input-dir/StartMaps. The resolved File replaces the
                // stored one.
                if ((this.startStateSpatialDataFullDir != null) && !this.startStateSpatialDataFullDir.isAbsolute()) {
                    this.startStateSpatialDataFullDir = new File(this.gS.getInputFullName(this.startStateSpatialDataFullDir.getPath()));
                }

                // Interesting stuff, part 1 - create a NEW Keys collection including subKeys for LAYERED dataPools:
                String subKeyTextFmt = "Initialize_%1$s_L%2$s";
                Set<String> availableKeyNames = new HashSet<String>();
                for (GlobalState.SpatialPool pool : GlobalState.SpatialPool.values()) {
                    // Every layered pool gets exactly four keys here, L1 to L4, whatever
                    // gS.getLayerCount() reports, and a non-layered pool gets only L1. The range
                    // check on the file's layer index further down uses the same bound of 4, so
                    // the two must change together.
                    int layerCount = pool.isLayered() ? 4 : 1;
                    for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                        availableKeyNames.add(String.format(subKeyTextFmt, pool.getKeyText(), iLayer + 1));
                    }
                }
                GlobalState.anonLogger.config(
                        String.format(
                                "%1$s found %2$s spatial data pools available for initialization",
                                logMessagePrefix,
                                availableKeyNames.size()
                        )
                );

                // Interesting stuff, part 2 - iterate over input data files and build SetSpatialDataByMapDisturbanceModel configurations:
                File[] availableFiles = this.startStateSpatialDataFullDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // We only accept spatial data input file names that look like correct
                        // spatial data output writer files.
                        if ((f.isFile() &&
                            (f.getName().startsWith(SpatialDataWriter.OUTPUT_FILE_PREFIX_ELEMENT)) &&
                            (f.getPath().endsWith(SpatialDataWriter.OUTPUT_FILE_EXTENSION))
                        )
                        ) return true;
                        return false;
                    }
                });
                // listFiles returns null when the location is not an existing, readable directory.
                // The length access then throws, the catch at the end logs FAILED, and no
                // start-state disturbances are configured.
                GlobalState.anonLogger.config(String.format("%1$s found %2$s possible source files", logMessagePrefix, availableFiles.length));

                // Hammer in the data that we need for these specific configurations:
                String clockGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
                String clockSubKeyText = "VelmaInputs.properties";
                String startLoopText = "1";
                String startYearText = simConfig.getProperty(simConfig.getKeyText(clockGroupKeyText, clockSubKeyText, "syear"));
                String startJdayText = "1";
                String groupKeyText = ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL.getKeyText();
                String modelName = SetSpatialDataByMapDisturbanceModel.class.getName();
                int configCount = 0;

                for (File aFile : availableFiles)
                {
                    // Find any existing Key/SubKey for some LAYERED data file data names that exist
                    String[] fileNameElements = SpatialDataWriter.getDataFileNameElements(aFile.getName());
                    // A null result means the file name was not recognized as a spatial data file
                    // name, and the file is skipped.
                    if (fileNameElements != null)
                    {
                        String dataSourceName = fileNameElements[0];
                        String dataSourceLayer = fileNameElements[1];
                        // NOTE: SetSpatialDataByMapDisturbanceModel.spatialDataLayer
                        // index is 1-based, but the file name layer index is 0-based
                        int dataSourceIndex = SpatialDataWriter.getSpatialDataLayerIndex(dataSourceLayer) + 1;
                        if ((dataSourceIndex > 0) && (dataSourceIndex <= 4))
                        {
                            String subKeyText = String.format(subKeyTextFmt, dataSourceName, dataSourceIndex);
                            // Each matched key is removed once it is used. Only the first file
                            // seen for a given pool and layer is configured, and later files with
                            // the same pool and layer fail this check and are ignored. listFiles
                            // gives no fixed order, so which of several such files wins is not
                            // defined.
                            if (availableKeyNames.contains(subKeyText))
                            {
                                simConfig.addGroupData(ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL, subKeyText, modelName);
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "spatialDataName"), dataSourceName);
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "spatialDataLayer"), String.valueOf(dataSourceIndex));
                                // Backslashes are turned into forward slashes so the stored path
                                // has the same form on every platform.
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "spatialDataFileFullName"), aFile.getPath().replace("\\", "/"));
                                // Loop 1, the configured start year and jday 1 pin each of these
                                // disturbances to the first simulated day. Together with
                                // occursAtStepStart below, the map values are applied in the
                                // start-of-day disturbance phase, before hydrology and chemistry
                                // run that day.
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveLoops"), startLoopText);
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveYears"), startYearText);
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "initializeActiveJdays"), startJdayText);
                                // Make it clear that this WILL occur at STEP_START
                                simConfig.setProperty(simConfig.getKeyText(groupKeyText, subKeyText, "occursAtStepStart"), "true");
                                configCount++;
                                // Remove the key so we can check for remaining missing spatial data inputs:
                                availableKeyNames.remove(subKeyText);
                            }
                        }
                    }
                }

                GlobalState.anonLogger.config(
                        String.format(
                                "%1$s configured %2$s spatial data initialization disturbances",
                                logMessagePrefix,
                                configCount
                        )
                );
                // Pools left in the set had no usable file. This is only a warning, and setup
                // carries on.
                if (!availableKeyNames.isEmpty())
                {
                    GlobalState.anonLogger.warning(String.format("%1$s no configuration data for %2$s spatial data pools", logMessagePrefix, availableKeyNames.size()));
                    StringBuilder sb = new StringBuilder();
                    for (String subKeyText : availableKeyNames)
                    {
                        if (sb.length() != 0) sb.append(", ");
                        // Example: Initialize_X_L2 is listed as X_L2.
                        sb.append(subKeyText.replace("Initialize_",""));
                    }
                    GlobalState.anonLogger.warning(String.format("%1$s missing spatial data pools are %2$s", logMessagePrefix, sb.toString()));
                }
                GlobalState.anonLogger.config(
                        String.format(
                                "%1$s    DONE at %2$s",
                                logMessagePrefix,
                                Utils.getRealtimeStamp()
                        )
                );
            }
            catch (Exception ex)
            {
                GlobalState.anonLogger.config(
                        String.format(
                                "%1$s  FAILED at %2$s",
                                logMessagePrefix,
                                Utils.getRealtimeStamp()
                        )
                );
                ex.printStackTrace();
            }
        }
    }
}
