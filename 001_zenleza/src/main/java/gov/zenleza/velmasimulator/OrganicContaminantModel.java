/*
 * Models an organic chemical contaminant inside a larger watershed simulator, which loads this
 * class and calls it through IContaminantModel. Properties are applied by reflection to the
 * annotated fields and setters. initializeForRun then builds the daily temporal series, the
 * surface and layered spatial pools, and the lateral-out column descriptors. Each step,
 * doCellLayer decays the layered pool and splits it into sorbed and aqueous shares in per-layer
 * scratch arrays. The lateral-flow and vertical-flow hooks read those arrays for the same cell and
 * move aqueous mass. Because the arrays are not indexed by cell, each cell's layer pass must run
 * before its flow hooks.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * OrganicContaminantModel.java: VELMA model (plug-in) for Organic Chemical Contaminants.
 */
public class OrganicContaminantModel implements IContaminantModel {

    /** Surface DataPool name prefix. */
    public static final String SURFACE_POOL_NAME_PREFIX = "CONTAMINANT_SURFACE_";

    /** Layered DataPool name prefix. */
    public static final String LAYERED_POOL_NAME_PREFIX = "CONTAMINANT_LAYERS_";

    @Description({
        "This contaminant model's actual Java class name.",
        "JVelma sets this value automatically: if this contaminant group is added via",
        "the GUI, there should be no need to modify the existing value for this parameter."
    })
    @Calibration(sequence=0)
    private String modelClass = "";

    /**
     * Every temporal key and lateral-out key built in initializeForRun embeds this value,
     * upper-cased for keys and unchanged for column text, so it must be set before
     * initializeForRun.
     */
    @Description({
        "Unique Name for this Contaminant.",
        "WARNING: uniqueName's value must be unique among all contaminants specified for a given simulation configuration.",
        "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator.",
    })
    @Calibration(sequence=1)
    private String uniqueName = "";

    @Description({
        "Unique identification index number for this Contaminant.",
        "WARNING: uniqueId's value must be unique among all contaminants specified for a given simulation configuration.",
        "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator.",
    })
    @Calibration(sequence=2)
    private int uniqueId;

    @Description({
        "Unique processing-sequence index number for this Contaminant.",
        "The uniqueSequencedId indicates the order that this contaminant is processed each simulation step",
        "relative to any and all other Contaminants specified for a given simulation configuration.",
        "WARNING: uniqueSequenceId's value must be unique among all contaminants specified for a given simulation configuration.",
        "WARNING: Do NOT assign uniqueSequenceId a value less than zero; that signals \"not initialized\" to the VELMA Simulator.",
    })
    @Calibration(sequence=3)
    private int uniqueSequenceId;

    /* Configurable data pool parameters. */

    /** The suffix text for this contaminant's surface data pool name. **/
    private String surfacePoolKeyText = "";
    /**
     * Display header for the surface pool, built from the unfiltered suffix, so it can hold
     * characters that the key drops.
     */
    private String surfacePoolHeaderText = "";
    @Description({
        "The suffix text for this contaminant's surface data pool name.",
        "The suffix text must consist only and entirely of alphamnumeric and underscore (\"_\") characters.",
        "Any other characters will be automatically removed from the text during initialization.",
        "The suffix text must be unique among ALL contaminant surface pool names in the configuration."
    })
    @Calibration
    private void setSurfacePoolNameSuffix(String propertyText) {
        // The key is the fixed prefix plus the upper-cased, filtered suffix; with an all-letter
        // suffix such as pcb the key becomes CONTAMINANT_SURFACE_PCB.
        surfacePoolKeyText =
            new StringBuilder(SURFACE_POOL_NAME_PREFIX)
            .append(Utils.makeAcceptableVelmaFileNameText(propertyText.toUpperCase()))
            .toString();

        // set header text.
        String temp = new StringBuilder(SURFACE_POOL_NAME_PREFIX).append(propertyText).toString();
        // Header text keeps the caller's original characters and case before capitalizeWords
        // splits the words on underscores.
        surfacePoolHeaderText = Utils.capitalizeWords(temp, '_');
    }

    /** The text representation of the units for this contaminant's surface data pool. **/
    private String surfacePoolUnitsText = "";
    @Description({
        "The text representation of the units for this contaminant's surface data pool.",
        "Do not include parenthesis in the text, e.g. prefer \"mm/g\", instead of \"(mm/g)\"."
    })
    @Calibration
    private void setSurfacePoolUnitsText(String propertyText) {
        // replaceAll treats the single space as a regex, so only literal spaces become
        // underscores; "mg per m2" becomes "mg_per_m2", while tabs are left as they are.
        surfacePoolUnitsText = propertyText.replaceAll(" ", "_");
    }

    /** The suffix text for this contaminant's layered data pool name. **/
    private String layeredPoolKeyText = "";
    /**
     * Display header for the layered pool, filled by setLayeredPoolNameSuffix from the unfiltered
     * suffix.
     */
    private String layeredPoolHeaderText = "";
    @Description({
        "The suffix text for this contaminant's layered data pool name.",
        "The suffix text must consist only and entirely of alphamnumeric and underscore (\"_\") characters.",
        "Any other characters will be automatically removed from the text during initialization.",
        "The suffix text must be unique among ALL contaminant surface pool names in the configuration."
    })
    @Calibration
    private void setLayeredPoolNameSuffix(String propertyText) {
        // Same construction as the surface key but with the layered prefix; an all-letter suffix
        // pcb gives CONTAMINANT_LAYERS_PCB.
        layeredPoolKeyText =
            new StringBuilder(LAYERED_POOL_NAME_PREFIX)
            .append(Utils.makeAcceptableVelmaFileNameText(propertyText.toUpperCase()))
            .toString();

        // set header text.
        String temp = new StringBuilder(LAYERED_POOL_NAME_PREFIX).append(propertyText).toString();
        // As with the surface header, the raw suffix is used here, so header and key may differ in
        // characters.
        layeredPoolHeaderText = Utils.capitalizeWords(temp, '_');
    }

    /** The text representation of the units for this contaminant's layered data pool. **/
    private String layeredPoolUnitsText = "";
    @Description({
        "The text representation of the units for this contaminant's layered data pool.",
        "Do not include parenthesis in the text, e.g. prefer \"mm/g\", instead of \"(mm/g)\"."
    })
    @Calibration
    private void setLayeredPoolUnitsText(String propertyText) {
        // Only literal spaces are replaced with underscores, the same way as for the surface
        // units.
        layeredPoolUnitsText = propertyText.replaceAll(" ", "_");
    }

    /* Chemical modeling coefficients. */

    private double solubilityCoefficient; // K0
    /**
     * Multiplies the lateral water-flow ratio in lateralFlowCellStart, and is passed as a float to
     * the vertical transport.
     */
    private double chemLossFraction; // kww
    /**
     * Passed as the maximum decay argument to the Potter decomposition in doCellLayer.
     */
    private double chemMaxDecay; // DcN

    @Calibration
    private void setSolubilityCoefficient(String propertyText) {
        // Non-numeric text makes parseDouble throw; if it propagates out of
        // initializeObjectProperties, initialize(Properties) logs it and returns false.
        this.solubilityCoefficient = Double.parseDouble(propertyText);
    }

    @Calibration
    private void setChemLossFraction(String propertyText) {
        this.chemLossFraction = Double.parseDouble(propertyText);
    }

    @Calibration
    private void setChemMaxDecay(String propertyText) {
        this.chemMaxDecay = Double.parseDouble(propertyText);
    }

    /** Setter for {@link #microbeCefficiency}. **/
    @Description({
        "The fractional (range [0.0, 1.0]) efficiency of microbe activity upon this organic contaminant.",
        "Setting this value to 0.0 \"shuts off\" microbe activity during decomposition.",
        "Setting this value to 1.0 completely \"shuts off\" decomposition."
        })
    @InitializationDefault("0")
    @Calibration
    private void setMicrobeCefficiency(String propertyText) {
        // The field is assigned before the range check, so a rejected value such as 1.5 is still
        // stored when the IllegalArgumentException is thrown; values 0.0 and 1.0 pass.
        this.microbeCefficiency = Double.parseDouble(propertyText);
        if (this.microbeCefficiency < 0.0 || this.microbeCefficiency > 1.0) {
            final String failMsg =
                new StringBuilder("FAIL! microbeCefficiency=")
                .append(this.microbeCefficiency)
                .append(", outside valid range of [0.0, 1.0]")
                .toString();
            throw new IllegalArgumentException(failMsg);
        }
    }

    /** The decomposition microbe efficiency. **/
    private double microbeCefficiency = 0.0;

    /* Partitioning parameters. */

    @InitializationDefault("3.6")
    @Calibration
    private double logKow;
    /**
     * Used together with the intercept and logKow in doCellLayer to form logKoc as slope times
     * logKow plus intercept.
     */
    @InitializationDefault("0.69")
    @Calibration
    private double logKocSlope;
    @InitializationDefault("0.22")
    @Calibration
    private double logKocIntercept;

    /* Internal DataPool manger and pool references. */

    /** Basin-level DataPool manager. **/
    private SpatialPoolManager poolManager;

    /** Contaminant in the Surface. **/
    private SpatialData surfacePool;
    /** Contaminant in the Layers. **/
    private SpatialData layeredPool;
    /** TemporalDataManager. **/
    private TemporalDataManager dailyDataManager;

    /** Temporal Data Results List. **/
    private List<TemporalData> temporalDataResults;

    /** Daily organic surface contaminant. **/
    private TemporalData dailyChemSurface;
    /** Daily organic surface contaminant loss. **/
    private TemporalData dailyChemSurfaceLoss;
    /** Daily organic layered contaminant. **/
    private TemporalData dailyChemLayers;
    /** Daily organic contaminant loss. **/
    private TemporalData dailyChemLoss;

    /** The list of cell data-buffer column-header names */
    private List<CellDataWriter.ColumnDescriptorData> cellWriterBufferNames;

    /* Lateral flow exchanges. */
    private String surfaceLateralOutKeyText;
    /**
     * Both lateral-out keys stay null until initializeForRun assigns them, so lateral-flow hooks
     * need that call first.
     */
    private String layeredLateralOutKeyText;

    /**
     * Simple public constructor for the class-loader.
     *
     */
    public OrganicContaminantModel() {
        // Only the containers are created here; the pool manager and pools are created in
        // initializeForRun, which is why the pool getters check for a null manager.
        this.dailyDataManager = new TemporalDataManager();
        this.temporalDataResults = new ArrayList<TemporalData>();
        this.cellWriterBufferNames = new ArrayList<CellDataWriter.ColumnDescriptorData>();
    }

    /**
     * Resolves the property-set key from the contaminant group key plus the given sub-key, then
     * delegates to initialize(Properties).
     */
    public boolean initialize(String subKeyText, ISimulatorConfiguration simConfig) {
        final String groupKeyText = ISimulatorConfiguration.GroupKey.CONTAMINANT.getKeyText();
        String propsKeyText = simConfig.getKeyText(groupKeyText, subKeyText);
        Properties props = simConfig.getProperties(propsKeyText);
        return this.initialize(props);
    }

    public boolean initialize(Properties contaminantProps) {

        boolean okInit = true;

        try {
            // Reflection fills the @Calibration fields and setters from the properties, using
            // @InitializationDefault values where a property is missing.
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, contaminantProps);
        } catch (Exception e) {
            // Any exception, including a range failure in setMicrobeCefficiency, is logged as
            // severe and reported as false rather than rethrown.
            okInit = false;
            GlobalState.anonLogger.severe(
                new StringBuilder("FAIL! Cannot initialize Contaminant Model, caught exception: ")
                .append(e.toString()).toString()
                );
        }

        return okInit;
    }

    @Override
    public void initializeForRun(GlobalState gS) {
        String keyText;
        String colText;
        String unitsText;

        // With uniqueName "Pcb" the key is CONTAMINANT_SURFACE_PCB and the column text is
        // Contaminant_SURFACE_Pcb.
        keyText = String.format("CONTAMINANT_%1$s_%2$s", "SURFACE", this.uniqueName.toUpperCase());
        colText = String.format("Contaminant_%1$s_%2$s", "SURFACE", this.uniqueName);
        this.dailyChemSurface =
            new TemporalData(
                1, // dimensions: 2-dimensional [element, k=0]
                keyText, colText,
                this.surfacePoolUnitsText,
                TemporalData.ValueContext.AVERAGE_PER_CELL,
                TemporalData.AvailabilityContext.CORE,
                GlobalState.anonLogger
                );
        this.dailyDataManager.put(dailyChemSurface.getKeyText(), this.dailyChemSurface);

        keyText = String.format("CONTAMINANT_%1$s_%2$s_%3$s", "SURFACE", this.uniqueName.toUpperCase(), "LOSS");
        colText = String.format("Contaminant_%1$s_%2$s_%3$s", "SURFACE", this.uniqueName, "Loss");
        // String.valueOf keeps this from failing on a null; with units "kg" the loss series units
        // become "kg/day", and with unset units just "/day".
        unitsText = new StringBuilder(String.valueOf(this.surfacePoolUnitsText)).append("/day").toString();
        this.dailyChemSurfaceLoss =
            new TemporalData(
                1, // dimensions: 2-dimensional [element, k=0]
                keyText, colText,
                unitsText,
                TemporalData.ValueContext.AVERAGE_PER_CELL,
                TemporalData.AvailabilityContext.CORE,
                GlobalState.anonLogger
                );
        this.dailyDataManager.put(this.dailyChemSurfaceLoss.getKeyText(), this.dailyChemSurfaceLoss);

        keyText = String.format("CONTAMINANT_%1$s", this.uniqueName.toUpperCase());
        colText = String.format("Contaminant_%1$s", this.uniqueName);
        // This series gets four elements per day, one per soil layer; updateForSimulationStepEnd
        // writes layer indices 0 up to layerCount - 1.
        this.dailyChemLayers =
            new TemporalData(
                4, // 2-dimensional [element, k]
                keyText, colText,
                this.layeredPoolUnitsText,
                TemporalData.ValueContext.AVERAGE_PER_CELL,
                TemporalData.AvailabilityContext.CORE,
                GlobalState.anonLogger
                );
        this.dailyDataManager.put(this.dailyChemLayers.getKeyText(), this.dailyChemLayers);

        keyText = String.format("CONTAMINANT_%1$s_%2$s", this.uniqueName.toUpperCase(), "LOSS");
        colText = String.format("Contaminant_%1$s_%2$s", this.uniqueName, "Loss");
        unitsText = new StringBuilder(String.valueOf(this.layeredPoolUnitsText)).append("/day").toString();
        this.dailyChemLoss =
            new TemporalData(
                1, // 2-dimensional [element, k=0]
                keyText, colText,
                unitsText,
                TemporalData.ValueContext.AVERAGE_PER_CELL,
                TemporalData.AvailabilityContext.CORE,
                GlobalState.anonLogger
                );
        this.dailyDataManager.put(this.dailyChemLoss.getKeyText(), this.dailyChemLoss);

        // The results list order (surface, layers, surface loss, loss) differs from the order the
        // series were put into the manager.
        this.temporalDataResults.add(this.dailyChemSurface);
        this.temporalDataResults.add(this.dailyChemLayers);
        this.temporalDataResults.add(this.dailyChemSurfaceLoss);
        this.temporalDataResults.add(this.dailyChemLoss);

        // The manager is sized by the grid's columns, rows and layers, and is created fresh on
        // each call to initializeForRun.
        this.poolManager =
            new SpatialPoolManager(
                gS.getColCount(),
                gS.getRowCount(),
                gS.getLayerCount()
                );

        this.surfacePool =
            this.poolManager.createSpatialDataPool(
                this.surfacePoolKeyText,
                false,  // hasLayers
                this.surfacePoolHeaderText,
                this.surfacePoolUnitsText,
                SpatialData.AvailabilityContext.CORE
                );
        this.layeredPool =
            this.poolManager.createSpatialDataPool(
                this.layeredPoolKeyText,
                true,  // hasLayers
                this.layeredPoolHeaderText,
                this.layeredPoolUnitsText,
                SpatialData.AvailabilityContext.CORE
                );
        // Both pools are registered as spatial results columns, so getSpatialDataResultsColumns
        // reports them.
        this.poolManager.addSpatialDataResultsColumn(this.surfacePool.getKeyText());
        this.poolManager.addSpatialDataResultsColumn(this.layeredPool.getKeyText());

        // lateralFlowCellStart reads dependency values under this key text, and lateralFlowCellEnd
        // writes the per-layer day buffers under the layered key.
        this.surfaceLateralOutKeyText = String.format("CONTAMINANT_SURFACE_%1$s_LATERAL_OUT", this.uniqueName.toUpperCase());
        colText = String.format("Contaminant_Surface_%1$s_Lateral_OUT", this.uniqueName);
        unitsText = "";
        this.cellWriterBufferNames.add(new CellDataWriter.ColumnDescriptorData(this.surfaceLateralOutKeyText, colText, unitsText, 1));

        this.layeredLateralOutKeyText = String.format("CONTAMINANT_%1$s_LATERAL_OUT", this.uniqueName.toUpperCase());
        colText = String.format("Contaminant_%1$s_LATERAL_OUT", this.uniqueName);
        unitsText = "";
        // The surface descriptor has one column, while the layered descriptor has one column per
        // soil layer.
        this.cellWriterBufferNames.add(new CellDataWriter.ColumnDescriptorData(this.layeredLateralOutKeyText, colText, unitsText, gS.getLayerCount()));
    }

    @Override
    public String getUniqueName() {
        return this.uniqueName;
    }

    @Override
    public int getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public int getUniqueSequenceId() {
        return this.uniqueSequenceId;
    }

    @Override
    public void updateForSimulationStepStart(VelmaSimulatorEngine simEngine) {
        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("updateForSimulationStepStart")
            );

        GlobalState gS = simEngine.getGlobalState();
        // The zero-based day of year is the element index for every daily series.
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        // Sets the current day's element of every managed series to 0.0, so that the per-cell
        // additions made later in the step start from zero.
        this.dailyDataManager.setElementValue(iDay, 0.0);
    }

    @Override
    public void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine) {
        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("updateForSimulationStepEnd")
            );

        GlobalState gS = simEngine.getGlobalState();
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        int iCell;
        int sidCount = gS.getSidCount();
        // Sums the surface value and each layer value over all sid cells, then divides by the
        // count to give per-cell averages; two cells holding 3.0 and 5.0 give 8.0 / 2 = 4.0.
        for (int i = 0; i < sidCount; i += 1) {
            iCell = gS.getSidAt(i);
            this.dailyChemSurface.addToValue(iDay, 0, this.surfacePool.getValueFlt(iCell, 0));
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer += 1) {
                this.dailyChemLayers.addToValue(iDay, iLayer, layeredPool.getValueFlt(iCell, iLayer));
            }
        }
        // The int count is widened to float for divideValueBy.
        float fSidCount = sidCount;
        this.dailyChemSurface.divideValueBy(iDay, 0, fSidCount);
        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer += 1) {
            this.dailyChemLayers.divideValueBy(iDay, iLayer, fSidCount);
        }
     }

    @Override
    public List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors() {
        return this.cellWriterBufferNames;
    }

    /* Access to Data and Pools. */

    @Override
    public TemporalData getTemporalData(String keyText) {
        return this.dailyDataManager.get(keyText);
    }

    @Override
    public int getNumberOfTemporalDataItems() {
        return this.dailyDataManager.getNumberOfTemporalDataItems();
    }

    @Override
    public List<String> getTemporalDataKeyNames() {
        return this.dailyDataManager.getKeyText();
    }

    @Override
    public List<TemporalData> getTemporalDataResultsColumns() {
        return this.temporalDataResults;
    }

    /** Common empty list of key-names. **/
    private static final List<String> EMPTY_POOL_KEYNAMES_LIST = Collections.emptyList();
    /** Common empty list of element-pool objects. **/
    private static final List<SpatialData> EMPTY_POOL_OBJECTS_LIST = Collections.emptyList();

    @Override
    public SpatialData getSpatialDataPool(String poolKeyText) {
        // Before initializeForRun has run there is no manager, so the lookup returns null rather
        // than throwing.
        return (this.poolManager == null) ? null
            : this.poolManager.getSpatialDataPool(poolKeyText);
    }

    @Override
    public int getNumberOfSpatialDataPools() {
        // Returns 0 before initializeForRun, and the manager's count afterwards.
        return (this.poolManager == null) ? 0
            : poolManager.getNumberOfSpatialDataPools();
    }

    @Override
    public List<String> getSpatialDataPoolKeyNames() {
        // Returns the shared immutable empty list before initializeForRun.
        return (this.poolManager == null) ? EMPTY_POOL_KEYNAMES_LIST
            : this.poolManager.getSpatialDataPoolKeyNames();
    }


    @Override
    public List<SpatialData> getSpatialDataResultsColumns() {
        // Returns the shared immutable empty list until the pools exist.
        return (this.poolManager == null) ? EMPTY_POOL_OBJECTS_LIST
            : this.poolManager.getSpatialDataResultsColumns();
    }

    /* Runtime cell/layer operations. */

    private final SurfaceChemistry.SolubilityCoefficientProvider solubility =
        new SurfaceChemistry.SolubilityCoefficientProvider() {
            @Override
            public double getValue(int iCell, GlobalState gS) {
                // Returns the configured solubility coefficient for every cell, ignoring both the
                // cell index and the global state.
                return OrganicContaminantModel.this.solubilityCoefficient;
            }
        };

    @Override
    public void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("doSurfaceStepStart")
            );
        // nothing to do.
    }

    @Override
    public void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {

        loggerSingleEcho(iCell, null, null, simEngine,
            this.getAsCsvText("doSurfaceCell")
            );

        // All surface-pool work for a cell is delegated to SurfaceChemistry, which receives both
        // pools, the surface-loss series, the solubility provider and the surface lateral-out key.
        SurfaceChemistry.updateSurfacePool(
            iCell,
            simEngine,
            this.surfacePool,
            this.layeredPool,
            this.dailyChemSurfaceLoss,
            this.solubility,
            stepState,
            this.surfaceLateralOutKeyText,
            isDependencyCell
            );
    }

    @Override
    public void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("doSurfaceStepEnd")
            );

        // dailyChemSurfaceLoss is passed to SurfaceChemistry for every surface cell; dividing it
        // here by the sid count turns the day's total into a per-cell average.
        GlobalState gS = simEngine.getGlobalState();
        int iDay = gS.getClock().getZeroBasedDayOfYear();
        double dSidCount = gS.getSidCount();
        this.dailyChemSurfaceLoss.divideValueBy(iDay, 0, dSidCount);
    }

    /** Total available amount partitioned into sorbed-to-soil for each layer. **/
    private double[] layerSorbed = new double[4];
    /** Total available amount in the aqueous-phase for each layer. **/
    private double[] layerAqueous = new double[4];

    @Override
    public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("doStepStart")
            );
        // nothing to do.
    }

    @Override
    public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(iCell, null, null, simEngine,
            this.getAsCsvText("doCellStart")
            );
        // nothing to do.
    }

    /**
     * Runs once per layer of each cell. It first decays the stored amount, then splits what
     * remains into sorbed and aqueous parts in layerSorbed and layerAqueous. The lateral-flow and
     * vertical-flow hooks for the same cell read those arrays.
     */
    @Override
    public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(iCell, iLayer, null, simEngine,
            this.getAsCsvText("doCellLayer")
            );

        final GlobalState gS = simEngine.getGlobalState();
        final SoilParameters soil = gS.getSoilAt(iCell);

        // A. Apply decomposition to the centralized pool.
        final double amountT1 = this.layeredPool.getValueDbl(iCell, iLayer);

        // Get wfps - constrain within [0.0, 1.0].
        double wfps = gS.getVolumetricSoilMoistureAt(iCell, iLayer);
        // Soil moisture is clamped to [0, 1] before it enters the decomposition formula; for
        // example, 1.2 becomes 1.
        if (wfps < 0) { wfps = 0; }
        if (wfps > 1) { wfps = 1; }

        final double groundT = gS.getGroundTemperatureAt(iCell, iLayer);

        final double amountDecomposed =
            Psm4dLsr.getPotterDecompositionAmount(
                amountT1,
                this.chemMaxDecay,
                wfps, groundT,
                this.microbeCefficiency
                );

        // The decomposed amount is subtracted from the layered pool, so amountT2 below is read
        // after decay.
        SpatialData.reduceValue(iCell, iLayer, this.layeredPool, amountDecomposed);

        // B. Calculate the sorbed amount, this only provides partitioning
        //    to the current componentPool.
        final double amountT2 = this.layeredPool.getValueDbl(iCell, iLayer);

        // 1. Fraction of layer Solids = layerVolume * bulkDensity
        //      EXAMPLE:
        //      layerVolume = thickness * area
        //      [1 ->  0.0254]m * [1 ->  1.0]m^2
        final double layerVolume = soil.getLayerThickness(iLayer) * Math.pow(10, 6) * (1.0 / Math.pow(10, 3));
        //      bulk_density(kg/m^3) * 10^-3 results in kg/L
        final double layerSolids =
            soil.getBulkDensity(iLayer) * layerVolume;

        // 2. Fraction organic carbon:
        //      foc (fraction soil organic carbon):
        //      layerHumus (kg/m^2) -> converted to kg/m^3
        final double layerHumusC =
            soil.getCarbonHumus(
                gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS).getValueDbl(iCell, iLayer)
                );
        // Humus carbon divided by solids, scaled by 0.001; humusC 2.0 with solids 30.0 gives about
        // 6.67e-5.
        final double layerFoc = layerHumusC / layerSolids * 0.001;
        //
        // 3. Fraction soil=to-water:
        //      Kp (in water)
        //
        final double logKoc = (this.logKocSlope * this.logKow) + this.logKocIntercept;
        // With the defaults, logKoc = 0.69 * 3.6 + 0.22 = 2.704, so Koc is about 506 L/kg.
        final double Koc = Math.pow(10.0, logKoc);
        // Kp is Koc times foc; with the default Koc of about 506 and foc 6.67e-5, Kp is about
        // 0.0337.
        final double Kp = Koc * layerFoc;
        //
        // 4. Partition the total amount.
        double sorbedFraction = (layerSolids * Kp) / ((layerSolids * Kp) + layerVolume);
        // The sorbed fraction is solids times Kp over that term plus volume. Solids 30, Kp 0.0337
        // and volume 25.4 give 1.011 / 26.411, about 0.038 of the total.
        final double amountSorbed = amountT2 * sorbedFraction;

        // With a fraction in [0, 1] and a non-negative total this check cannot fire; when it does
        // fire, the message carries step, cell, layer and toString.
        if (amountSorbed > amountT2) {
            final StringBuilder sb = new StringBuilder("FAIL!");
            sb.append(new StringBuilder(" iStep=").append(gS.getClock().getStep()).toString());
            sb.append(new StringBuilder(" iCell=").append(iCell).toString());
            sb.append(new StringBuilder(" iLayer=").append(iLayer).toString());
            sb.append(new StringBuilder(" ").append(this.toString()).toString());
            sb.append(new StringBuilder(" partition sorbed > total amount: total=").append(amountT2).toString());
            sb.append(new StringBuilder(" sorbed=").append(amountSorbed).toString());
            throw new IllegalStateException(sb.toString());
        }

        // The arrays are overwritten for each cell, so they only hold the values of the cell
        // currently being processed.
        this.layerSorbed[iLayer] = amountSorbed;
        this.layerAqueous[iLayer] = amountT2 - amountSorbed;

        // Diagnostics are logged at finest only for the outlet cell: a header on step 0 at layer
        // 0, and a CSV row for every layer when the clock year is 1976.
        if (iCell == gS.getOutletI()) {
            ISimulatorClock clock = gS.getClock();
            if (clock.getStep() == 0 && iLayer == 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Loop");
                sb.append(",Step");
                sb.append(",Year");
                sb.append(",Jday");
                sb.append(",Contaminant");
                sb.append(",iCell");
                sb.append(",iLayer");

                sb.append(",amountT2");
                sb.append(",layerVolume");
                sb.append(",layerSolids");
                sb.append(",layerHumusC");
                sb.append(",layerFoc");
                sb.append(",logKoc");
                sb.append(",Koc");
                sb.append(",Kp");
                sb.append(",amountSorbed");
                sb.append(",amountAqueous");

                GlobalState.anonLogger.finest(sb.toString());
            }
            if (clock.getYear() == 1976) {
                StringBuilder sb = new StringBuilder();
                sb.append(clock.getLoop());
                sb.append(new StringBuilder(",").append(clock.getStep()).toString());
                sb.append(new StringBuilder(",").append(clock.getYear()).toString());
                sb.append(new StringBuilder(",").append(clock.getDayOfYear()).toString());
                sb.append(new StringBuilder(",").append(this.uniqueName).toString());
                sb.append(new StringBuilder(",").append(iCell).toString());
                sb.append(new StringBuilder(",").append(iLayer).toString());

                sb.append(new StringBuilder(",").append(amountT2).toString());
                sb.append(new StringBuilder(",").append(layerVolume).toString());
                sb.append(new StringBuilder(",").append(layerSolids).toString());
                sb.append(new StringBuilder(",").append(layerHumusC).toString());
                sb.append(new StringBuilder(",").append(layerFoc).toString());
                sb.append(new StringBuilder(",").append(logKoc).toString());
                sb.append(new StringBuilder(",").append(Koc).toString());
                sb.append(new StringBuilder(",").append(Kp).toString());
                sb.append(new StringBuilder(",").append(this.layerSorbed[iLayer]).toString());
                sb.append(new StringBuilder(",").append(this.layerAqueous[iLayer]).toString());

                GlobalState.anonLogger.finest(sb.toString());
            }
        }
    }

    @Override
    public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(iCell, null, null, simEngine,
            this.getAsCsvText("doCellEnd")
            );
        // nothing to do.
    }

    @Override
    public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("doStepEnd")
            );
        // nothing to do.
    }

    /* Hydrologic-transport operations. */

    private double[] chemTotalLateralOut = new double[4];

    @Override
    public void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("lateralFlowStart")
            );
        // nothing to do.
    }

    @Override
    public void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {

        loggerSingleEcho(iCell, null, null, simEngine,
            this.getAsCsvText("lateralFlowCellStart")
            );

        // Fills chemTotalLateralOut with each layer's outgoing aqueous amount for this cell, which
        // lateralFlow spreads to neighbours and lateralFlowCellEnd removes.
        GlobalState gS = simEngine.getGlobalState();
        int layerCount = gS.getLayerCount();

        for (int iLayer = 0; iLayer < layerCount; iLayer += 1) {
            if (isDependencyCell) {
                int iStep = gS.getClock().getStep();
                // For dependency cells the amount recorded earlier in the layered day buffer is
                // read back, using the 1-based layer number as the column index.
                String colText = simEngine.cellWriterMgr.getDayBufferColumnText(iCell, this.layeredLateralOutKeyText, iLayer + 1);
                this.chemTotalLateralOut[iLayer] = gS.dependencyData.GetDataValue(colText, iCell, iStep);
            } else {
                double waterStored = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
                double lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
                double surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);

                // Special calculation for surface layer.
                double waterFlow = (iLayer == 0)
                    ? (surfaceLateralOutflow + lateralOutflow) / waterStored
                    : lateralOutflow / waterStored;
                // The ratio is capped at 1 so that no more than the whole aqueous amount leaves.
                // With a loss fraction of 0.5, lateral outflow 2 and stored water 4, the factor is
                // 0.25, and an aqueous 10 sends 2.5. In layer 0, an added surface outflow of 2
                // gives a factor of 0.5.
                double fww_chem = Math.min(1.0, this.chemLossFraction * waterFlow);
                this.chemTotalLateralOut[iLayer] = fww_chem * layerAqueous[iLayer];
            }
        }
    }

    @Override
    public void lateralFlow(int iCell, int adjacentDirection, double ww, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {

        loggerSingleEcho(iCell, null, adjacentDirection, simEngine,
            this.getAsCsvText("lateralFlow")
            );

        double chemTransfer;

        GlobalState gS = simEngine.getGlobalState();
        ISimulatorClock clock = gS.getClock();

        // Resolves the neighbouring cell in the given direction.
        final int iAdjacent = gS.getAdjacentCellIndex(iCell, adjacentDirection);

        // Dependency cells pass mass only along their own flow direction; other cells pass it only
        // to neighbours in the same catchment.
        if (isDependencyCell) {
            if (gS.getFdirAt(iCell) != adjacentDirection) return;
        } else {
            if (!gS.areCellsInSameCatchment(iCell, iAdjacent, adjacentDirection)) { return; }
        }

        double[] adjChemIn = new double[gS.getLayerCount()];

        // Mass moves only downhill. The weight is the elevation drop divided by gS.dd(direction)
        // and then by ww: a drop of 2, dd 30 and ww 0.2 give (2/30)/0.2 = 0.333, so an outflow of
        // 6 adds 2.0 to the neighbour.
        if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)) {
            double adjDemDiffWw =
                ((gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(adjacentDirection)) / ww;
            for (int iLayer = 0; iLayer < 4; iLayer += 1) {
                // The neighbour's layered pool is increased here, while the source cell is reduced
                // separately in lateralFlowCellEnd.
                chemTransfer = this.chemTotalLateralOut[iLayer] * adjDemDiffWw;
                this.layeredPool.addToValue(iAdjacent, iLayer, chemTransfer);
                adjChemIn[iLayer] += chemTransfer;

                if (!isDependencyCell) {
                    // Carefully set the daily-loss quantity to the ditch...
                    // (2.5 is the log flow-accumulation threshold)
                    if ((Math.log(gS.getFaccAt(iCell)) < 2.5)
                    &&  (Math.log(gS.getFaccAt(iAdjacent)) >= 2.5)) {
                        // The natural-log test counts the transfer as a loss only when it crosses
                        // from facc below about 12.18 (e^2.5) to facc at or above it; negatives
                        // are then clamped to zero.
                        int iDay = clock.getZeroBasedDayOfYear();
                        this.dailyChemLoss.addToValue(iDay, 0, chemTransfer);
                        this.dailyChemLoss.forceNegativeToZero(iDay, 0);
                    }
                }
            }
        }
    }

    @Override
    public void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {

        loggerSingleEcho(iCell, null, null, simEngine,
            this.getAsCsvText("lateralFlowCellEnd")
            );

        // Dependency cells keep their scratch arrays unchanged and write no day buffers.
        if (isDependencyCell) return;

        GlobalState gS = simEngine.getGlobalState();
        ISimulatorClock clock = gS.getClock();
        int layerCount = gS.getLayerCount();

        for (int iLayer = 0; iLayer < layerCount; iLayer += 1) {
            if (this.chemTotalLateralOut[iLayer] < 0) {
                final String failMsg =
                    String.format(
                        "FAIL! Negative Lateral Flow : %1$s iCell=%2$s iLayer=%3$s chemTotalLateralOut=%4$s",
                        this, iCell, iLayer, this.chemTotalLateralOut[iLayer]
                        );
                throw new IllegalStateException(failMsg);
            }

            // The amount reduceValue returns is what gets recorded, under the same key that
            // lateralFlowCellStart uses to read dependency columns.
            double reductionAmount = SpatialData.reduceValue(iLayer, this.layerAqueous, this.chemTotalLateralOut[iLayer]);

            simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, iLayer, this.layeredLateralOutKeyText, reductionAmount);
        }
    }

    @Override
    public void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("lateralFlowEnd")
            );

        GlobalState gS = simEngine.getGlobalState();
        int iDay = gS.getClock().getZeroBasedDayOfYear();
        double dSidCount = gS.getSidCount();
        // Turns the day's accumulated ditch loss into a per-cell average over the sid cells.
        this.dailyChemLoss.divideValueBy(iDay, 0, dSidCount);
    }

    /** Vertical-transport input buffer: aqueous amounts per layer (1-based). */
    private double[] verticalBufferT1 = new double[5];
    /** Vertical-transport output buffer: aqueous amounts per layer (1-based). */
    private double[] verticalBufferT2 = new double[5];

    @Override
    public void verticalFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("verticalFlowStart")
            );
        // nothing to do.
    }

    @Override
    public void verticalFlow(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(iCell, null, null, simEngine,
            this.getAsCsvText("verticalFlow")
            );

        // Initialize the vertical buffer using the current aqueous amounts.
        GlobalState gS = simEngine.getGlobalState();

        int layerCount = gS.getLayerCount();
        // Copies the 0-based aqueous amounts into slots 1 through layerCount, leaving slot 0
        // unused by this loop.
        for (int iLayer = 1; iLayer < layerCount + 1; iLayer += 1) {
            this.verticalBufferT1[iLayer] = this.layerAqueous[iLayer - 1];
        }

        // The loss fraction is narrowed to float for the transport call; verticalBufferT2 receives
        // the aqueous amounts after transport.
        VerticalChemicalTransport.verticalFlow(
            iCell,
            (float) this.chemLossFraction,
            /*INPUT*/this.verticalBufferT1, /*OUTPUT*/this.verticalBufferT2,
            simEngine
            );

        // Update the pool using new aqueous/sorbed values.
        for (int iLayer = 0; iLayer < layerCount; iLayer += 1) {
            // The sorbed share is unaffected by vertical transport and is added back; setValue
            // replaces the pool value rather than adding to it.
            double layerTotal = this.layerSorbed[iLayer] + this.verticalBufferT2[iLayer + 1];
            this.layeredPool.setValue(iCell, iLayer, layerTotal);
        }
    }

    @Override
    public void verticalFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        loggerSingleEcho(null, null, null, simEngine,
            this.getAsCsvText("verticalFlowEnd")
            );
        // nothing to do.
    }

    @Override
    public String toString() {
        // Used in failure messages from doCellLayer and lateralFlowCellEnd to identify the
        // contaminant.
        return String.format("{%1$s uniqueName=%2$s uniqueId=%3$s uniqueSequenceId=%4$s}",
            OrganicContaminantModel.class.getName(),
            this.uniqueName,
            this.uniqueId,
            this.uniqueSequenceId
            );
    }

    /**
     * Produces name, id, sequence id and suffix as CSV; for example "Pcb,3,1,doCellEnd".
     */
    public String getAsCsvText(String suffix) {
        return String.format("%1$s,%2$s,%3$s,%4$s",
            this.uniqueName,
            this.uniqueId,
            this.uniqueSequenceId,
            suffix
            );
    }

    public static void loggerSingleEcho(
        Integer iCell,
        Integer iLayer,
        Integer k,
        VelmaSimulatorEngine simEngine,
        String echoText) {

        final GlobalState gS = simEngine.getGlobalState();
        ISimulatorClock clock = gS.getClock();

        // Echoes only on step 0, and only for calls with no cell or for the outlet cell, so
        // per-cell hooks on other cells log nothing.
        if (clock.getStep() == 0) {
            if (iCell == null || iCell == gS.getOutletI()) {
                StringBuilder sb = new StringBuilder();
                sb.append(clock.getLoop());
                sb.append(new StringBuilder(",").append(clock.getStep()).toString());
                sb.append(new StringBuilder(",").append(clock.getYear()).toString());
                sb.append(new StringBuilder(",").append(clock.getDayOfYear()).toString());
                // Null cell, layer or direction arguments become empty CSV fields, so every row
                // keeps the same column count.
                sb.append(new StringBuilder(",").append((iCell == null) ? "" : iCell).toString());
                sb.append(new StringBuilder(",").append((iLayer == null) ? "" : iLayer).toString());
                sb.append(new StringBuilder(",").append((k == null) ? "" : k).toString());
                sb.append(new StringBuilder(",").append(echoText).toString());

                GlobalState.anonLogger.finest(sb.toString());
            }
        }
    }
}
