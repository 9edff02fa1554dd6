package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.ClValue;
import gov.zenleza.velmautils.DdValue;
import gov.zenleza.velmautils.DelineatorEngine;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.DoubleArrayLineLoader;
import gov.zenleza.velmautils.FlowAccumulatorEngine;
import gov.zenleza.velmautils.FlowDirectionEngine;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.ILayeredDataFlt;
import gov.zenleza.velmautils.ITopographicData;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.InlineNashSutcliffeCalculator;
import gov.zenleza.velmautils.IntArrayLineLoader;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.ReachMapEngine;
import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The state of one simulation run: the grid and its topography, the delineated watershed and its
 * computational order, the soil and cover assignments, every spatial data pool, the weather and
 * tidewater drivers, the daily and annual results, and the run parameters that the configuration
 * supplies under "/calibration/VelmaInputs.properties" (the @GuiInput parameters) and
 * "/calibration/VelmaCalibration.properties" (the @Calibration parameters).
 * <p>
 * Cells are stored in one array per grid in row order (index = row * ncol + col, row 0 being the
 * first data line of the DEM file). The public arrays and the accessor methods read the same state.
 */
public class GlobalState implements ISpatialDataProvider, ITopographicData {

	/**
	 * The simulation's logger; the same instance as VelmaSimulatorEngine.anonLogger.
	 */
	public static Logger anonLogger = VelmaSimulatorEngine.anonLogger;

	/** Soil layers of every cell. */
	public static final int NUMBER_OF_LAYERS = 4;

	/** Name of the daily results file; VelmaSimulatorEngine and DependencyData read it back. */
	public static final String DAILY_RESULTS_FILENAME = "DailyResults.csv";
	public static final String DAILY_CALIBRATION_RESULTS_FILENAME = "DailyCalibrationResults.csv";
	public static final String DAILY_REACH_FLOW_FILENAME = "DailyReachFlowResults.csv";
	public static final String HYDROLOGY_SUMMARY_FILENAME = "HydrologySummaryResults.csv";
	public static final String NASH_SUTCLIFFE_FILENAME = "NashSutcliffeResults.txt";
	public static final String WATER_BALANCE_CHECK_FILENAME = "WaterBalanceCheckResults.csv";

	//--------------------------------------------------------------------------------------------
	// Identifiers of the state's data sets
	//--------------------------------------------------------------------------------------------

	/**
	 * The daily (per day of year) results. Key text is the constant's name.
	 */
	public enum Daily {
		AIR_TEMPERATURE("Air_Temperature", "degC", false),
		MIN_AIR_TEMPERATURE("Min_Air_Temperature", "degC", false),
		MAX_AIR_TEMPERATURE("Max_Air_Temperature", "degC", false),
		RAIN("Rain", "mm/day", false),
		SNOW("Snow", "mm/day", false),
		PRECIPITATION("Precipitation", "mm/day", false),
		SNOW_MELT("Snow_Melt", "mm/day", false),
		RAIN_MELT("Rain_Plus_Melt", "mm/day", false),
		SNOW_DEPTH("Snow_Depth", "mm", false),
		STANDING_WATER("Standing_Water", "mm", false),
		SOLAR("Solar_Radiation", "W/m2", false),
		INFLOW_ALL("Inflow", "mm/day", false),
		RUNOFF_ALL("Runoff_All", "mm/day", false),
		RUNOFF_SURFACE("Runoff_Surface", "mm/day", false),
		RUNOFF_LAYERS("Runoff_Subsurface", "mm/day", true),
		VSA("Variable_Source_Area", "fraction", false),
		PET("PET", "mm/day", false),
		ET("ET", "mm/day", false),
		ET_LAYERS("ET", "mm/day", true),
		SOIL_MOISTURE_LAYERS("Soil_Moisture", "fraction", true),
		GROUND_TEMPERATURE_SURFACE("Ground_Surface_Temperature", "degC", false),
		GROUND_TEMPERATURE_LAYERS("Ground_Temperature", "degC", true),
		WATER_TEMPERATURE_LAYERS("Water_Temperature", "degC", true),
		PROBE_CELL_RUNOFF_ALL("Outlet_Cell_Runoff", "mm/day", false, TemporalData.ValueContext.SCALAR),
		PROBE_CELL_STANDING_WATER("Outlet_Cell_Standing_Water", "mm", false, TemporalData.ValueContext.SCALAR),
		BIOMASS("Biomass_C", "gC/m2", false),
		AG_BIOMASS("AG_Biomass_C", "gC/m2", false),
		BG_BIOMASS("BG_Biomass_C", "gC/m2", false),
		BIOMASS_LEAF_C("Biomass_Leaf_C", "gC/m2", false),
		BIOMASS_AG_STEM_C("Biomass_AgStem_C", "gC/m2", false),
		BIOMASS_BG_STEM_C("Biomass_BgStem_C", "gC/m2", false),
		BIOMASS_ROOT_C_LAYERS("Biomass_Root_C", "gC/m2", true),
		AG_LITTER("AG_Litter_C", "gC/m2", false),
		BG_LITTER("BG_Litter_C", "gC/m2", false),
		DETRITUS_LEAF_C("Detritus_Leaf_C", "gC/m2", false),
		DETRITUS_AG_STEM_C("Detritus_AgStem_C", "gC/m2", false),
		DETRITUS_BG_STEM_C_LAYERS("Detritus_BgStem_C", "gC/m2", true),
		DETRITUS_ROOT_C_LAYERS("Detritus_Root_C", "gC/m2", true),
		HUMUS("Humus_C", "gC/m2", false),
		HUMUS_C_LAYERS("Humus_C", "gC/m2", true),
		HUMUS_DECOMPOSITION("Humus_Decomposition_N", "gN/m2/day", false),
		HUMUS_DECOMPOSITION_TO_DON("Humus_Decomposition_To_DON", "gN/m2/day", false),
		HUMUS_DECOMPOSITION_TO_NH4("Humus_Decomposition_To_NH4", "gN/m2/day", false),
		NH4("NH4", "gN/m2", false),
		NO3("NO3", "gN/m2", false),
		DON("DON", "gN/m2", false),
		DOC("DOC", "gC/m2", false),
		NH4_LOSS("NH4_Loss", "gN/m2/day", false),
		NO3_LOSS("NO3_Loss", "gN/m2/day", false),
		DIN_LOSS("DIN_Loss", "gN/m2/day", false),
		DON_LOSS("DON_Loss", "gN/m2/day", false),
		DOC_LOSS("DOC_Loss", "gC/m2/day", false),
		UPTAKE_N("Plant_Uptake_N", "gN/m2/day", false),
		NPP_C("NPP_C", "gC/m2/day", false),
		NPP_N("NPP_N", "gN/m2/day", false),
		NEP_C("NEP_C", "gC/m2/day", false),
		CO2_RESPIRATION("CO2_Respiration", "gC/m2/day", false),
		N_IN("N_In", "gN/m2/day", false),
		NITRIFICATION_ALL("Nitrification", "gN/m2/day", false),
		DENITRIFICATION_ALL("Denitrification", "gN/m2/day", false),
		DENITRIFICATION_LAYERS("Denitrification", "gN/m2/day", true),
		N2("N2", "gN/m2/day", false),
		N2O("N2O", "gN/m2/day", false),
		ASYMBIOTIC_NITROGEN_FIXED("Asymbiotic_N_Fixed", "gN/m2/day", false),
		SYMBIOTIC_NITROGEN_FIXED_PLANT("Symbiotic_N_Fixed_Plant", "gN/m2/day", false),
		SYMBIOTIC_NITROGEN_FIXED_HUMUS("Symbiotic_N_Fixed_Humus", "gN/m2/day", false),
		CO2_DENITRIFICATION_FACTOR_LAYERS("CO2_Denitrification_Scalar", "", true, TemporalData.AvailabilityContext.CALIBRATION),
		NO3_DENITRIFICATION_FACTOR_LAYERS("NO3_Denitrification_Scalar", "", true, TemporalData.AvailabilityContext.CALIBRATION),
		WATER_DENITRIFICATION_FACTOR_LAYERS("Water_Denitrification_Scalar", "", true, TemporalData.AvailabilityContext.CALIBRATION);

		private final String nameText;
		private final String unitsText;
		private final boolean isLayered;
		private final TemporalData.ValueContext valContext;
		private final TemporalData.AvailabilityContext avaContext;

		Daily(String nameText, String unitsText, boolean isLayered) {
			this(nameText, unitsText, isLayered, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE);
		}

		Daily(String nameText, String unitsText, boolean isLayered, TemporalData.ValueContext context) {
			this(nameText, unitsText, isLayered, context, TemporalData.AvailabilityContext.CORE);
		}

		Daily(String nameText, String unitsText, boolean isLayered, TemporalData.AvailabilityContext availability) {
			this(nameText, unitsText, isLayered, TemporalData.ValueContext.AVERAGE_PER_CELL, availability);
		}

		Daily(String nameText, String unitsText, boolean isLayered, TemporalData.ValueContext context,
				TemporalData.AvailabilityContext availability) {
			this.nameText = nameText;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.valContext = context;
			this.avaContext = availability;
		}

		public String getKeyText() { return toString(); }
		public String nameText() { return nameText; }
		public String getColumnText() { return nameText; }
		public String getUnitsText() { return unitsText; }
		public int getLayerCount() { return isLayered ? NUMBER_OF_LAYERS : 1; }
		public TemporalData.ValueContext getValueContext() { return valContext; }
		public TemporalData.AvailabilityContext getAvailabilityContext() { return avaContext; }
	}

	/**
	 * The driver series, one value per day of a loop (indexed by the clock's loop step).
	 */
	public enum Driver {
		AIR_TEMPERATURE("Air_Temperature", "degC"),
		MIN_AIR_TEMPERATURE("Min_Air_Temperature", "degC"),
		MAX_AIR_TEMPERATURE("Max_Air_Temperature", "degC"),
		RAIN("Rain", "mm/day"),
		SNOW("Snow", "mm/day"),
		SNOW_DEPTH("Snow_Depth", "mm"),
		SNOW_MELT("Snow_Melt", "mm/day"),
		SOLAR("Solar_Radiation", "W/m2"),
		OBSERVED_RUNOFF_ALL("Observed_Runoff", "mm/day"),
		OBSERVED_DON("Observed_DON", "mg/L"),
		OBSERVED_DIN("Observed_DIN", "mg/L"),
		OBSERVED_NH4("Observed_NH4", "mg/L"),
		OBSERVED_DOC("Observed_DOC", "mg/L"),
		OBSERVED_NO3("Observed_NO3", "mg/L");

		private final String columnText;
		private final String unitsText;

		Driver(String columnText, String unitsText) {
			this.columnText = columnText;
			this.unitsText = unitsText;
		}

		public String getKeyText() { return toString(); }
		public String getColumnText() { return columnText; }
		public String getUnitsText() { return unitsText; }
		public TemporalData.ValueContext getValueContext() { return TemporalData.ValueContext.SCALAR; }
		public TemporalData.AvailabilityContext getAvailabilityContext() { return TemporalData.AvailabilityContext.CORE; }
	}

	/**
	 * The spatial data pools: one value per cell (and per layer for layered pools). Key text is the
	 * constant's name.
	 */
	public enum SpatialPool {
		WATER_STORED("Water_Stored", "mm", true),
		WATER_STORED_DELTA("Water_Stored_Delta", "mm/day", false),
		WATER_INFLOW("Water_Infiltration", "mm/day", false),
		VERTICAL_WATER_ADDITION("Vertical_Water_Addition", "mm/day", false),
		STANDING_WATER("Standing_Water", "mm", false),
		LATERAL_INFLOW("Lateral_Inflow", "mm/day", true),
		LATERAL_OUTFLOW("Lateral_Outflow", "mm/day", true),
		SURFACE_LATERAL_OUTFLOW("Surface_Lateral_Outflow", "mm/day", false),
		IRRADIANCE("Irradiance", "W/m2", false),
		ACCUMULATED_DEGREE_DAY("Accumulated_Degree_Day", "degC", false),
		ACCUMULATED_N_IN("Accumulated_N_In", "gN/m2", false),
		GROUND_SURFACE_TEMPERATURE("Ground_Surface_Temperature", "degC", false),
		GROUND_TEMPERATURE_LAYERS("Ground_Temperature", "degC", true),
		WATER_SURFACE_TEMPERATURE("Water_Surface_Temperature", "degC", false),
		WATER_TEMPERATURE_LAYERS("Water_Temperature", "degC", true),
		BIOMASS_LEAF_N("Biomass_Leaf_N", "gN/m2", false),
		BIOMASS_AG_STEM_N("Biomass_AgStem_N", "gN/m2", false),
		BIOMASS_BG_STEM_N("Biomass_BgStem_N", "gN/m2", false),
		BIOMASS_ROOT_N("Biomass_Root_N", "gN/m2", true),
		BIOMASS_APEX_TOTAL_STEM_N("Biomass_Apex_Total_Stem_N", "gN/m2", false),
		BIOMASS_DELTA_LEAF_N("Biomass_Delta_Leaf_N", "gN/m2", false),
		BIOMASS_DELTA_AG_STEM_N("Biomass_Delta_AgStem_N", "gN/m2", false),
		BIOMASS_DELTA_BG_STEM_N("Biomass_Delta_BgStem_N", "gN/m2", false),
		BIOMASS_DELTA_ROOT_N("Biomass_Delta_Root_N", "gN/m2", true),
		DETRITUS_LEAF_N("Detritus_Leaf_N", "gN/m2", false),
		DETRITUS_AG_STEM_N("Detritus_AgStem_N", "gN/m2", false),
		DETRITUS_BG_STEM_N("Detritus_BgStem_N", "gN/m2", true),
		DETRITUS_ROOT_N("Detritus_Root_N", "gN/m2", true),
		DETRITUS_BURNED_C("Detritus_Burned_C", "gC/m2", false),
		BURNED_AG_TOTAL_C("Burned_AG_Total_C", "gC/m2", false),
		HUMUS("Humus_N", "gN/m2", true),
		NH4("NH4", "gN/m2", true),
		NO3("NO3", "gN/m2", true),
		DON("DON", "gN/m2", true),
		DOC("DOC", "gC/m2", true),
		SURFACE_NH4("Surface_NH4", "gN/m2", false),
		SURFACE_NO3("Surface_NO3", "gN/m2", false),
		UPTAKE_N("Plant_Uptake_N", "gN/m2/day", true),
		NPP_C("NPP_C", "gC/m2/day", false),
		NPP_N("NPP_N", "gN/m2/day", false),
		NITRIFICATION("Nitrification", "gN/m2/day", true),
		DENITRIFICATION("Denitrification", "gN/m2/day", true),
		ASYMBIOTIC_NITROGEN_FIXED("Asymbiotic_N_Fixed", "gN/m2/day", false),
		SYMBIOTIC_NITROGEN_FIXED_PLANT("Symbiotic_N_Fixed_Plant", "gN/m2/day", false),
		SYMBIOTIC_NITROGEN_FIXED_HUMUS("Symbiotic_N_Fixed_Humus", "gN/m2/day", false),
		CO2("CO2", "gC/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DENITRIFICATION_CO2_SCALAR("CO2_Denitrification_Scalar", "", true, SpatialData.AvailabilityContext.CALIBRATION),
		DENITRIFICATION_NO3_SCALAR("NO3_Denitrification_Scalar", "", true, SpatialData.AvailabilityContext.CALIBRATION),
		DENITRIFICATION_WATER_SCALAR("Water_Denitrification_Scalar", "", true, SpatialData.AvailabilityContext.CALIBRATION);

		private final String nameText;
		private final String unitsText;
		private final boolean isLayered;
		private final SpatialData.AvailabilityContext avaContext;

		SpatialPool(String columnTitle, String unitsText, boolean isLayered) {
			this(columnTitle, unitsText, isLayered, SpatialData.AvailabilityContext.CORE);
		}

		SpatialPool(String columnTitle, String unitsText, boolean isLayered, SpatialData.AvailabilityContext availability) {
			this.nameText = columnTitle;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.avaContext = availability;
		}

		public String getKeyText() { return toString(); }
		public String getNameText() { return nameText; }
		public String getColumnText() { return nameText; }
		public String getUnitsText() { return unitsText; }
		public boolean isLayered() { return isLayered; }
		public SpatialData.AvailabilityContext getAvailabilityContext() { return avaContext; }

		/**
		 * The cell data writers' column header for a one-based layer number, e.g.
		 * "Lateral_Outflow(mm/day)_Layer1" or "Surface_Lateral_Outflow(mm/day)".
		 */
		public String getColumnText(int layerNumber) {
			return SpatialData.getColumnText(nameText, unitsText, layerNumber, getLayerCount());
		}

		public int getLayerCount() { return isLayered ? NUMBER_OF_LAYERS : 1; }
	}

	/**
	 * Pools holding values only at the cells a disturbance touched, written as maps and cleared by
	 * the disturbances themselves.
	 */
	public enum SparsePool {
		BURNED_BIOMASS_LEAF_C,
		BURNED_BIOMASS_AG_STEM_C,
		BURNED_DETRITUS_LEAF_C,
		BURNED_DETRITUS_AG_STEM_C,
		BURNED_ASH_AMOUNT_N,
		BURNED_AG_TOTAL_N,
		BURNED_VOLATILIZED_AMOUNT_N,
		FERTILIZATION_NH4_ADDED_N,
		FERTILIZATION_NO3_ADDED_N,
		FERTILIZATION_HUMUS_ADDED_N;

		public String getKeyText() { return toString(); }
	}

	/** The leaf, stem and root (LSR) biomass categories. */
	public enum LsrCategory {
		LEAF, AG_STEM, BG_STEM, ROOT
	}

	/**
	 * SOLO_MODE: the watershed above the outlet is one reach. MULTI_MODE: it is divided into the
	 * reaches above the configured (or automatically found) reach outlets.
	 */
	public enum ReachMappingMode {
		SOLO_MODE, MULTI_MODE
	}

	/**
	 * The soil capacity that limits infiltration: the top layer's alone, or that of all layers.
	 */
	public enum InflowCapacityLimiterMode {
		TOP_LAYER, ALL_LAYERS
	}

	//--------------------------------------------------------------------------------------------
	// Run parameters: VelmaInputs.properties (@GuiInput)
	//--------------------------------------------------------------------------------------------

	@Description({"The name of this simulation run.",
		"Results are written to a directory of this name under initializeOutputDataLocationRoot."})
	@InitializationDefault("")
	@GuiInput public String run_index = "";

	@Description({"The directory under which the run's results directory (named by run_index) is created.",
		"A relative name is resolved against the working directory; empty means the working directory."})
	@InitializationDefault("")
	@GuiInput void initializeOutputDataLocationRoot(String propertyText) {
		outputDataLocationRootName = (propertyText == null) ? "" : propertyText.trim();
	}
	protected String outputDataLocationRootName = "";

	@Description({"(OPTIONAL) A directory holding the delineation (.dln) files of a reach network.",
		"When given, the reach outlets named there that drain into this run's outlet are treated as",
		"upstream runs whose results (under the output root's Results_<outlet> directories) feed this run."})
	@InitializationDefault("")
	@GuiInput public String delineationManfestLocationName = "";

	@Description("The DEM (ESRI ASCII grid) file name, relative to the input data location unless fully qualified.")
	@InitializationDefault("")
	@GuiInput public String input_dem = "";

	@Description("The number of columns of the DEM grid; the DEM file's header is authoritative.")
	@InitializationDefault("0")
	@GuiInput public int ncol;

	@Description("The number of rows of the DEM grid; the DEM file's header is authoritative.")
	@InitializationDefault("0")
	@GuiInput public int nrow;

	@Description("The cell size (meters) of the DEM grid; the DEM file's header is authoritative.")
	@InitializationDefault("30.0")
	@GuiInput public float cell = 30.0f;

	@Description("The watershed outlet's column (x) index; 0 is the grid's west column.")
	@InitializationDefault("0")
	@GuiInput public int outx;

	@Description("The watershed outlet's row (y) index; 0 is the grid's first (north) row.")
	@InitializationDefault("0")
	@GuiInput public int outy;

	@Description("The first year of the driver (forcing) data.")
	@InitializationDefault("1969")
	@GuiInput public int forcing_start = 1969;

	@Description("The last year of the driver (forcing) data.")
	@InitializationDefault("2008")
	@GuiInput public int forcing_end = 2008;

	@Description("The first simulation year; it must lie within [forcing_start, forcing_end].")
	@InitializationDefault("1969")
	@GuiInput public int syear = 1969;

	@Description("The last simulation year; it must lie within [syear, forcing_end].")
	@InitializationDefault("2008")
	@GuiInput public int eyear = 2008;

	@Description("The number of times the simulation years [syear, eyear] are run.")
	@InitializationDefault("1")
	@GuiInput public int numberOfLoops = 1;

	@Description("The air temperature driver file name (one value per day from January 1 of forcing_start).")
	@InitializationDefault("")
	@GuiInput public String input_at = "";

	@Description("The precipitation driver file name (one value per day from January 1 of forcing_start).")
	@InitializationDefault("")
	@GuiInput public String input_rain = "";

	@Description({"(OPTIONAL) The observed runoff (mm/day) file name (one value per day from January 1 of forcing_start).",
		"When given, the observed values are compared with the simulated runoff (Nash-Sutcliffe)."})
	@InitializationDefault("")
	@GuiInput public String input_runoff = "";

	@Description({"(OPTIONAL) The observed stream chemistry file name: one line per day from January 1 of",
		"forcing_start holding DON,DIN(NH4),DOC,NO3."})
	@InitializationDefault("")
	@GuiInput public String input_stream_chem = "";

	@Description("(LEGACY) A soil texture map file name, used when deriving soil parameters from stty.")
	@InitializationDefault("")
	@GuiInput public String input_soil_txt = "";

	@Description("(LEGACY) The soil texture index (1-based) used when deriving soil parameters.")
	@InitializationDefault("1")
	@GuiInput public int stty = 1;

	@Description("(LEGACY) The surface saturated hydraulic conductivity (mm/day) used when deriving soil parameters.")
	@InitializationDefault("500.0")
	@GuiInput public float ks = 500.0f;

	@Description("(LEGACY) The lateral Ks exponential decay factor used when deriving soil parameters.")
	@InitializationDefault("0.002")
	@GuiInput public float f_ksl = 0.002f;

	@Description("(LEGACY) The vertical Ks exponential decay factor used when deriving soil parameters.")
	@InitializationDefault("0.0015")
	@GuiInput public float f_ksv = 0.0015f;

	@Description("(LEGACY) A soil depth map file name, used when deriving soil parameters.")
	@InitializationDefault("")
	@GuiInput public String input_soil_depth = "";

	@Description("(LEGACY) The soil column depth (m) used when deriving soil parameters.")
	@InitializationDefault("1.5")
	@GuiInput public float sdmm = 1.5f;

	@Description("(LEGACY) The comma-separated weights of the soil layers used when deriving soil parameters.")
	@InitializationDefault("0.25, 0.25, 0.25, 0.25")
	@GuiInput public String initializeSoilDepth = "0.25, 0.25, 0.25, 0.25";

	@Description("(LEGACY) Comma-separated cover species properties file names (startups .properties loading only).")
	@InitializationDefault("")
	@GuiInput public String initializeCoverSpeciesFileNames = "";

	@Description({"The cover species map (ESRI ASCII grid) file name: each cell holds a cover's uniqueId.",
		"When left empty, every cell takes the cover with the lowest uniqueId."})
	@InitializationDefault("")
	@GuiInput public String coverSpeciesIndexMapFileName = "";

	@Description({"The cover age map (ESRI ASCII grid) file name: each cell holds its cover's age (years).",
		"When left empty, every cell starts at age 0."})
	@InitializationDefault("")
	@GuiInput public String coverAgeMapFileName = "";

	@Description({"The soil map (ESRI ASCII grid) file name: each cell holds a soil's uniqueId.",
		"When left empty, every cell takes the soil with the lowest uniqueId."})
	@InitializationDefault("")
	@GuiInput public String soilParametersIndexMapFileName = "";

	//--------------------------------------------------------------------------------------------
	// Run parameters: VelmaCalibration.properties (@Calibration)
	//--------------------------------------------------------------------------------------------

	@Description("Fraction of the NH4 (DIN) pool carried by the water leaving a layer.")
	@InitializationDefault("0.01")
	@Calibration public float qf_din = 0.01f;

	@Description("Fraction of the NO3 pool carried by the water leaving a layer.")
	@InitializationDefault("0.1")
	@Calibration public float qf_NO3 = 0.1f;

	@Description("Fraction of the DOC pool carried by the water leaving a layer.")
	@InitializationDefault("0.01")
	@Calibration public float qf_doc = 0.01f;

	@Description("Fraction of the DON pool carried by the water leaving a layer.")
	@InitializationDefault("0.01")
	@Calibration public float qf_don = 0.01f;

	@Description("Snow formation temperature (degC): below it precipitation falls as snow.")
	@InitializationDefault("-1.0")
	@Calibration public float Tsn = -1.0f;

	@Description("Snow melt temperature (degC): above it snow melts.")
	@InitializationDefault("2.0")
	@Calibration public float Tmlt = 2.0f;

	@Description("Snow melt rate (mm of water per degC above Tmlt per day).")
	@InitializationDefault("5.0")
	@Calibration public float DDs = 5.0f;

	@Description("Rain-on-snow effect on snow melt (unitless).")
	@InitializationDefault("0.5")
	@Calibration public float ros = 0.5f;

	@Description({"Channel threshold: a delineated cell is a channel (stream) cell when the natural log",
		"of its flow accumulation (in cells) is at or above this value."})
	@InitializationDefault("3.0")
	@Calibration public float cht = 3.0f;

	@Description("Water balance error threshold of the soil layers' Newton iteration (mm).")
	@InitializationDefault("0.001")
	@Calibration public double errthreshold = 0.001;

	@Description("Maximum number of iterations of the soil layers' Newton iteration.")
	@InitializationDefault("100")
	@Calibration public int iteration = 100;

	@Description("Air coefficient of the potential evapotranspiration (PET) computation.")
	@InitializationDefault("1.0")
	@Calibration public double roair = 1.0;

	@Description("Exponent of the actual evapotranspiration's soil water limit (unitless).")
	@InitializationDefault("5.0")
	@Calibration public double be = 5.0;

	@Description("Latitude of the watershed (decimal degrees), for solar radiation.")
	@InitializationDefault("44.2")
	@Calibration public double deg_lat = 44.2;

	@Description("Solar constant (W/m2), for solar radiation.")
	@InitializationDefault("1367.0")
	@Calibration public float isc = 1367.0f;

	@Description("Average annual air temperature (degC) about which the soil layer temperatures vary.")
	@InitializationDefault("10.0")
	@Calibration public double avgAT = 10.0;

	@Description("Fraction of the humus decomposition N that becomes DON (the rest becomes NH4).")
	@InitializationDefault("0.1")
	@Calibration public float psm_q = 0.1f;

	@Description("Fraction of decomposed carbon respired as CO2 (the rest becomes DOC).")
	@InitializationDefault("0.5")
	@Calibration public float co2RespirationFraction = 0.5f;

	@Description("Fraction of the decomposition kept by the microbes (not released).")
	@InitializationDefault("0.4")
	@Calibration public float microbeEfficiency = 0.4f;

	@Description("Warmest maximum average monthly air temperature (degC), for the nitrification temperature effect.")
	@InitializationDefault("25.0")
	@Calibration public float warmestMaxAverageMonthlyTemperature = 25.0f;

	@Description("When true, soil layer nitrification is simulated.")
	@InitializationDefault("true")
	@Calibration public boolean useNitrification = true;

	@Description("The nitrification function: PARTON_1996, PARTON_2001 or DEL_GROSSO_XLS_2013.")
	@InitializationDefault("DEL_GROSSO_XLS_2013")
	@Calibration void setNitrificationFunctionType(String propertyText) {
		nitrificationFunctionType = Psm4dLsr.NitrificationFunctionType.valueOf(propertyText.trim());
	}
	protected Psm4dLsr.NitrificationFunctionType nitrificationFunctionType = Psm4dLsr.NitrificationFunctionType.DEL_GROSSO_XLS_2013;

	@Description("When true, soil layer denitrification is simulated.")
	@InitializationDefault("true")
	@Calibration public boolean useDenitrification = true;

	@Description({"When true, denitrification is computed once per day after the water transport;",
		"when false, it is computed with the other soil layer processes of each cell."})
	@InitializationDefault("false")
	@Calibration public boolean denitrificationAfterWaterTransport = false;

	@Description("When true, the plant uptake's water constraint follows the actual-to-potential ET ratio.")
	@InitializationDefault("false")
	@Calibration public boolean useEtUptake = false;

	@Description("When true, plant uptake is not limited by soil water.")
	@InitializationDefault("false")
	@Calibration public boolean disablePsmWaterStressor = false;

	@Description("Nitrogen deposition (gN/m2/day) added to every cell each day.")
	@InitializationDefault("0.0")
	@Calibration public float ninDepositionRate = 0.0f;

	@Description("Nitrogen deposition (gN/m2) carried by each mm of rain and snow melt.")
	@InitializationDefault("0.0")
	@Calibration public float ninRainConcentration = 0.0f;

	@Description("Initial soil water of every layer, as a fraction of the layer's saturation moisture.")
	@InitializationDefault("0.5")
	@Calibration public float initialSoilMoistureFraction = 0.5f;

	@Description("Initial NH4 (gN/m2) of every soil layer.")
	@InitializationDefault("0.1")
	@Calibration public float initialNH4 = 0.1f;

	@Description("Initial NO3 (gN/m2) of every soil layer.")
	@InitializationDefault("0.1")
	@Calibration public float initialNO3 = 0.1f;

	@Description("Initial DON (gN/m2) of every soil layer.")
	@InitializationDefault("0.1")
	@Calibration public float initial_DON = 0.1f;

	@Description("Initial DOC (gC/m2) of every soil layer.")
	@InitializationDefault("1.0")
	@Calibration public float initial_DOC = 1.0f;

	@Description("First year of the runoff Nash-Sutcliffe statistics; 0 means syear.")
	@InitializationDefault("0")
	@Calibration public int nashSutcliffeStartYearForRunoffStats;

	@Description("Last year of the runoff Nash-Sutcliffe statistics; 0 means eyear.")
	@InitializationDefault("0")
	@Calibration public int nashSutcliffeEndYearForRunoffStats;

	@Description({"Fraction of the water seeping up from the bottom soil layer that goes to groundwater",
		"storage (and leaves the watershed) instead; 0 disables groundwater storage."})
	@InitializationDefault("0.0")
	@Calibration void setGroundwaterStorageFraction(String propertyText) {
		groundwaterStorageFraction = Float.parseFloat(propertyText.trim());
	}
	protected float groundwaterStorageFraction = 0.0f;

	@Description("Fraction of the surface water able to infiltrate the soil (1 = no limit).")
	@InitializationDefault("1.0")
	@Calibration void setPermeabilityFraction(String propertyText) {
		permeabilityFraction = Float.parseFloat(propertyText.trim());
	}
	protected float permeabilityFraction = 1.0f;

	@Description("Soil capacity limiting infiltration: TOP_LAYER or ALL_LAYERS.")
	@InitializationDefault("TOP_LAYER")
	@Calibration public InflowCapacityLimiterMode inflowCapacityLimiterMode = InflowCapacityLimiterMode.TOP_LAYER;

	@Description("When true, a NaN or infinite soil layer flow is replaced by zero instead of spreading.")
	@InitializationDefault("true")
	@Calibration public boolean allowWaterBalanceExtremaFixup = true;

	@Description("When true, each chemical transport step is checked for mass balance.")
	@InitializationDefault("false")
	@Calibration public boolean enableTransportBalanceCheck = false;

	@Description("When true (and the transport balance check is enabled), a failed check stops the run.")
	@InitializationDefault("false")
	@Calibration public boolean haltOnTransportBalanceCheckFail = false;

	@Description("When true, the watershed's daily water balance is checked and written to a results file.")
	@InitializationDefault("false")
	@Calibration public boolean enableWaterBalanceCheck = false;

	@Description({"When true, the watershed is mapped into reaches (sub-watersheds) above the initialReachOutlets,",
		"or above every channel confluence when initialReachOutlets is empty."})
	@InitializationDefault("false")
	@Calibration public boolean enableMultiReachMapping = false;

	@Description("Comma-separated cell indices (row * ncol + col) of the reach outlets used when enableMultiReachMapping is true.")
	@InitializationDefault("")
	@Calibration public String initialReachOutlets = "";

	@Description("When true, topography maps are written for the watershed's bounding box only.")
	@InitializationDefault("true")
	@Calibration public boolean trimTopographyOutputToWatershedBoundary = true;

	// Chart and map display ranges.
	@InitializationDefault("-20.0") @Calibration public float minAirTDayDisplay = -20.0f;
	@InitializationDefault("40.0") @Calibration public float maxAirTDayDisplay = 40.0f;
	@InitializationDefault("-20.0") @Calibration public float minAirTSpatialDisplay = -20.0f;
	@InitializationDefault("40.0") @Calibration public float maxAirTSpatialDisplay = 40.0f;
	@InitializationDefault("100.0") @Calibration public float maxRainDayDisplay = 100.0f;
	@InitializationDefault("100.0") @Calibration public float maxRainSpatialDisplay = 100.0f;
	@InitializationDefault("100.0") @Calibration public float maxSnowSpatialDisplay = 100.0f;
	@InitializationDefault("2000.0") @Calibration public float maxSnowDepthSpatialDisplay = 2000.0f;
	@InitializationDefault("100.0") @Calibration public float maxSnowMeltSpatialDisplay = 100.0f;
	@InitializationDefault("50.0") @Calibration public float maxRunoffDayDisplay = 50.0f;
	@InitializationDefault("20.0") @Calibration public float maxSubRunoffDayDisplay = 20.0f;
	@InitializationDefault("100.0") @Calibration public float maxStandingWaterDayDisplay = 100.0f;
	@InitializationDefault("10.0") @Calibration public float maxEtDayDisplay = 10.0f;
	@InitializationDefault("0.0") @Calibration public float minHydroYearSumDisplay = 0.0f;
	@InitializationDefault("3000.0") @Calibration public float maxHydroYearSumDisplay = 3000.0f;
	@InitializationDefault("0.0") @Calibration public float minBiomassDayDisplay = 0.0f;
	@InitializationDefault("50000.0") @Calibration public float maxBiomassDayDisplay = 50000.0f;
	@InitializationDefault("0.0") @Calibration public float minBiomassLeafDayDisplay = 0.0f;
	@InitializationDefault("2000.0") @Calibration public float maxBiomassLeafDayDisplay = 2000.0f;
	@InitializationDefault("0.0") @Calibration public float minBiomassAgStemDayDisplay = 0.0f;
	@InitializationDefault("30000.0") @Calibration public float maxBiomassAgStemDayDisplay = 30000.0f;
	@InitializationDefault("0.0") @Calibration public float minBiomassBgStemDayDisplay = 0.0f;
	@InitializationDefault("10000.0") @Calibration public float maxBiomassBgStemDayDisplay = 10000.0f;
	@InitializationDefault("0.0") @Calibration public float minBiomassRootDayDisplay = 0.0f;
	@InitializationDefault("10000.0") @Calibration public float maxBiomassRootDayDisplay = 10000.0f;
	@InitializationDefault("0.0") @Calibration public float minBiomassRootLayersDayDisplay = 0.0f;
	@InitializationDefault("5000.0") @Calibration public float maxBiomassRootLayersDayDisplay = 5000.0f;
	@InitializationDefault("0.0") @Calibration public float minLitterDayDisplay = 0.0f;
	@InitializationDefault("10000.0") @Calibration public float maxLitterDayDisplay = 10000.0f;
	@InitializationDefault("0.0") @Calibration public float minDetritusLeafDayDisplay = 0.0f;
	@InitializationDefault("2000.0") @Calibration public float maxDetritusLeafDayDisplay = 2000.0f;
	@InitializationDefault("0.0") @Calibration public float minDetritusAgStemDayDisplay = 0.0f;
	@InitializationDefault("10000.0") @Calibration public float maxDetritusAgStemDayDisplay = 10000.0f;
	@InitializationDefault("0.0") @Calibration public float minDetritusBgStemDayDisplay = 0.0f;
	@InitializationDefault("5000.0") @Calibration public float maxDetritusBgStemDayDisplay = 5000.0f;
	@InitializationDefault("0.0") @Calibration public float minDetritusBgStemLayersDayDisplay = 0.0f;
	@InitializationDefault("2000.0") @Calibration public float maxDetritusBgStemLayersDayDisplay = 2000.0f;
	@InitializationDefault("0.0") @Calibration public float minDetritusRootDayDisplay = 0.0f;
	@InitializationDefault("5000.0") @Calibration public float maxDetritusRootDayDisplay = 5000.0f;
	@InitializationDefault("0.0") @Calibration public float minDetritusRootLayersDayDisplay = 0.0f;
	@InitializationDefault("2000.0") @Calibration public float maxDetritusRootLayersDayDisplay = 2000.0f;
	@InitializationDefault("0.0") @Calibration public float minHumusDayDisplay = 0.0f;
	@InitializationDefault("50000.0") @Calibration public float maxHumusDayDisplay = 50000.0f;
	@InitializationDefault("0.0") @Calibration public float minHumusLayersDayDisplay = 0.0f;
	@InitializationDefault("20000.0") @Calibration public float maxHumusLayersDayDisplay = 20000.0f;
	@InitializationDefault("20.0") @Calibration public float maxNppDayDisplay = 20.0f;
	@InitializationDefault("0.05") @Calibration public float maxDonLossDayDisplay = 0.05f;
	@InitializationDefault("1.0") @Calibration public float maxDocLossDayDisplay = 1.0f;
	@InitializationDefault("0.1") @Calibration public float maxTotalNLossDayDisplay = 0.1f;
	@InitializationDefault("0.01") @Calibration public float maxNinDayDisplay = 0.01f;
	@InitializationDefault("0.01") @Calibration public float maxAsymbioticNfixedDayDisplay = 0.01f;
	@InitializationDefault("0.05") @Calibration public float maxSymbioticNfixedDayDisplay = 0.05f;
	@InitializationDefault("0.0") @Calibration public float minPlantUptakeSpatialDisplay = 0.0f;
	@InitializationDefault("0.1") @Calibration public float maxPlantUptakeSpatialDisplay = 0.1f;
	@InitializationDefault("0.05") @Calibration public float maxNitrificationDaySpatialDisplay = 0.05f;
	@InitializationDefault("0.05") @Calibration public float maxDenitrificationDaySpatialDisplay = 0.05f;
	@InitializationDefault("10.0") @Calibration public float maxNh4SpatialDisplay = 10.0f;
	@InitializationDefault("10.0") @Calibration public float maxNo3SpatialDisplay = 10.0f;
	@InitializationDefault("10.0") @Calibration public float maxDonSpatialDisplay = 10.0f;
	@InitializationDefault("100.0") @Calibration public float maxDocSpatialDisplay = 100.0f;
	@InitializationDefault("10.0") @Calibration public float maxCo2DaySpatialDisplay = 10.0f;

	//--------------------------------------------------------------------------------------------
	// Grid, topography and watershed
	//--------------------------------------------------------------------------------------------

	/** Lower-left x and y of the grid, of its corner or (isLlCenter) of the lower-left cell's centre. */
	public double xllOrigin;
	public double yllOrigin;
	public boolean isLlCenter;
	public double demNoDataValue = -9999.0;

	/** DEM elevations (m), and their range. */
	public double[] dem;
	public double mindem;
	public double maxdem;

	/** Flow direction (1-8, see tx and ty; -1 where none), delineation (1 = in the watershed) and
	 * flow accumulation (cells). */
	public int[] fdir;
	public int[] fid;
	public float[] facc;
	public float minFacc;
	public float maxFacc;
	public float minLogFacc;
	public float maxLogFacc;

	/** The watershed's cells in computational order: each cell after every cell draining into it,
	 * the outlet last. */
	public List<Integer> sid = new ArrayList<Integer>();

	/** The upstream runs' outlet cells this run depends on, followed by the sid cells. */
	public List<Integer> superSid = new ArrayList<Integer>();

	/** The watershed's bounding box (cell columns and rows). */
	public int xfidMin;
	public int xfidMax;
	public int yfidMin;
	public int yfidMax;
	public int fidWidth;
	public int fidHeight;

	/** Column and row offsets of the eight flow directions 1-8 (index 0 unused). */
	public final int[] tx = new int[9];
	public final int[] ty = new int[9];

	/** Distance (m) to the neighbour and contour length (m) shared with it, by direction 1-8. */
	public float[] dd = new float[9];
	public float[] cl = new float[9];
	public DdValue ddVelma;
	public ClValue clVelma;

	/** Reach mapping of the watershed (see reachMap). */
	public ReachMappingMode reachMode = ReachMappingMode.SOLO_MODE;
	public Map<Integer, Integer> iCellToReachMap = new HashMap<Integer, Integer>();
	public Map<Integer, Integer> reachOutlets = new HashMap<Integer, Integer>();
	public Map<Integer, Set<Integer>> reachTree = new HashMap<Integer, Set<Integer>>();

	/** Results of the upstream runs this run depends on. */
	public DependencyData dependencyData = new DependencyData();

	//--------------------------------------------------------------------------------------------
	// Soil, cover, water and annual state
	//--------------------------------------------------------------------------------------------

	public int[] soilId;
	public int[] coverId;
	public int[] coverAge;
	public Map<Integer, SoilParameters> availableSoils = new TreeMap<Integer, SoilParameters>();
	public Map<Integer, CoverSpecies> availableCoverSpecies = new TreeMap<Integer, CoverSpecies>();
	/** Delineated cells of each soil and cover id. */
	public Map<Integer, Integer> soilCellCounts = new HashMap<Integer, Integer>();
	public Map<Integer, Integer> coverCellCounts = new HashMap<Integer, Integer>();

	/** Potential ET (mm/day) of each cell; actual ET, vertical downflow and upflow (mm/day) of each
	 * cell and layer. */
	public float[] pet;
	public float[][] qet;
	public float[][] vdf;
	public float[][] vuf;

	public boolean useObservedStreamChemFile = false;

	/** Days of each simulation year, and each year's sums (annual*) and last-day values (annualFin*). */
	public Map<Integer, Integer> daysInYear = new TreeMap<Integer, Integer>();
	public Map<Integer, Float> annualBiomass = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualAgBiomass = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualBgBiomass = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualHumus = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualDon = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualDoc = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualNh4 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualNo3 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualCo2 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualNppC = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualNppN = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualNep = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualObsDon = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualObsDoc = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualObsNh4 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualObsNo3 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualObsRunoff = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualInflow = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualAirT = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualRain = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualPrecip = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualRainMelt = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualRunoff = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualPet = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualEt = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualQtNh4 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualQtNo3 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualQtDin = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualQtDon = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualQtDoc = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualDeni = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualNitri = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinBiomass = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinAgBiomass = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinBgBiomass = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinAgLitter = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinBgLitter = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinHumus = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinDon = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinDoc = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinNh4 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinNo3 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinCo2 = new TreeMap<Integer, Float>();
	public Map<Integer, Float> annualFinNpp = new TreeMap<Integer, Float>();

	/**
	 * The weather model's snow depth (mm) of each cell, read and set as layered data (one layer) so
	 * that spatial data writers and start-state maps can address it by the name "SnowDepth".
	 */
	public final ILayeredDataFlt SnowDepth = new ILayeredDataFlt() {
		@Override
		public int getLayerCount() { return 1; }

		@Override
		public int getElementCount() { return getCellCount(); }

		@Override
		public float getValueFlt(int iElement, int iLayer) { return getSnowDepth(iElement, clock); }

		@Override
		public void setValue(int iElement, int iLayer, float newValue) {
			weatherModel.setSnowDepth(GlobalState.this, iElement, newValue);
		}
	};

	//--------------------------------------------------------------------------------------------
	// Run-time state
	//--------------------------------------------------------------------------------------------

	private ISimulatorClock clock;
	private File inputDataLocationDir;
	private File outputLocationRoot;
	private File outputLocationDir;
	private boolean allOutputFileSuppression = false;
	private boolean collectCalibrationData = true;

	private SpatialPoolManager poolManager;
	private final SparsePoolManager sparsePoolManager = new SparsePoolManager();
	private final TemporalDataManager dailyDataManager = new TemporalDataManager();
	private final TemporalDataManager driverDataManager = new TemporalDataManager();
	private IWeatherModel weatherModel;
	private ITidewaterModel tidewaterModel;

	/** The daily results columns (initializePerDayColumns) and their open files. */
	private final List<TemporalData> perDayColumns = new ArrayList<TemporalData>();
	private final Map<String, Map<Integer, Float>> perYearColumns = new LinkedHashMap<String, Map<Integer, Float>>();
	private final List<TemporalData> calibrationPerDayColumns = new ArrayList<TemporalData>();
	private final Map<String, PrintWriter> openResultsFiles = new HashMap<String, PrintWriter>();

	/** This day's atmospheric N deposition (gN/m2) of each cell. */
	private float[] ninToday;
	/** Saturation-excess (variable source area) contributions of the last step, by cell. */
	private Map<Integer, Float> vsaValues = new HashMap<Integer, Float>();
	/** Runoff reaching each channel cell during the current and the previous step. */
	private float[] channelCellRunoff;
	private float[] previousChannelCellRunoff;
	private int channelCellRunoffStep = -1;

	private double groundwaterStorageBoxAmount = 0.0;
	private double[] cellWatershedTransferOut;
	private int transportTotalBalanceCheckFailedCount = 0;
	private InlineNashSutcliffeCalculator nashSutcliffeCalculator;
	private double computedMeanRain = Double.NaN;
	private double maxAreaIrradiance;
	private int maxAreaIrradianceStep = -1;

	/** Water balance check: watershed water (mm, averaged over the sid cells) at the start of the
	 * run and of the step, and the step's rows. */
	private double initialWatershedWater;
	private double stepStartWatershedWater;
	/** The watershed water at the end of the last step checked. */
	private double lastWatershedWater;
	private double cumulativeWaterIn;
	private double cumulativeWaterOut;
	private final List<String> waterBalanceCheckRows = new ArrayList<String>();
	/** The reach outlets' outflow of each day of the year (reach mapping). */
	private final List<String> reachFlowRows = new ArrayList<String>();

	public GlobalState() {
		// Directions 1-8 run clockwise from east: E, SE, S, SW, W, NW, N, NE (row 0 is north).
		int[] dCol = { 0, 1, 1, 0, -1, -1, -1, 0, 1 };
		int[] dRow = { 0, 0, 1, 1, 1, 0, -1, -1, -1 };
		System.arraycopy(dCol, 0, tx, 0, 9);
		System.arraycopy(dRow, 0, ty, 0, 9);
		setCellDistances(cell);
	}

	//--------------------------------------------------------------------------------------------
	// Initialization
	//--------------------------------------------------------------------------------------------

	public void setAllOutputFileSuppression(boolean isSuppressed) {
		this.allOutputFileSuppression = isSuppressed;
	}

	public boolean getAllOutputFileSuppression() {
		return allOutputFileSuppression;
	}

	public void setCollectCalibrationData(boolean isCollected) {
		this.collectCalibrationData = isCollected;
	}

	public boolean collectCalibrationData() {
		return collectCalibrationData;
	}

	/**
	 * Finds the input data directory named by the startups parameters.
	 */
	public void initializeInputDataLocation(ISimulatorConfiguration simConfig) {
		inputDataLocationDir = simConfig.initializeInputDataLocation();
		if (inputDataLocationDir == null) {
			String failMsg = "FAIL! Cannot find or access the input data location named by the startups parameters.";
			anonLogger.severe(failMsg);
			throw new RuntimeException(failMsg);
		}
		anonLogger.config(String.format("Input data location is \"%1$s\"", inputDataLocationDir.getPath()));
	}

	/**
	 * Sets the run parameters from VelmaInputs.properties (@GuiInput) and VelmaCalibration.properties
	 * (@Calibration); a parameter they lack takes its default.
	 *
	 * @return false when a parameter cannot be set or the simulation years are inconsistent.
	 */
	public boolean initializeCalibration(ISimulatorConfiguration simConfig) {
		boolean okInit = true;
		try {
			String groupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
			Properties inputsProps = simConfig.getProperties(simConfig.getKeyText(groupKeyText, "VelmaInputs.properties"));
			Properties calibrationProps = simConfig.getProperties(simConfig.getKeyText(groupKeyText, "VelmaCalibration.properties"));
			Utils.initializeObjectProperties(this, GuiInput.class, InitializationDefault.class, inputsProps);
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, calibrationProps);

			if ((syear < forcing_start) || (eyear > forcing_end) || (syear > eyear) || (numberOfLoops < 1)) {
				anonLogger.severe(String.format("FAIL! Inconsistent run years: forcing_start=%1$s forcing_end=%2$s syear=%3$s eyear=%4$s numberOfLoops=%5$s",
					forcing_start, forcing_end, syear, eyear, numberOfLoops));
				okInit = false;
			}
			reachMode = enableMultiReachMapping ? ReachMappingMode.MULTI_MODE : ReachMappingMode.SOLO_MODE;
		} catch (Exception ex) {
			anonLogger.severe("FAIL! Cannot initialize the run parameters: " + ex.toString());
			okInit = false;
		}
		return okInit;
	}

	/**
	 * Loads the DEM, the soil and cover groups, and the soil, cover and cover age maps.
	 */
	public void initializeInputs(ISimulatorConfiguration simConfig) throws Exception {
		loadDem(new File(getInputFullName(input_dem)));
		initializeSoils(simConfig);
		initializeCovers(simConfig);

		int cellCount = getCellCount();
		soilId = loadIdMap(soilParametersIndexMapFileName, availableSoils.keySet(), "soil");
		coverId = loadIdMap(coverSpeciesIndexMapFileName, availableCoverSpecies.keySet(), "cover");
		coverAge = new int[cellCount];
		if (!Utils.isNullOrEmpty(coverAgeMapFileName)) {
			IoUtils.loadSpatialArray(new File(getInputFullName(coverAgeMapFileName)), new IntArrayLineLoader(coverAge));
		}
	}

	/**
	 * Reads the DEM file's header and elevations; the header sets the grid's size, cell size and
	 * origin.
	 */
	protected void loadDem(File demFile) throws Exception {
		SpatialFileHeader demHeader = new SpatialFileHeader();
		if (demHeader.load(demFile) < 1) {
			throw new RuntimeException("FAIL! Cannot read the header of DEM file \"" + demFile.getPath() + "\"");
		}
		if (((ncol > 0) && (ncol != demHeader.getColCount())) || ((nrow > 0) && (nrow != demHeader.getRowCount()))) {
			anonLogger.warning(String.format("DEM file \"%1$s\" is %2$s columns by %3$s rows, not ncol=%4$s by nrow=%5$s: the file's size is used.",
				demFile.getName(), demHeader.getColCount(), demHeader.getRowCount(), ncol, nrow));
		}
		ncol = demHeader.getColCount();
		nrow = demHeader.getRowCount();
		cell = demHeader.getCellSize();
		xllOrigin = demHeader.getOriginX();
		yllOrigin = demHeader.getOriginY();
		isLlCenter = demHeader.isOriginFromCellCenter();
		demNoDataValue = demHeader.getNoDataValue();

		dem = new double[ncol * nrow];
		DoubleArrayLineLoader demLoader = new DoubleArrayLineLoader(dem);
		IoUtils.loadSpatialArray(demFile, demLoader);
		// The elevation range leaves the no-data cells out, as AscGrid's does.
		mindem = Double.MAX_VALUE;
		maxdem = -Double.MAX_VALUE;
		for (double elevation : dem) {
			if (elevation != demNoDataValue) {
				mindem = Math.min(mindem, elevation);
				maxdem = Math.max(maxdem, elevation);
			}
		}
		anonLogger.config(String.format("DEM \"%1$s\": ncol=%2$s nrow=%3$s cell=%4$s mindem=%5$s maxdem=%6$s",
			demFile.getName(), ncol, nrow, cell, mindem, maxdem));
		allocateTopographicDataSpace();
	}

	/**
	 * Sizes the topographic grids (flow direction, delineation, flow accumulation) by the grid,
	 * clears the watershed, and sets the neighbour distances by the cell size.
	 */
	protected void allocateTopographicDataSpace() {
		int cellCount = getCellCount();
		fdir = new int[cellCount];
		fid = new int[cellCount];
		facc = new float[cellCount];
		sid = new ArrayList<Integer>();
		superSid = new ArrayList<Integer>();
		setCellDistances(cell);
	}

	private void setCellDistances(float cellSize) {
		ddVelma = new DdValue(cellSize);
		clVelma = new ClValue(cellSize);
		for (int k = 1; k <= 8; k++) {
			dd[k] = ddVelma.get(k);
			cl[k] = clVelma.get(k);
		}
	}

	private void initializeSoils(ISimulatorConfiguration simConfig) {
		String groupKeyText = ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText();
		if (simConfig.getSubKeys(groupKeyText).isEmpty()) {
			// No soil groups: derive one from the legacy soil inputs of VelmaInputs.properties.
			SoilParameters.addDerivedSoilParameters(simConfig);
		}
		availableSoils.clear();
		for (String subKeyText : simConfig.getSubKeys(groupKeyText)) {
			SoilParameters soil = new SoilParameters();
			soil.initialize(simConfig.getProperties(simConfig.getKeyText(groupKeyText, subKeyText)));
			if (availableSoils.containsKey(soil.getUniqueId())) {
				throw new RuntimeException(String.format("FAIL! Soil \"%1$s\" repeats uniqueId=%2$s", subKeyText, soil.getUniqueId()));
			}
			availableSoils.put(soil.getUniqueId(), soil);
		}
	}

	private void initializeCovers(ISimulatorConfiguration simConfig) {
		String groupKeyText = ISimulatorConfiguration.GroupKey.COVER.getKeyText();
		availableCoverSpecies.clear();
		for (String subKeyText : simConfig.getSubKeys(groupKeyText)) {
			CoverSpecies cover = new CoverSpecies();
			cover.initialize(simConfig.getProperties(simConfig.getKeyText(groupKeyText, subKeyText)));
			if (availableCoverSpecies.containsKey(cover.getUniqueId())) {
				throw new RuntimeException(String.format("FAIL! Cover \"%1$s\" repeats uniqueId=%2$s", subKeyText, cover.getUniqueId()));
			}
			availableCoverSpecies.put(cover.getUniqueId(), cover);
		}
		if (availableCoverSpecies.isEmpty()) {
			throw new RuntimeException("FAIL! The configuration has no cover species.");
		}
	}

	/**
	 * A map of soil or cover ids; without a map file every cell takes the lowest id. Ids are
	 * checked only in the watershed, once it is delineated (initializeCellCounts).
	 */
	private int[] loadIdMap(String mapFileName, Set<Integer> availableIds, String kindText) throws Exception {
		int[] ids = new int[getCellCount()];
		if (Utils.isNullOrEmpty(mapFileName)) {
			int defaultId = availableIds.isEmpty() ? 0 : Collections.min(availableIds);
			Arrays.fill(ids, defaultId);
			anonLogger.config(String.format("No %1$s map file: every cell takes %1$s uniqueId=%2$s", kindText, defaultId));
		} else {
			IoUtils.loadSpatialArray(new File(getInputFullName(mapFileName)), new IntArrayLineLoader(ids));
		}
		return ids;
	}

	/**
	 * Prepares the run: the clock, the results location, the topography and watershed, the soils
	 * and covers, the spatial pools and their starting values, the daily and driver data, the
	 * weather and tidewater models and the annual sums.
	 */
	public void initializeForRun(ISimulatorConfiguration simConfig, VelmaSimulatorEngine simEngine) throws Exception {
		clock = new SimulatorClock(forcing_start, forcing_end, syear, eyear, numberOfLoops);
		initializeOutputLocation();
		initializeTopography();
		initializeCellCounts();
		for (SoilParameters soil : availableSoils.values()) {
			soil.initializeForRun(this);
		}
		for (CoverSpecies cover : availableCoverSpecies.values()) {
			cover.initializeForRun(this);
		}
		initializeSpatialDataPools();
		initializeTemporalData();
		initializeWeatherModel(simConfig, simEngine);
		initializeTidewaterModel(simConfig);
		initializeAnnualData();

		int nsStartYear = (nashSutcliffeStartYearForRunoffStats > 0) ? nashSutcliffeStartYearForRunoffStats : syear;
		int nsEndYear = (nashSutcliffeEndYearForRunoffStats > 0) ? nashSutcliffeEndYearForRunoffStats : eyear;
		nashSutcliffeCalculator = new InlineNashSutcliffeCalculator(numberOfLoops - 1, nsStartYear, nsEndYear);
		anonLogger.config(String.format("Watershed: outlet x=%1$s y=%2$s (cell %3$s) with %4$s delineated cells and %5$s upstream runs",
			outx, outy, getOutletI(), getSidCount(), dependencyData.NumberOfDependentOutlets()));
	}

	private void initializeOutputLocation() throws Exception {
		String rootName = Utils.isNullOrEmpty(outputDataLocationRootName) ? "." : outputDataLocationRootName;
		outputLocationRoot = new File(rootName).getAbsoluteFile();
		outputLocationDir = Utils.isNullOrEmpty(run_index) ? outputLocationRoot : new File(outputLocationRoot, run_index);
		if (!allOutputFileSuppression) {
			if (!outputLocationDir.exists() && !outputLocationDir.mkdirs()) {
				throw new RuntimeException("FAIL! Cannot create the results directory \"" + outputLocationDir.getPath() + "\"");
			}
			anonLogger.config(String.format("Results location is \"%1$s\"", outputLocationDir.getPath()));
		}
	}

	/**
	 * Flow directions, the delineation of the watershed with its reach map, flow accumulation and
	 * computational order (see initializeWatershed), then a check of the computational order.
	 */
	protected void initializeTopography() throws Exception {
		initializeWatershed();
		verifySidSequence(this);
	}

	/**
	 * Flow directions, the delineation of the watershed above the outlet (less the watersheds of
	 * the upstream runs, when a delineation manifest location is given), its reach map, flow
	 * accumulation and computational order.
	 */
	protected void initializeWatershed() throws Exception {
		int iOutlet = getOutletI();
		if (iOutlet < 0) {
			throw new RuntimeException(String.format("FAIL! Outlet x=%1$s y=%2$s lies outside the %3$s x %4$s grid.", outx, outy, ncol, nrow));
		}
		FlowDirectionEngine.setFdirGrid(this);
		dependencyData.SetContainingOutlet(iOutlet);
		List<Integer> dlnCells;
		if (Utils.isNullOrEmpty(delineationManfestLocationName)) {
			dlnCells = DelineatorEngine.createDelineation(this, iOutlet);
		} else {
			dlnCells = DependencyData.loadContributorsData(this, loadDelineationOutlets(new File(delineationManfestLocationName)));
		}
		DelineatorEngine.setFidGrid(this, dlnCells);
		setFidMinMaxValues(true);
		setFaccGrid(this, iCellToReachMap, iOutlet);
		setFaccMinMaxValues(true);
		sid = DelineatorEngine.createSid(this, dlnCells);
		superSid = new ArrayList<Integer>(dependencyData.GetDependentOutlets());
		superSid.addAll(sid);
	}

	/**
	 * The outlets named by the delineation (.dln) files of a directory, each file's first line.
	 */
	protected static List<Integer> loadDelineationOutlets(File manifestLocation) throws Exception {
		File[] dlnFiles = manifestLocation.listFiles((dir, name) -> name.endsWith(".dln"));
		if (dlnFiles == null) {
			throw new RuntimeException("FAIL! Cannot read delineation files from \"" + manifestLocation.getPath() + "\"");
		}
		List<Integer> dlnOutlets = new ArrayList<Integer>();
		for (File dlnFile : dlnFiles) {
			try (BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(dlnFile)))) {
				String firstLine = rdr.readLine();
				if (!Utils.isNullOrEmpty(firstLine)) {
					dlnOutlets.add(Integer.parseInt(firstLine.trim()));
				}
			}
		}
		return dlnOutlets;
	}

	/**
	 * Counts the watershed's cells of each soil and cover, and checks that each is defined.
	 */
	protected void initializeCellCounts() {
		soilCellCounts.clear();
		coverCellCounts.clear();
		for (int iCell : sid) {
			if (!availableSoils.containsKey(soilId[iCell])) {
				throw new RuntimeException(String.format("FAIL! Cell %1$s has soil uniqueId=%2$s, which no soil group defines.", iCell, soilId[iCell]));
			}
			if (!availableCoverSpecies.containsKey(coverId[iCell])) {
				throw new RuntimeException(String.format("FAIL! Cell %1$s has cover uniqueId=%2$s, which no cover group defines.", iCell, coverId[iCell]));
			}
			soilCellCounts.merge(soilId[iCell], 1, Integer::sum);
			coverCellCounts.merge(coverId[iCell], 1, Integer::sum);
		}
	}

	/**
	 * Creates the spatial data pools and the per-cell water arrays, and sets the pools' starting
	 * values.
	 */
	protected void initializeSpatialDataPools() {
		int cellCount = getCellCount();
		poolManager = new SpatialPoolManager(ncol, nrow, NUMBER_OF_LAYERS);
		for (SpatialPool poolInfo : SpatialPool.values()) {
			createSpatialDataPool(poolInfo);
		}
		pet = new float[cellCount];
		qet = new float[cellCount][NUMBER_OF_LAYERS];
		vdf = new float[cellCount][NUMBER_OF_LAYERS];
		vuf = new float[cellCount][NUMBER_OF_LAYERS];
		ninToday = new float[cellCount];
		channelCellRunoff = new float[cellCount];
		previousChannelCellRunoff = new float[cellCount];
		cellWatershedTransferOut = new double[cellCount];

		SpatialData waterStored = getSpatialDataPool(SpatialPool.WATER_STORED);
		SpatialData nh4 = getSpatialDataPool(SpatialPool.NH4);
		SpatialData no3 = getSpatialDataPool(SpatialPool.NO3);
		SpatialData don = getSpatialDataPool(SpatialPool.DON);
		SpatialData doc = getSpatialDataPool(SpatialPool.DOC);
		for (int iCell : superSid) {
			SoilParameters soil = getSoilAt(iCell);
			CoverSpecies cover = getCoverAt(iCell);
			for (int iLayer = 0; iLayer < NUMBER_OF_LAYERS; iLayer++) {
				if (soil != null) {
					waterStored.setValue(iCell, iLayer, initialSoilMoistureFraction * soil.getSaturationMoisture(iLayer));
				}
				nh4.setValue(iCell, iLayer, initialNH4);
				no3.setValue(iCell, iLayer, initialNO3);
				don.setValue(iCell, iLayer, initial_DON);
				doc.setValue(iCell, iLayer, initial_DOC);
			}
			if ((cover != null) && (soil != null)) {
				getSpatialDataPool(SpatialPool.BIOMASS_LEAF_N).setValue(iCell, 0, cover.getInitialValueN(SpatialPool.BIOMASS_LEAF_N));
				getSpatialDataPool(SpatialPool.BIOMASS_AG_STEM_N).setValue(iCell, 0, cover.getInitialValueN(SpatialPool.BIOMASS_AG_STEM_N));
				getSpatialDataPool(SpatialPool.BIOMASS_BG_STEM_N).setValue(iCell, 0, cover.getInitialValueN(SpatialPool.BIOMASS_BG_STEM_N));
				double rootN = cover.getInitialValueN(SpatialPool.BIOMASS_ROOT_N);
				for (int iLayer = 0; iLayer < NUMBER_OF_LAYERS; iLayer++) {
					getSpatialDataPool(SpatialPool.BIOMASS_ROOT_N).setValue(iCell, iLayer, rootN * cover.getRootValue(iLayer, soil));
				}
			}
		}
	}

	/**
	 * Creates the daily data and the driver data (solar radiation and the observed values), and
	 * loads the observed runoff and stream chemistry files.
	 */
	protected void initializeTemporalData() throws Exception {
		for (Daily dailyVal : Daily.values()) {
			dailyDataManager.remove(dailyVal.getKeyText());
			dailyDataManager.put(dailyVal.getKeyText(), new TemporalData(dailyVal.getLayerCount(), dailyVal.getKeyText(),
				dailyVal.nameText(), dailyVal.getUnitsText(), dailyVal.getValueContext(), dailyVal.getAvailabilityContext(), anonLogger));
		}
		int oStep = getOstep();
		Driver[] gsDrivers = { Driver.SOLAR, Driver.OBSERVED_RUNOFF_ALL, Driver.OBSERVED_DON, Driver.OBSERVED_DIN,
			Driver.OBSERVED_NH4, Driver.OBSERVED_DOC, Driver.OBSERVED_NO3 };
		for (Driver driverVal : gsDrivers) {
			driverDataManager.remove(driverVal.getKeyText());
			driverDataManager.put(driverVal.getKeyText(), new TemporalData(oStep, 1, driverVal.getKeyText(), driverVal.getColumnText(),
				driverVal.getUnitsText(), driverVal.getValueContext(), driverVal.getAvailabilityContext(), anonLogger));
		}
		int startDayOffset = getStartDayOffset();
		if (!Utils.isNullOrEmpty(input_runoff)) {
			final TemporalData obsRunoff = getDriverData(Driver.OBSERVED_RUNOFF_ALL.getKeyText());
			IoUtils.loadData(new File(getInputFullName(input_runoff)), startDayOffset, (lineIndex, line) -> {
				if ((lineIndex >= obsRunoff.getElementCount()) || line.isEmpty()) return 0;
				String[] tokens = line.split("[,\\s]+");
				obsRunoff.setValue(lineIndex, 0, Utils.tryParse(tokens[tokens.length - 1], 0.0f, true));
				return 1;
			});
		}
		useObservedStreamChemFile = !Utils.isNullOrEmpty(input_stream_chem);
		if (useObservedStreamChemFile) {
			IoUtils.loadData(new File(getInputFullName(input_stream_chem)), startDayOffset, new ObsStreamChemistryLineLoader(this));
		}
	}

	/**
	 * The first weather model group of the configuration (the default weather model when there is
	 * none) supplies the weather.
	 */
	protected void initializeWeatherModel(ISimulatorConfiguration simConfig, VelmaSimulatorEngine simEngine) throws Exception {
		String groupKeyText = ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText();
		if (simConfig.getSubKeys(groupKeyText).isEmpty()) {
			DefaultWeatherModel.addDerivedDefaultWeatherParameters(simConfig);
		}
		List<String> subKeyTexts = simConfig.getSubKeys(groupKeyText);
		String subKeyText = subKeyTexts.get(0);
		if (subKeyTexts.size() > 1) {
			anonLogger.config(String.format("Multiple Weather Models present in configuration: selecting %1$s for use.", subKeyText));
		}
		String modelName = simConfig.getProperty(simConfig.getKeyText(groupKeyText, subKeyText, "modelClass"));
		Class<?> modelClass = Utils.isNullOrEmpty(modelName) ? null : WeatherModelManager.getWeatherModelClass(modelName);
		if (modelClass == null) {
			throw new RuntimeException(String.format("FAIL! Unknown weather model class \"%1$s\" for \"%2$s\"", modelName, subKeyText));
		}
		weatherModel = (IWeatherModel) modelClass.getConstructor().newInstance();
		if (!weatherModel.initialize(simConfig, subKeyText)) {
			throw new RuntimeException(String.format("FAIL! Cannot initialize weather model \"%1$s\"", subKeyText));
		}
		weatherModel.initializeForRun(simEngine);
		anonLogger.config(String.format("Weather model: %1$s (%2$s)", subKeyText, modelClass.getSimpleName()));
	}

	/**
	 * The first tidewater model group of the configuration, if any, adds tidewater to the cells.
	 */
	protected void initializeTidewaterModel(ISimulatorConfiguration simConfig) throws Exception {
		tidewaterModel = null;
		String groupKeyText = ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText();
		List<String> subKeyTexts = simConfig.getSubKeys(groupKeyText);
		if (subKeyTexts.isEmpty()) {
			return;
		}
		String subKeyText = subKeyTexts.get(0);
		String modelName = simConfig.getProperty(simConfig.getKeyText(groupKeyText, subKeyText, "modelClass"));
		Class<?> modelClass = Utils.isNullOrEmpty(modelName) ? null : TidewaterModelManager.getTidewaterModelClass(modelName);
		if (modelClass == null) {
			throw new RuntimeException(String.format("FAIL! Unknown tidewater model class \"%1$s\" for \"%2$s\"", modelName, subKeyText));
		}
		tidewaterModel = (ITidewaterModel) modelClass.getConstructor().newInstance();
		if (!tidewaterModel.initialize(simConfig, subKeyText)) {
			throw new RuntimeException(String.format("FAIL! Cannot initialize tidewater model \"%1$s\"", subKeyText));
		}
		tidewaterModel.initializeForRun(this);
		anonLogger.config(String.format("Tidewater model: %1$s (%2$s)", subKeyText, modelClass.getSimpleName()));
	}

	/**
	 * Sets the days of each simulation year and zeroes the annual sums; called at the start of
	 * every loop.
	 */
	public void initializeAnnualData() {
		List<Map<Integer, Float>> annualMaps = Arrays.asList(annualBiomass, annualAgBiomass, annualBgBiomass,
			annualHumus, annualDon, annualDoc, annualNh4, annualNo3, annualCo2, annualNppC, annualNppN, annualNep,
			annualObsDon, annualObsDoc, annualObsNh4, annualObsNo3, annualObsRunoff, annualInflow, annualAirT,
			annualRain, annualPrecip, annualRainMelt, annualRunoff, annualPet, annualEt, annualQtNh4, annualQtNo3,
			annualQtDin, annualQtDon, annualQtDoc, annualDeni, annualNitri, annualFinBiomass, annualFinAgBiomass,
			annualFinBgBiomass, annualFinAgLitter, annualFinBgLitter, annualFinHumus, annualFinDon, annualFinDoc,
			annualFinNh4, annualFinNo3, annualFinCo2, annualFinNpp);
		for (int year = syear; year <= eyear; year++) {
			daysInYear.put(year, SimulatorClock.getDayCount(year, year));
			for (Map<Integer, Float> annualMap : annualMaps) {
				annualMap.put(year, 0.0f);
			}
		}
	}

	/**
	 * The daily results columns: the state's core daily values, the daily values of each cover
	 * and soil of the watershed, and those of the sediment and surface evaporation models.
	 */
	public void initializePerDayColumns(VelmaSimulatorEngine simEngine) {
		perDayColumns.clear();
		calibrationPerDayColumns.clear();
		for (Daily dailyVal : Daily.values()) {
			TemporalData dailyData = getDailyData(dailyVal.getKeyText());
			if (dailyVal.getAvailabilityContext() == TemporalData.AvailabilityContext.CORE) {
				addPerDayColumn(dailyData);
			} else {
				calibrationPerDayColumns.add(dailyData);
			}
		}
		for (CoverSpecies cover : availableCoverSpecies.values()) {
			if (isCoverReferenced(cover)) {
				for (TemporalData dailyData : cover.getDailyData()) {
					if (dailyData.getAvailabilityContext() == TemporalData.AvailabilityContext.CORE) {
						addPerDayColumn(dailyData);
					} else {
						calibrationPerDayColumns.add(dailyData);
					}
				}
			}
		}
		for (int iSoil : getInUseSoilIds()) {
			for (TemporalData dailyData : availableSoils.get(iSoil).getDailyData()) {
				addPerDayColumn(dailyData);
			}
		}
		if (simEngine.getSedimentModel() != null) {
			for (TemporalData dailyData : simEngine.getSedimentModel().getTemporalDataResultsColumns()) {
				addPerDayColumn(dailyData);
			}
		}
		if (simEngine.getSurfaceEvaporationModel() != null) {
			for (TemporalData dailyData : simEngine.getSurfaceEvaporationModel().getTemporalDataResultsColumns()) {
				addPerDayColumn(dailyData);
			}
		}
	}

	private void addPerDayColumn(TemporalData dailyData) {
		perDayColumns.add(dailyData);
	}

	/**
	 * The annual hydrology summary's columns: each a title and the annual sums it reports.
	 */
	public void initializePerYearColumns() {
		perYearColumns.clear();
		perYearColumns.put("Rain(mm)", annualRain);
		perYearColumns.put("Precipitation(mm)", annualPrecip);
		perYearColumns.put("Rain_Plus_Melt(mm)", annualRainMelt);
		perYearColumns.put("Inflow(mm)", annualInflow);
		perYearColumns.put("Runoff(mm)", annualRunoff);
		perYearColumns.put("Observed_Runoff(mm)", annualObsRunoff);
		perYearColumns.put("PET(mm)", annualPet);
		perYearColumns.put("ET(mm)", annualEt);
	}

	//--------------------------------------------------------------------------------------------
	// Grid and topography access
	//--------------------------------------------------------------------------------------------

	@Override
	public int getColCount() {
		return ncol;
	}

	@Override
	public int getRowCount() {
		return nrow;
	}

	public int getDemCols() {
		return getColCount();
	}

	public int getDemRows() {
		return getRowCount();
	}

	@Override
	public int getCellCount() {
		return getColCount() * getRowCount();
	}

	@Override
	public float getCellSize() {
		return cell;
	}

	public float getCellArea() {
		return cell * cell;
	}

	public double getXll() {
		return xllOrigin;
	}

	public double getYll() {
		return yllOrigin;
	}

	public boolean isLlCenter() {
		return isLlCenter;
	}

	public double getNoDataValue() {
		return demNoDataValue;
	}

	/** The x of the grid's lower-left corner. */
	public double getCellOffsetX() {
		return isLlCenter ? xllOrigin - cell / 2.0 : xllOrigin;
	}

	/** The y of the grid's lower-left corner. */
	public double getCellOffsetY() {
		return isLlCenter ? yllOrigin - cell / 2.0 : yllOrigin;
	}

	/** @return the cell at column x and row y, or -1 outside the grid. */
	public int getCellIndex(int x, int y) {
		return GridUtils.getCellIndex(x, y, getColCount(), getRowCount());
	}

	public int getColIndex(int iCell) {
		return GridUtils.getColIndex(iCell, getColCount(), getRowCount());
	}

	public int getRowIndex(int iCell) {
		return GridUtils.getRowIndex(iCell, getColCount(), getRowCount());
	}

	/** @return the neighbour of the cell in direction k (1-8), or -1 outside the grid. */
	@Override
	public int getAdjacentCellIndex(int iCell, int k) {
		if ((k < 1) || (k > 8) || (iCell < 0) || (iCell >= getCellCount())) {
			return -1;
		}
		return getCellIndex(getColIndex(iCell) + tx[k], getRowIndex(iCell) + ty[k]);
	}

	public int getAdjacentCell(int iCell, int k) {
		return getAdjacentCellIndex(iCell, k);
	}

	/** @return the neighbours of the cell in directions 1-8, -1 where outside the grid. */
	public int[] getAdjacentCellIndices(int iCell) {
		int[] adjacent = new int[8];
		for (int k = 1; k <= 8; k++) {
			adjacent[k - 1] = getAdjacentCellIndex(iCell, k);
		}
		return adjacent;
	}

	/** @return the distance (m) to the neighbour in direction k (1-8). */
	public float dd(int k) {
		return dd[k];
	}

	@Override
	public double getDemAt(int iCell) {
		return dem[iCell];
	}

	@SpatialDataSource(name = "DEM")
	public float getDemAsFloatAt(int iCell) {
		return (float) dem[iCell];
	}

	@Override
	public int getFdirAt(int iCell) {
		return fdir[iCell];
	}

	@Override
	public void setFdirAt(int iCell, int direction) {
		fdir[iCell] = direction;
	}

	public int getFidAt(int iCell) {
		return fid[iCell];
	}

	@Override
	public void setFidAt(int iCell, int fidValue) {
		fid[iCell] = fidValue;
	}

	@Override
	public double getFaccAt(int iCell) {
		return facc[iCell];
	}

	@Override
	public void setFaccAt(int iCell, double value) {
		facc[iCell] = (float) value;
	}

	public int getOutletX() {
		return outx;
	}

	public int getOutletY() {
		return outy;
	}

	public void setOutletX(int x) {
		outx = x;
	}

	public void setOutletY(int y) {
		outy = y;
	}

	/** @return the outlet's cell index, or -1 when it lies outside the grid. */
	@Override
	public int getOutletI() {
		return getCellIndex(outx, outy);
	}

	/** @return the channel threshold, cht. */
	@Override
	public double getChannelThreshold() {
		return cht;
	}

	public int getSidCount() {
		return sid.size();
	}

	/** @return the cell at zero-based position i of the computational order. */
	public int getSidAt(int i) {
		return sid.get(i);
	}

	/** @return the cell at one-based position iSid of the computational order. */
	public int getSidValueAt(int iSid) {
		return sid.get(iSid - 1);
	}

	public boolean isOutletCell(int iCell) {
		return iCell == getOutletI();
	}

	/** @return true for a watershed cell whose flow accumulation reaches the channel threshold. */
	public boolean isChannelCell(int iCell) {
		return (fid[iCell] == 1) && (Math.log(getFaccAt(iCell)) >= cht);
	}

	/**
	 * @return true when water moves between the two neighbouring cells (iAdjacent lies in
	 * direction k of iCell): both belong to the simulated area, the watershed or an upstream
	 * run's outlet.
	 */
	public boolean areCellsInSameCatchment(int iCell, int iAdjacent, int k) {
		if ((iCell < 0) || (iAdjacent < 0) || (getAdjacentCellIndex(iCell, k) != iAdjacent)) {
			return false;
		}
		return isSimulatedCell(iCell) && isSimulatedCell(iAdjacent);
	}

	private boolean isSimulatedCell(int iCell) {
		return (fid[iCell] == 1) || dependencyData.isDependentUpon(iCell);
	}

	/**
	 * @return the cell's lateral flow weight: the sum, over all its lower neighbours in the grid,
	 * of the slope (elevation drop over distance) to each. It sets how fast the cell's water flows
	 * out; the receiving cells share that outflow among the lower neighbours in the same catchment,
	 * so the outlet, with none of those, passes its outflow out of the watershed.
	 */
	public double getWwAt(int iCell) {
		double ww = 0.0;
		for (int k = 1; k <= 8; k++) {
			int iAdjacent = getAdjacentCellIndex(iCell, k);
			if ((iAdjacent != -1) && (dem[iCell] > dem[iAdjacent])) {
				ww += (dem[iCell] - dem[iAdjacent]) / dd(k);
			}
		}
		return ww;
	}

	/**
	 * Computes the watershed's bounding box (xfidMin, xfidMax, yfidMin, yfidMax, fidWidth,
	 * fidHeight) from the delineation.
	 */
	public void setFidMinMaxValues(boolean isReported) {
		xfidMin = Integer.MAX_VALUE;
		yfidMin = Integer.MAX_VALUE;
		xfidMax = -1;
		yfidMax = -1;
		for (int iCell = 0; iCell < getCellCount(); iCell++) {
			if (fid[iCell] == 1) {
				int x = getColIndex(iCell);
				int y = getRowIndex(iCell);
				xfidMin = Math.min(xfidMin, x);
				xfidMax = Math.max(xfidMax, x);
				yfidMin = Math.min(yfidMin, y);
				yfidMax = Math.max(yfidMax, y);
			}
		}
		if (xfidMax < 0) {
			xfidMin = 0;
			yfidMin = 0;
			xfidMax = getColCount() - 1;
			yfidMax = getRowCount() - 1;
		}
		fidWidth = xfidMax - xfidMin + 1;
		fidHeight = yfidMax - yfidMin + 1;
		if (isReported) {
			anonLogger.config(String.format("Watershed bounds: x=[%1$s,%2$s] y=[%3$s,%4$s]", xfidMin, xfidMax, yfidMin, yfidMax));
		}
	}

	/**
	 * Computes the range of the watershed's flow accumulation and of its log (of the area at 30 m
	 * cells, the displays' scale).
	 */
	public void setFaccMinMaxValues(boolean isReported) {
		minFacc = Float.MAX_VALUE;
		maxFacc = -Float.MAX_VALUE;
		for (int iCell = 0; iCell < getCellCount(); iCell++) {
			if (fid[iCell] == 1) {
				minFacc = Math.min(minFacc, facc[iCell]);
				maxFacc = Math.max(maxFacc, facc[iCell]);
			}
		}
		if (maxFacc < minFacc) {
			minFacc = 1.0f;
			maxFacc = 1.0f;
		}
		minLogFacc = (float) Math.log(30.0 * minFacc);
		maxLogFacc = (float) Math.log(30.0 * maxFacc);
		if (isReported) {
			anonLogger.config(String.format("Watershed flow accumulation: min=%1$s max=%2$s", minFacc, maxFacc));
		}
	}

	//--------------------------------------------------------------------------------------------
	// Clock, locations and files
	//--------------------------------------------------------------------------------------------

	public ISimulatorClock getClock() {
		return clock;
	}

	public String getClockStateString() {
		return (clock == null) ? "CLOCK is NULL" : clock.getClockStateString();
	}

	/** @return the number of days of one loop, the length of the driver data. */
	public int getOstep() {
		return SimulatorClock.getDayCount(syear, eyear);
	}

	/** @return the days of the driver data before January 1 of syear. */
	public int getStartDayOffset() {
		return SimulatorClock.getDayCount(forcing_start, syear - 1);
	}

	public File getInputDataLocationDir() {
		return inputDataLocationDir;
	}

	public File getOutputLocationRoot() {
		return outputLocationRoot;
	}

	public File getOutputLocationDir() {
		return outputLocationDir;
	}

	/** @return the name itself when fully qualified, else its full name in the input data location. */
	public String getInputFullName(String fileName) {
		File file = new File(fileName);
		if (file.isAbsolute() || (inputDataLocationDir == null)) {
			return file.getPath();
		}
		return new File(inputDataLocationDir, fileName).getPath();
	}

	public String getOutputFullName(String fileName) {
		return getOutputFullName(fileName, false);
	}

	/**
	 * @return the name itself when fully qualified, else its full name in the run's results
	 * location; text and binary results share the location.
	 */
	public String getOutputFullName(String fileName, boolean isBinary) {
		File file = new File(fileName);
		if (file.isAbsolute() || (outputLocationDir == null)) {
			return file.getPath();
		}
		return new File(outputLocationDir, fileName).getPath();
	}

	//--------------------------------------------------------------------------------------------
	// Spatial data pools
	//--------------------------------------------------------------------------------------------

	public SpatialData createSpatialDataPool(SpatialPool poolInfo) {
		return poolManager.createSpatialDataPool(poolInfo.getKeyText(), poolInfo.isLayered(), poolInfo.getNameText(),
			poolInfo.getUnitsText(), poolInfo.getAvailabilityContext());
	}

	@Override
	public SpatialData getSpatialDataPool(String poolKeyText) {
		return (poolManager == null) ? null : poolManager.getSpatialDataPool(poolKeyText);
	}

	public SpatialData getSpatialDataPool(SpatialPool poolInfo) {
		return getSpatialDataPool(poolInfo.getKeyText());
	}

	@Override
	public int getNumberOfSpatialDataPools() {
		return (poolManager == null) ? 0 : poolManager.getNumberOfSpatialDataPools();
	}

	@Override
	public List<String> getSpatialDataPoolKeyNames() {
		List<String> keyNames = new ArrayList<String>();
		for (SpatialPool poolInfo : SpatialPool.values()) {
			keyNames.add(poolInfo.getKeyText());
		}
		return keyNames;
	}

	@Override
	public List<SpatialData> getSpatialDataResultsColumns() {
		return (poolManager == null) ? new ArrayList<SpatialData>() : poolManager.getSpatialDataResultsColumns();
	}

	public float getValueAt(String poolKeyText, int iCell, int iLayer) {
		return getSpatialDataPool(poolKeyText).getValueFlt(iCell, iLayer);
	}

	public void setValueAt(String poolKeyText, int iCell, int iLayer, double value) {
		getSpatialDataPool(poolKeyText).setValue(iCell, iLayer, value);
	}

	public float getLayeredSumAt(String poolKeyText, int iCell) {
		return getSpatialDataPool(poolKeyText).getLayeredSumFlt(iCell);
	}

	public int getLayerCount() {
		return NUMBER_OF_LAYERS;
	}

	public float getSzAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
	}

	public void setSzAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer, value);
	}

	public float getStandingWaterAt(int iCell) {
		return getValueAt(SpatialPool.STANDING_WATER.getKeyText(), iCell, 0);
	}

	public void setStandingWaterAt(int iCell, double value) {
		setValueAt(SpatialPool.STANDING_WATER.getKeyText(), iCell, 0, value);
	}

	public float getNh4At(int iCell, int iLayer) {
		return getValueAt(SpatialPool.NH4.getKeyText(), iCell, iLayer);
	}

	public void setNh4At(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.NH4.getKeyText(), iCell, iLayer, value);
	}

	public void addToNh4At(int iCell, int iLayer, double value) {
		getSpatialDataPool(SpatialPool.NH4).addToValue(iCell, iLayer, value);
	}

	public float getNo3At(int iCell, int iLayer) {
		return getValueAt(SpatialPool.NO3.getKeyText(), iCell, iLayer);
	}

	public void setNo3At(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.NO3.getKeyText(), iCell, iLayer, value);
	}

	public void addToNo3At(int iCell, int iLayer, double value) {
		getSpatialDataPool(SpatialPool.NO3).addToValue(iCell, iLayer, value);
	}

	public float getDonAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.DON.getKeyText(), iCell, iLayer);
	}

	public void setDonAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.DON.getKeyText(), iCell, iLayer, value);
	}

	public void addToDonAt(int iCell, int iLayer, double value) {
		getSpatialDataPool(SpatialPool.DON).addToValue(iCell, iLayer, value);
	}

	public float getDocAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.DOC.getKeyText(), iCell, iLayer);
	}

	public void setDocAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.DOC.getKeyText(), iCell, iLayer, value);
	}

	public void addToDocAt(int iCell, int iLayer, double value) {
		getSpatialDataPool(SpatialPool.DOC).addToValue(iCell, iLayer, value);
	}

	public float getCo2At(int iCell, int iLayer) {
		return getValueAt(SpatialPool.CO2.getKeyText(), iCell, iLayer);
	}

	public void setCo2At(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.CO2.getKeyText(), iCell, iLayer, value);
	}

	public float getHumusAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.HUMUS.getKeyText(), iCell, iLayer);
	}

	public void setNitrificationAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.NITRIFICATION.getKeyText(), iCell, iLayer, value);
	}

	public void setDenitrificationAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.DENITRIFICATION.getKeyText(), iCell, iLayer, value);
	}

	public float getGroundTemperatureAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.GROUND_TEMPERATURE_LAYERS.getKeyText(), iCell, iLayer);
	}

	/** @return the cell's biomass nitrogen (gN/m2): leaf, above- and below-ground stem, and roots. */
	public float getTotalBiomassNitrogenAt(int iCell) {
		return getValueAt(SpatialPool.BIOMASS_LEAF_N.getKeyText(), iCell, 0)
			+ getValueAt(SpatialPool.BIOMASS_AG_STEM_N.getKeyText(), iCell, 0)
			+ getValueAt(SpatialPool.BIOMASS_BG_STEM_N.getKeyText(), iCell, 0)
			+ getLayeredSumAt(SpatialPool.BIOMASS_ROOT_N.getKeyText(), iCell);
	}

	/** @return the largest irradiance of the day over the watershed. */
	public double getMaxAreaIrradiance() {
		if (maxAreaIrradianceStep != clock.getStep()) {
			SpatialData irradiance = getSpatialDataPool(SpatialPool.IRRADIANCE);
			maxAreaIrradiance = 0.0;
			for (int iCell : sid) {
				maxAreaIrradiance = Math.max(maxAreaIrradiance, irradiance.getValueDbl(iCell, 0));
			}
			maxAreaIrradianceStep = clock.getStep();
		}
		return maxAreaIrradiance;
	}

	//--------------------------------------------------------------------------------------------
	// Sparse pools
	//--------------------------------------------------------------------------------------------

	public void setSparsePoolValueAt(String poolKeyText, int iCell, int iLayer, float value, boolean createIfMissing) {
		sparsePoolManager.setSparsePoolValueAt(poolKeyText, iCell, iLayer, value, createIfMissing);
	}

	public Map<Integer, Float> getSparseCells(String poolKeyText, int iLayer) {
		return sparsePoolManager.getSparseCells(poolKeyText, iLayer);
	}

	public void clearSparsePool(String poolKeyText) {
		sparsePoolManager.clearSparsePool(poolKeyText);
	}

	/**
	 * Writes one layer of cell values as a map file in the results location.
	 */
	public static void writeSpatialDataMapFile(GlobalState gS, String dataSourceName, int iLayer,
			Map<Integer, Float> cellValues, boolean trimOutputToWatershedBoundary) {
		SparsePoolManager.writeSpatialDataMapFile(gS, dataSourceName, iLayer, cellValues, trimOutputToWatershedBoundary);
	}

	//--------------------------------------------------------------------------------------------
	// Daily and driver data
	//--------------------------------------------------------------------------------------------

	public TemporalData getDailyData(String keyText) {
		return dailyDataManager.get(keyText);
	}

	public TemporalData getDriverData(String keyText) {
		return driverDataManager.get(keyText);
	}

	private float getDailyValue(Daily dailyVal, int iDay) {
		return getDailyData(dailyVal.getKeyText()).getValueFlt(iDay, 0);
	}

	private void setDailyValue(Daily dailyVal, int iDay, double value) {
		getDailyData(dailyVal.getKeyText()).setValue(iDay, 0, value);
	}

	public float getDailyCo2At(int iDay) {
		return getDailyValue(Daily.CO2_RESPIRATION, iDay);
	}

	public void setDailyCo2At(int iDay, double value) {
		setDailyValue(Daily.CO2_RESPIRATION, iDay, value);
	}

	public float getDailyN2At(int iDay) {
		return getDailyValue(Daily.N2, iDay);
	}

	public void setDailyN2At(int iDay, double value) {
		setDailyValue(Daily.N2, iDay, value);
	}

	public float getDailyN2oAt(int iDay) {
		return getDailyValue(Daily.N2O, iDay);
	}

	public void setDailyN2oAt(int iDay, double value) {
		setDailyValue(Daily.N2O, iDay, value);
	}

	public float getDailyNinAt(int iDay) {
		return getDailyValue(Daily.N_IN, iDay);
	}

	public void setDailyNinAt(int iDay, double value) {
		setDailyValue(Daily.N_IN, iDay, value);
	}

	public float getDailyHumusDecompAt(int iDay) {
		return getDailyValue(Daily.HUMUS_DECOMPOSITION, iDay);
	}

	public void setDailyHumusDecompAt(int iDay, double value) {
		setDailyValue(Daily.HUMUS_DECOMPOSITION, iDay, value);
	}

	//--------------------------------------------------------------------------------------------
	// Weather and tidewater
	//--------------------------------------------------------------------------------------------

	public float getAirTemperature(int iCell, ISimulatorClock atClock) {
		return weatherModel.getAirTemperature(iCell, atClock);
	}

	public float getAirTemperature(int iCell) {
		return getAirTemperature(iCell, clock);
	}

	public float getMinAirTemperature(int iCell, ISimulatorClock atClock) {
		return weatherModel.getMinAirTemperature(iCell, atClock);
	}

	public float getMinAirTemperature(int iCell) {
		return getMinAirTemperature(iCell, clock);
	}

	public float getMaxAirTemperature(int iCell, ISimulatorClock atClock) {
		return weatherModel.getMaxAirTemperature(iCell, atClock);
	}

	public boolean hasMinAirTemperatureData() {
		return weatherModel.hasMinAirTemperatureData();
	}

	public float getRainAt(int iCell, ISimulatorClock atClock) {
		return weatherModel.getRain(iCell, atClock);
	}

	public float getRain(int iCell) {
		return getRainAt(iCell, clock);
	}

	public float getSnow(int iCell, ISimulatorClock atClock) {
		return weatherModel.getSnow(iCell, atClock);
	}

	public float getSnowDepth(int iCell, ISimulatorClock atClock) {
		return weatherModel.getSnowDepth(iCell, atClock);
	}

	@SpatialDataSource(name = "SnowDepth")
	public float getSnowDepthAt(int iCell) {
		return getSnowDepth(iCell, clock);
	}

	public float getSnowMelt(int iCell, ISimulatorClock atClock) {
		return weatherModel.getSnowMelt(iCell, atClock);
	}

	public float getSnowMelt(int iCell) {
		return getSnowMelt(iCell, clock);
	}

	/**
	 * Steps the weather model, and sets each simulated cell's atmospheric N deposition of the day
	 * (the dry rate plus the rain and snow melt's load), adding it to the cell's accumulated N in.
	 */
	public void updateWeatherAtSimulationStepStart(ISimulatorClock atClock) {
		weatherModel.updateForSimulationStepStart(atClock);
		SpatialData accumulatedNin = getSpatialDataPool(SpatialPool.ACCUMULATED_N_IN);
		for (int iCell : superSid) {
			float nin = ninDepositionRate + ninRainConcentration * (getRainAt(iCell, atClock) + getSnowMelt(iCell, atClock));
			ninToday[iCell] = nin;
			accumulatedNin.addToValue(iCell, 0, nin);
		}
	}

	/** @return the cell's atmospheric N deposition (gN/m2) of the day. */
	public double getNinAt(int iCell, ISimulatorClock atClock) {
		return ninToday[iCell];
	}

	public void updateTidewaterAtSimulationStepStart(ISimulatorClock atClock) {
		if (tidewaterModel != null) {
			tidewaterModel.updateForSimulationStepStart(atClock, this);
		}
	}

	/** @return the tidewater (mm) the cell receives today; 0 without a tidewater model. */
	public double getTidewaterAt(int iCell) {
		return (tidewaterModel == null) ? 0.0 : tidewaterModel.getTidewaterAt(this, iCell);
	}

	/** @return the NO3, NH4 and DON (gN/m2) today's tidewater brings into the cell. */
	public double getTotalTidalNinfiltrationAt(int iCell) {
		if (tidewaterModel == null) {
			return 0.0;
		}
		double tidewater = getTidewaterAt(iCell);
		return tidewaterModel.getNo3InfiltrationAt(this, iCell, tidewater)
			+ tidewaterModel.getNh4InfiltrationAt(this, iCell, tidewater)
			+ tidewaterModel.getDonInfiltrationAt(this, iCell, tidewater);
	}

	/**
	 * Degree-days accumulate the positive daily air temperature of each simulated cell from
	 * January 1.
	 */
	public void updateDegreeDayAccumulationValues(ISimulatorClock atClock) {
		SpatialData degreeDays = getSpatialDataPool(SpatialPool.ACCUMULATED_DEGREE_DAY);
		for (int iCell : superSid) {
			if (atClock.isStartOfYear()) {
				degreeDays.setValue(iCell, 0, 0.0f);
			}
			float airT = getAirTemperature(iCell, atClock);
			if (airT > 0f) {
				degreeDays.addToValue(iCell, 0, airT);
			}
		}
	}

	/**
	 * Computes the day's solar radiation and sets it as each cell's irradiance.
	 */
	public void updateSolarRadiationAtSimulationStepStart(ISimulatorClock atClock) {
		CalSolar.cal_solar(atClock, this);
		float solar = getDriverData(Driver.SOLAR.getKeyText()).getValueFlt(atClock.getLoopStep(), 0);
		getSpatialDataPool(SpatialPool.IRRADIANCE).setAllElements(0, solar);
	}

	/**
	 * @return the mean daily rain (mm) at the outlet over the simulation years.
	 */
	public float getComputedMeanRain() {
		if (Double.isNaN(computedMeanRain)) {
			ISimulatorClock rainClock = new SimulatorClock(forcing_start, forcing_end, syear, eyear, 1);
			int iOutlet = getOutletI();
			double rainTotal = 0.0;
			int dayCount = 0;
			while (!rainClock.isAllLoopsDone()) {
				rainTotal += getRainAt(iOutlet, rainClock);
				dayCount++;
				rainClock.incrementDay();
			}
			computedMeanRain = (dayCount > 0) ? rainTotal / dayCount : 0.0;
		}
		return (float) computedMeanRain;
	}

	//--------------------------------------------------------------------------------------------
	// Soil, cover and water
	//--------------------------------------------------------------------------------------------

	public SoilParameters getSoil(int iSoil) {
		return availableSoils.get(iSoil);
	}

	public SoilParameters getSoilAt(int iCell) {
		return getSoil(soilId[iCell]);
	}

	public CoverSpecies getCover(int iCover) {
		return availableCoverSpecies.get(iCover);
	}

	public CoverSpecies getCoverAt(int iCell) {
		return getCover(coverId[iCell]);
	}

	public int getCoverIdAt(int iCell) {
		return coverId[iCell];
	}

	public int getCoverAgeAt(int iCell) {
		return coverAge[iCell];
	}

	public void setCoverAgeAt(int iCell, int age) {
		coverAge[iCell] = age;
	}

	/** Ages every cell's cover by one year; called at the end of each year. */
	public void incrementAllCoverAge() {
		for (int iCell = 0; iCell < coverAge.length; iCell++) {
			coverAge[iCell]++;
		}
	}

	/** @return true when the cover grows in the watershed or in an upstream run. */
	public boolean isCoverReferenced(CoverSpecies cover) {
		int iCover = cover.getUniqueId();
		return (coverCellCounts.getOrDefault(iCover, 0) > 0) || dependencyData.isCoverReferenced(iCover);
	}

	/** @return the ids of the soils in the watershed or in an upstream run. */
	public Set<Integer> getInUseSoilIds() {
		Set<Integer> soilIds = new TreeSet<Integer>();
		for (int iSoil : availableSoils.keySet()) {
			if ((soilCellCounts.getOrDefault(iSoil, 0) > 0) || dependencyData.isSoilReferenced(iSoil)) {
				soilIds.add(iSoil);
			}
		}
		return soilIds;
	}

	/** @return the layer's water-filled pore space: its water as a fraction of its pore volume. */
	public float getVolumetricSoilMoistureAt(int iCell, int iLayer) {
		return getSoilMoistureAt(iCell, iLayer) / getSoilAt(iCell).getPorosityFraction(iLayer);
	}

	public float getVolumetricSoilMoisturePercentAt(int iCell, int iLayer) {
		return getVolumetricSoilMoistureAt(iCell, iLayer) * 100.0f;
	}

	/** @return the layer's water content as a fraction of its volume. */
	public float getSoilMoistureAt(int iCell, int iLayer) {
		return getSzAt(iCell, iLayer) / getSoilAt(iCell).getLayerThickness(iLayer);
	}

	/**
	 * @return the plant water constraint of the layer, 0 at the wilting point rising to 1 at field
	 * capacity.
	 */
	public double getWaterConstraint(int iCell, int iLayer) {
		SoilParameters soil = getSoilAt(iCell);
		double wilt = soil.getWiltPoint(iLayer);
		double range = soil.getFieldCapacity(iLayer) - wilt;
		if (range <= 0.0) {
			return 1.0;
		}
		return Math.max(0.0, Math.min(1.0, (getSoilMoistureAt(iCell, iLayer) - wilt) / range));
	}

	/**
	 * @return the plant water constraint by transpiration: the cell's actual over its potential
	 * ET, at most 1.
	 */
	public double getEtWaterConstraint(int iCell, int iLayer) {
		if (pet[iCell] <= 0f) {
			return 1.0;
		}
		double actualEt = 0.0;
		for (int i = 0; i < NUMBER_OF_LAYERS; i++) {
			actualEt += qet[iCell][i];
		}
		return Math.max(0.0, Math.min(1.0, actualEt / pet[iCell]));
	}

	public double getPermeabilityFractionAt(int iCell) {
		return permeabilityFraction;
	}

	public float getGroundwaterFractionAt(int iCell) {
		return groundwaterStorageFraction;
	}

	public boolean isGroundwaterStorageEnabled() {
		return groundwaterStorageFraction > 0f;
	}

	public void addToGroundWaterStorageBox(double amount) {
		groundwaterStorageBoxAmount += amount;
	}

	public double getGroundwaterStorageBoxAmount() {
		return groundwaterStorageBoxAmount;
	}

	/** Records water (mm) leaving the watershed from the cell other than by runoff. */
	public void addToCellWatershedTransferOut(int iCell, double amount) {
		cellWatershedTransferOut[iCell] += amount;
	}

	public InflowCapacityLimiterMode getInflowCapacityLimiterMode() {
		return inflowCapacityLimiterMode;
	}

	public boolean allowWaterBalanceExtremaFixup() {
		return allowWaterBalanceExtremaFixup;
	}

	/** Adds runoff reaching a channel cell during step iStep. */
	public void addToChannelCellRunoff(int iStep, int iCell, float amount) {
		if (iStep != channelCellRunoffStep) {
			float[] swap = previousChannelCellRunoff;
			previousChannelCellRunoff = channelCellRunoff;
			channelCellRunoff = swap;
			Arrays.fill(channelCellRunoff, 0f);
			channelCellRunoffStep = iStep;
		}
		channelCellRunoff[iCell] += amount;
	}

	/** @return the runoff that reached the channel cell in the current step. */
	public float getChannelCellRunoff(int iCell) {
		return getChannelCellRunoff(iCell, 0);
	}

	/** @return the runoff that reached the channel cell stepsBack steps ago (0 or 1). */
	public float getChannelCellRunoff(int iCell, int stepsBack) {
		int iStep = clock.getStep() - stepsBack;
		if (iStep == channelCellRunoffStep) {
			return channelCellRunoff[iCell];
		}
		return (iStep == channelCellRunoffStep - 1) ? previousChannelCellRunoff[iCell] : 0f;
	}

	/** Replaces the variable source area contributions by those of the step just done. */
	public void replaceAllVsaValues(Map<Integer, Float> vsaBuffer) {
		vsaValues = new HashMap<Integer, Float>(vsaBuffer);
	}

	public boolean hasVsaValue(int iCell) {
		return vsaValues.containsKey(iCell);
	}

	//--------------------------------------------------------------------------------------------
	// Process parameters
	//--------------------------------------------------------------------------------------------

	public double getPsmQ() {
		return psm_q;
	}

	public double getCo2RespirationFraction() {
		return co2RespirationFraction;
	}

	public double getMicrobeEfficiency() {
		return microbeEfficiency;
	}

	public boolean isNitrificationEnabled() {
		return useNitrification;
	}

	public Psm4dLsr.NitrificationFunctionType getSelectedNitrificationFunctionType() {
		return nitrificationFunctionType;
	}

	public boolean isDenitrificationEnabled() {
		return useDenitrification;
	}

	public boolean isDenitrificationAfterWaterTransport() {
		return denitrificationAfterWaterTransport;
	}

	public boolean useEtUptake() {
		return useEtUptake;
	}

	public boolean disablePsmWaterStressor() {
		return disablePsmWaterStressor;
	}

	public double getNitrificationSoilPh(int iCell) {
		return getSoilAt(iCell).getPh();
	}

	/**
	 * The nitrification temperature effect of the soil layer: a generalized Poisson density of the
	 * layer's temperature, 0 at -5 degC and rising to 1 at the warmest maximum average monthly air
	 * temperature, falling again above it.
	 */
	public double getNitrificationTemperatureEffect(int iCell, int iLayer) {
		final double zeroEffectT = -5.0;
		final double shapeA = 4.5;
		final double shapeB = 7.0;
		double fraction = (getGroundTemperatureAt(iCell, iLayer) - zeroEffectT) / (warmestMaxAverageMonthlyTemperature - zeroEffectT);
		if (fraction <= 0.0) {
			return 0.0;
		}
		return Math.exp(shapeA / shapeB * (1.0 - Math.pow(fraction, shapeB))) * Math.pow(fraction, shapeA);
	}

	public boolean isTransportBalanceCheckEnabled() {
		return enableTransportBalanceCheck;
	}

	public boolean haltOnTransportBalanceCheckFail() {
		return haltOnTransportBalanceCheckFail;
	}

	public void incrementTransportBalanceCheckFailedCount() {
		transportTotalBalanceCheckFailedCount++;
	}

	public int getTransportTotalBalanceCheckFailedCount() {
		return transportTotalBalanceCheckFailedCount;
	}

	//--------------------------------------------------------------------------------------------
	// Disturbances
	//--------------------------------------------------------------------------------------------

	/**
	 * Removes the graze fraction of the cell's above-ground biomass (leaf and stem), shrinks their
	 * BIOMASS_DELTA_* pools (the year-start amount, or from senescence the year's growth) alike,
	 * applies the age modifier and adds the removed nitrogen to the cell writers' Disturbance_N_Removed.
	 *
	 * @return the nitrogen (gN/m2) removed.
	 */
	public double grazeAt(int iCell, float grazeFraction, AgeModifier ageM,
			CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager) {
		double removedN = 0.0;
		for (SpatialPool poolInfo : new SpatialPool[] { SpatialPool.BIOMASS_LEAF_N, SpatialPool.BIOMASS_AG_STEM_N }) {
			SpatialData pool = getSpatialDataPool(poolInfo);
			double amount = pool.getValueDbl(iCell, 0) * grazeFraction;
			pool.setValue(iCell, 0, pool.getValueDbl(iCell, 0) - amount);
			SpatialData delta = getSpatialDataPool(poolInfo == SpatialPool.BIOMASS_LEAF_N ? SpatialPool.BIOMASS_DELTA_LEAF_N : SpatialPool.BIOMASS_DELTA_AG_STEM_N);
			delta.setValue(iCell, 0, delta.getValueDbl(iCell, 0) * (1.0 - grazeFraction));
			removedN += amount;
		}
		if (ageM != null) {
			setCoverAgeAt(iCell, ageM.getModifiedAge(getCoverAgeAt(iCell)));
		}
		if (cdwManager != null) {
			cdwManager.addToDayBuffers(clock, this, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, removedN);
		}
		return removedN;
	}

	/**
	 * Harvests each leaf, stem and root pool of the cell, and its BIOMASS_DELTA_* pool, by its harvest
	 * fraction. The off-site fraction of the harvest leaves the simulation, and is added to the cell
	 * writers' Disturbance_N_Removed; the rest becomes the matching detritus, the below-ground stem's
	 * spread over the layers by the cover's root fractions.
	 *
	 * @return the nitrogen (gN/m2) removed from the cell.
	 */
	public double harvestAt(int iCell, Map<LsrCategory, Float> harvestFractions, Map<LsrCategory, Float> offsiteFractions,
			AgeModifier ageM, CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager) {
		double removedN = 0.0;
		for (LsrCategory category : LsrCategory.values()) {
			float harvestFraction = harvestFractions.getOrDefault(category, 0f);
			float offsiteFraction = offsiteFractions.getOrDefault(category, 0f);
			SpatialData biomass = getSpatialDataPool(getBiomassPool(category));
			SpatialData detritus = getSpatialDataPool(getDetritusPool(category));
			SpatialData delta = getSpatialDataPool(getBiomassDeltaPool(category));
			for (int iLayer = 0; iLayer < biomass.getLayerCount(); iLayer++) {
				double harvestedN = biomass.getValueDbl(iCell, iLayer) * harvestFraction;
				double offsiteN = harvestedN * offsiteFraction;
				biomass.setValue(iCell, iLayer, biomass.getValueDbl(iCell, iLayer) - harvestedN);
				delta.setValue(iCell, iLayer, delta.getValueDbl(iCell, iLayer) * (1.0 - harvestFraction));
				if (category != LsrCategory.BG_STEM) {
					detritus.addToValue(iCell, iLayer, harvestedN - offsiteN);
				} else {
					for (int jLayer = 0; jLayer < detritus.getLayerCount(); jLayer++) {
						detritus.addToValue(iCell, jLayer, (harvestedN - offsiteN) * getCoverAt(iCell).getRootValue(jLayer, getSoilAt(iCell)));
					}
				}
				removedN += offsiteN;
			}
		}
		if (ageM != null) {
			setCoverAgeAt(iCell, ageM.getModifiedAge(getCoverAgeAt(iCell)));
		}
		if (cdwManager != null) {
			cdwManager.addToDayBuffers(clock, this, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, removedN);
		}
		return removedN;
	}

	private static SpatialPool getBiomassPool(LsrCategory category) {
		switch (category) {
			case LEAF: return SpatialPool.BIOMASS_LEAF_N;
			case AG_STEM: return SpatialPool.BIOMASS_AG_STEM_N;
			case BG_STEM: return SpatialPool.BIOMASS_BG_STEM_N;
			default: return SpatialPool.BIOMASS_ROOT_N;
		}
	}

	private static SpatialPool getBiomassDeltaPool(LsrCategory category) {
		switch (category) {
			case LEAF: return SpatialPool.BIOMASS_DELTA_LEAF_N;
			case AG_STEM: return SpatialPool.BIOMASS_DELTA_AG_STEM_N;
			case BG_STEM: return SpatialPool.BIOMASS_DELTA_BG_STEM_N;
			default: return SpatialPool.BIOMASS_DELTA_ROOT_N;
		}
	}

	private static SpatialPool getDetritusPool(LsrCategory category) {
		switch (category) {
			case LEAF: return SpatialPool.DETRITUS_LEAF_N;
			case AG_STEM: return SpatialPool.DETRITUS_AG_STEM_N;
			case BG_STEM: return SpatialPool.DETRITUS_BG_STEM_N;
			default: return SpatialPool.DETRITUS_ROOT_N;
		}
	}

	//--------------------------------------------------------------------------------------------
	// Per-step, per-day and per-year state
	//--------------------------------------------------------------------------------------------

	/**
	 * Zeroes the day's daily values (of the state, the covers and the soils) and the day's water
	 * additions, before the day's disturbances and processes add to them.
	 */
	public void clearPerDayCounters(ISimulatorClock atClock) {
		int iDay = atClock.getZeroBasedDayOfYear();
		dailyDataManager.setElementValue(iDay, 0.0f);
		for (CoverSpecies cover : availableCoverSpecies.values()) {
			for (TemporalData dailyData : cover.getDailyData()) {
				dailyData.setAllLayers(iDay, 0.0f);
			}
		}
		for (SoilParameters soil : availableSoils.values()) {
			for (TemporalData dailyData : soil.getDailyData()) {
				dailyData.setAllLayers(iDay, 0.0f);
			}
		}
		getSpatialDataPool(SpatialPool.VERTICAL_WATER_ADDITION).setAllElements(0, 0.0f);
	}

	/**
	 * Zeroes every day of the daily values at the start of a year, so that no value of the last
	 * year is written for a day the new year lacks.
	 */
	public void clearPerYearCounters() {
		for (TemporalData dailyData : dailyDataManager.get()) {
			for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
				dailyData.setAllElements(iLayer, 0.0f);
			}
		}
	}

	/**
	 * Adds the day's simulated and observed outlet runoff to the Nash-Sutcliffe statistics when
	 * observed runoff is given.
	 */
	public void updateNashSutcliffeStats(ISimulatorClock atClock) {
		if (!Utils.isNullOrEmpty(input_runoff)) {
			double obsRunoff = getDriverData(Driver.OBSERVED_RUNOFF_ALL.getKeyText()).getValueDbl(atClock.getLoopStep(), 0);
			double simRunoff = getDailyData(Daily.RUNOFF_ALL.getKeyText()).getValueDbl(atClock.getZeroBasedDayOfYear(), 0);
			nashSutcliffeCalculator.addDataElement(atClock.getLoop(), atClock.getYear(), obsRunoff, simRunoff);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Water balance check
	//--------------------------------------------------------------------------------------------

	/** @return the water (mm) of the watershed's soil, standing water and snow, per sid cell. */
	private double getWatershedWater() {
		double water = 0.0;
		for (int iCell : sid) {
			water += getSzAt(iCell, 0) + getSzAt(iCell, 1) + getSzAt(iCell, 2) + getSzAt(iCell, 3);
			water += getStandingWaterAt(iCell) + getSnowDepth(iCell, clock);
		}
		return sid.isEmpty() ? 0.0 : water / sid.size();
	}

	/** Takes the watershed water at the start of the run. */
	public void initializeWaterBalanceCheckState(ISimulatorClock atClock) {
		if (enableWaterBalanceCheck) {
			initialWatershedWater = getWatershedWater();
			lastWatershedWater = initialWatershedWater;
			cumulativeWaterIn = 0.0;
			cumulativeWaterOut = 0.0;
			waterBalanceCheckRows.clear();
		}
	}

	/** Takes the watershed water at the start of the step. */
	public void clearPerStepWaterBalanceCheckState() {
		if (enableWaterBalanceCheck) {
			// The last step's end: the snow depth read now already holds today's snowfall.
			stepStartWatershedWater = lastWatershedWater;
			Arrays.fill(cellWatershedTransferOut, 0.0);
		}
	}

	/**
	 * Balances the step's water: precipitation in, the outlet's outflow, ET and transfers out,
	 * against the change of the watershed's water; and records the reach outlets' outflow.
	 */
	public void updatePerStepWaterBalanceCheckState(ISimulatorClock atClock) {
		int iDay = atClock.getZeroBasedDayOfYear();
		if (enableWaterBalanceCheck && !sid.isEmpty()) {
			double waterIn = getDailyData(Daily.PRECIPITATION.getKeyText()).getValueDbl(iDay, 0);
			double runoff = (getValueAt(SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), getOutletI(), 0)
				+ getLayeredSumAt(SpatialPool.LATERAL_OUTFLOW.getKeyText(), getOutletI())) / sid.size();
			double et = getDailyData(Daily.ET.getKeyText()).getValueDbl(iDay, 0);
			double transferOut = 0.0;
			for (int iCell : sid) {
				transferOut += cellWatershedTransferOut[iCell];
			}
			transferOut /= sid.size();
			double waterNow = getWatershedWater();
			lastWatershedWater = waterNow;
			double balanceError = waterIn - runoff - et - transferOut - (waterNow - stepStartWatershedWater);
			cumulativeWaterIn += waterIn;
			cumulativeWaterOut += runoff + et + transferOut;
			waterBalanceCheckRows.add(String.format("%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s",
				atClock.getLoop() + 1, atClock.getStep(), atClock.getYear(), atClock.getDayOfYear(),
				stepStartWatershedWater, waterNow, waterIn, runoff, et, transferOut, balanceError));
		}
		if (reachMode == ReachMappingMode.MULTI_MODE) {
			StringBuilder sb = new StringBuilder();
			sb.append(atClock.getLoop() + 1).append(",").append(atClock.getStep());
			sb.append(",").append(atClock.getYear()).append(",").append(atClock.getDayOfYear());
			for (int iReach : new TreeSet<Integer>(reachOutlets.keySet())) {
				int iOutlet = reachOutlets.get(iReach);
				double outflow = getValueAt(SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iOutlet, 0)
					+ getLayeredSumAt(SpatialPool.LATERAL_OUTFLOW.getKeyText(), iOutlet);
				sb.append(",").append(outflow);
			}
			reachFlowRows.add(sb.toString());
		}
	}

	public void writeWaterBalanceCheckState() {
		if (enableWaterBalanceCheck) {
			appendResultsRows(WATER_BALANCE_CHECK_FILENAME,
				"Loop,Step,Year,Day,Water_Start(mm),Water_End(mm),Water_In(mm),Runoff(mm),ET(mm),Transfer_Out(mm),Balance_Error(mm)",
				waterBalanceCheckRows);
			waterBalanceCheckRows.clear();
		}
	}

	public void writeFinalWaterBalanceCheckState() {
		if (enableWaterBalanceCheck) {
			// The clock has passed the run's last day, which the snow depth is no longer read for.
			double waterNow = lastWatershedWater;
			List<String> finalRows = new ArrayList<String>();
			finalRows.add(String.format("RUN_TOTAL,,,,%1$s,%2$s,%3$s,%4$s,,,%5$s", initialWatershedWater, waterNow,
				cumulativeWaterIn, cumulativeWaterOut, cumulativeWaterIn - cumulativeWaterOut - (waterNow - initialWatershedWater)));
			appendResultsRows(WATER_BALANCE_CHECK_FILENAME, null, finalRows);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Results files
	//--------------------------------------------------------------------------------------------

	/**
	 * Appends rows to a results file, opening it (and writing the header, when given) on first use.
	 */
	private void appendResultsRows(String fileName, String headerText, List<String> rows) {
		try {
			PrintWriter wrtr = openResultsFiles.get(fileName);
			if (wrtr == null) {
				wrtr = new PrintWriter(new FileWriter(getOutputFullName(fileName)));
				openResultsFiles.put(fileName, wrtr);
				if (headerText != null) {
					wrtr.println(headerText);
				}
			}
			for (String row : rows) {
				wrtr.println(row);
			}
			wrtr.flush();
			if (wrtr.checkError()) {
				throw new IOException("write failed");
			}
		} catch (Exception ex) {
			anonLogger.warning(String.format("Cannot write results file \"%1$s\": %2$s", fileName, ex.toString()));
		}
	}

	/**
	 * Writes the year's daily results: the core daily values (with the upstream runs' values
	 * merged in) to DailyResults.csv.
	 */
	public void writePerDayResults() {
		writeDailyColumns(DAILY_RESULTS_FILENAME, perDayColumns);
	}

	/**
	 * Writes the year's calibration daily values when calibration data are collected.
	 */
	public void writeCalibrationPerDayResults() {
		if (collectCalibrationData && !calibrationPerDayColumns.isEmpty()) {
			writeDailyColumns(DAILY_CALIBRATION_RESULTS_FILENAME, calibrationPerDayColumns);
		}
	}

	/**
	 * Writes one row per day of the year just done. A value averaged per cell is merged with the
	 * upstream runs' values, weighted by their cells; other values add the upstream totals.
	 */
	private void writeDailyColumns(String fileName, List<TemporalData> columns) {
		List<String> headerKeys = new ArrayList<String>();
		List<TemporalData> columnData = new ArrayList<TemporalData>();
		List<Integer> columnLayers = new ArrayList<Integer>();
		for (TemporalData dailyData : columns) {
			for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
				String headerKey = (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL)
					? dailyData.getColumnText(TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText(), iLayer + 1)
					: dailyData.getColumnText(iLayer + 1);
				headerKeys.add(headerKey);
				columnData.add(dailyData);
				columnLayers.add(iLayer);
			}
		}
		StringBuilder sbHeader = new StringBuilder("Loop,Step,Year,Day");
		for (String headerKey : headerKeys) {
			sbHeader.append(",").append(headerKey);
		}

		int dayCount = clock.getDaysInYear();
		int stepBase = clock.getStep() + 1 - dayCount;
		float cellSize = getCellSize();
		double dSidCount = getSidCount();
		boolean hasDependencies = dependencyData.NumberOfDependentOutlets() > 0;
		List<String> rows = new ArrayList<String>();
		for (int iDay = 0; iDay < dayCount; iDay++) {
			StringBuilder sb = new StringBuilder();
			sb.append(clock.getLoop() + 1).append(",").append(stepBase + iDay);
			sb.append(",").append(clock.getYear()).append(",").append(iDay + 1);
			for (int iColumn = 0; iColumn < headerKeys.size(); iColumn++) {
				TemporalData dailyData = columnData.get(iColumn);
				double value = dailyData.getValueFlt(iDay, columnLayers.get(iColumn));
				if (hasDependencies) {
					Pair<Float, Float> contributions =
						dependencyData.GetTotalDailySidCountAndValue(headerKeys.get(iColumn), iDay, cellSize);
					double contributorSidTotal = contributions.getLeft();
					double contributorPoolTotal = contributions.getRight();
					if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
						value = (value * dSidCount + contributorPoolTotal) / (dSidCount + contributorSidTotal);
					} else {
						if (dailyData.getValueContext() == TemporalData.ValueContext.SUM_OF_CELLS) {
							value *= getCellArea();
						}
						value += contributorPoolTotal;
					}
				}
				sb.append(",").append((float) value);
			}
			rows.add(sb.toString());
		}
		appendResultsRows(fileName, sbHeader.toString(), rows);
	}

	/**
	 * Writes the year's daily outflow (mm) of each reach outlet when the watershed is mapped into
	 * reaches.
	 */
	public void writePerDayReachFlowData() {
		if (reachMode == ReachMappingMode.MULTI_MODE) {
			StringBuilder sbHeader = new StringBuilder("Loop,Step,Year,Day");
			for (int iReach : new TreeSet<Integer>(reachOutlets.keySet())) {
				sbHeader.append(String.format(",Reach_%1$s_Outlet_%2$s_Outflow(mm/day)", iReach, reachOutlets.get(iReach)));
			}
			appendResultsRows(DAILY_REACH_FLOW_FILENAME, sbHeader.toString(), reachFlowRows);
			reachFlowRows.clear();
		}
	}

	/**
	 * Writes the year's hydrology sums (the per-year columns) as one row.
	 */
	public void writeHydrologySummaryResults(ISimulatorClock atClock) {
		int year = atClock.getYear();
		StringBuilder sbHeader = new StringBuilder("Loop,Year");
		StringBuilder sb = new StringBuilder();
		sb.append(atClock.getLoop() + 1).append(",").append(year);
		for (Map.Entry<String, Map<Integer, Float>> column : perYearColumns.entrySet()) {
			sbHeader.append(",").append(column.getKey());
			sb.append(",").append(column.getValue().getOrDefault(year, 0.0f));
		}
		appendResultsRows(HYDROLOGY_SUMMARY_FILENAME, sbHeader.toString(), Arrays.asList(sb.toString()));
	}

	/**
	 * Writes the runoff Nash-Sutcliffe statistics when observed runoff is given.
	 */
	public void writeNashSutcliffeResults() {
		if (!Utils.isNullOrEmpty(input_runoff)) {
			String summaryText = nashSutcliffeCalculator.getSummaryText(true);
			anonLogger.info(summaryText);
			appendResultsRows(NASH_SUTCLIFFE_FILENAME, null, Arrays.asList(summaryText));
		}
	}

	public void closeAllOutputFiles() {
		for (PrintWriter wrtr : openResultsFiles.values()) {
			wrtr.close();
		}
		openResultsFiles.clear();
	}

	/**
	 * The DEM state: the grid, the outlet and the watershed's cell counts.
	 */
	public List<String> getDemStateCsvText() {
		int contributorCellCount = 0;
		for (int iOutlet : dependencyData.GetDependentOutlets()) {
			contributorCellCount += dependencyData.GetDemSidCount(iOutlet) + dependencyData.GetTotalContributorSidCount(iOutlet);
		}
		int iOutlet = getOutletI();
		List<String> lines = new ArrayList<String>();
		lines.add("DEM_File,Column_Count,Row_Count,Cell_Size_(meters),Xll,Yll,Is_Ll_Center,No_Data_Value,"
			+ "Outlet_X,Outlet_Y,Outlet_Cell_Index,Outlet_Flow_Accumulation,Delineated_Cell_Count,Total_Contributors_Cell_Count,"
			+ "Min_Elevation_(meters),Max_Elevation_(meters)");
		lines.add(String.format("%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,%16$s",
			new File(input_dem).getName(), getColCount(), getRowCount(), getCellSize(), getXll(), getYll(), isLlCenter(),
			getNoDataValue(), outx, outy, iOutlet, (iOutlet < 0) ? 0.0 : getFaccAt(iOutlet), getSidCount(),
			contributorCellCount, mindem, maxdem));
		return lines;
	}

	/** The state of the soils in the watershed or in an upstream run. */
	public List<String> getSoilStateCsvText() {
		List<String> lines = new ArrayList<String>();
		lines.add(SoilParameters.getStateCsvTextHeader());
		for (int iSoil : getInUseSoilIds()) {
			lines.add(availableSoils.get(iSoil).getStateAsCsvText(this));
		}
		return lines;
	}

	/** The state of the covers in the watershed or in an upstream run. */
	public List<String> getCoverStateCsvText() {
		List<String> lines = new ArrayList<String>();
		lines.add(CoverSpecies.getStateCsvTextHeader());
		for (CoverSpecies cover : availableCoverSpecies.values()) {
			if (isCoverReferenced(cover)) {
				lines.add(cover.getStateAsCsvText(this));
			}
		}
		return lines;
	}

	/**
	 * @return a summary of the run's grid, watershed, years, parameters and models.
	 */
	public String reportConfiguration() {
		String nl = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("= Global State Summary:").append(nl);
		sb.append(String.format("Run: \"%1$s\" results in \"%2$s\"", run_index,
			(outputLocationDir == null) ? "" : outputLocationDir.getPath())).append(nl);
		sb.append(String.format("DEM: \"%1$s\" %2$s columns x %3$s rows, cell size %4$s, xll=%5$s yll=%6$s",
			input_dem, ncol, nrow, cell, xllOrigin, yllOrigin)).append(nl);
		sb.append(String.format("Outlet: x=%1$s y=%2$s (cell %3$s), %4$s delineated cells, channel threshold %5$s",
			outx, outy, getOutletI(), getSidCount(), cht)).append(nl);
		sb.append(String.format("Reach mapping: %1$s with %2$s reaches; %3$s upstream runs", reachMode,
			reachOutlets.size(), dependencyData.NumberOfDependentOutlets())).append(nl);
		sb.append(String.format("Years: forcing [%1$s, %2$s], simulation [%3$s, %4$s], %5$s loop(s)",
			forcing_start, forcing_end, syear, eyear, numberOfLoops)).append(nl);
		sb.append("Soils:");
		for (int iSoil : getInUseSoilIds()) {
			sb.append(String.format(" %1$s(id=%2$s, cells=%3$s)", availableSoils.get(iSoil).getUniqueName(), iSoil,
				soilCellCounts.getOrDefault(iSoil, 0)));
		}
		sb.append(nl).append("Covers:");
		for (CoverSpecies cover : availableCoverSpecies.values()) {
			if (isCoverReferenced(cover)) {
				sb.append(String.format(" %1$s(id=%2$s, cells=%3$s)", cover.getUniqueName(), cover.getUniqueId(),
					coverCellCounts.getOrDefault(cover.getUniqueId(), 0)));
			}
		}
		sb.append(nl);
		sb.append(String.format("Weather model: %1$s; tidewater model: %2$s",
			(weatherModel == null) ? "none" : weatherModel.getUniqueName(),
			(tidewaterModel == null) ? "none" : tidewaterModel.getUniqueName())).append(nl);
		sb.append(String.format("Nitrification=%1$s (%2$s), denitrification=%3$s (after water transport=%4$s), ET uptake=%5$s",
			useNitrification, nitrificationFunctionType, useDenitrification, denitrificationAfterWaterTransport, useEtUptake));
		return sb.toString();
	}

	//--------------------------------------------------------------------------------------------
	// Reach mapping, flow accumulation and computational order
	//--------------------------------------------------------------------------------------------

	/**
	 * Maps the watershed above the outlet at column xOutlet, row yOutlet into reaches, one above
	 * each channel confluence.
	 */
	public static void reachMap(GlobalState gS, int xOutlet, int yOutlet) {
		reachMap(gS, ReachMapEngine.findReachOutlets(gS, gS.getCellIndex(xOutlet, yOutlet)));
	}

	/**
	 * Maps the watershed into the reaches above the given outlet cells: each cell belongs to the
	 * reach of the first of those outlets it drains to.
	 */
	public static void reachMap(GlobalState gS, List<Integer> reachOutletCells) {
		ReachMapEngine.ReachMapResults rmr = ReachMapEngine.doReachMapping(gS, reachOutletCells);
		gS.iCellToReachMap.clear();
		gS.iCellToReachMap.putAll(rmr.iCellToReachMap);
		gS.reachOutlets.clear();
		gS.reachOutlets.putAll(rmr.reachOutlets);
		gS.reachTree.clear();
		gS.reachTree.putAll(rmr.reachTree);
	}

	/**
	 * @return every reach's contributing reaches: those draining into it, directly or through
	 * others.
	 */
	public static Map<Integer, Set<Integer>> getAllReachContributors(GlobalState gS) {
		Map<Integer, Set<Integer>> contributors = new HashMap<Integer, Set<Integer>>();
		for (int iReach : gS.reachOutlets.keySet()) {
			contributors.put(iReach, getAllReachContributorIds(iReach, gS));
		}
		return contributors;
	}

	/**
	 * @return the reaches draining into the reach, directly or through others.
	 */
	public static Set<Integer> getAllReachContributorIds(int iReach, GlobalState gS) {
		Set<Integer> contributorIds = new TreeSet<Integer>();
		List<Integer> pending = new ArrayList<Integer>();
		pending.add(iReach);
		while (!pending.isEmpty()) {
			Set<Integer> upstream = gS.reachTree.get(pending.remove(pending.size() - 1));
			if (upstream != null) {
				for (int iUpstream : upstream) {
					if (contributorIds.add(iUpstream)) {
						pending.add(iUpstream);
					}
				}
			}
		}
		return contributorIds;
	}

	/** @return each reach's number of cells. */
	public static Map<Integer, Integer> getReachCellCounts(GlobalState gS) {
		Map<Integer, Integer> cellCounts = new HashMap<Integer, Integer>();
		for (int iReach : gS.iCellToReachMap.values()) {
			cellCounts.merge(iReach, 1, Integer::sum);
		}
		return cellCounts;
	}

	/**
	 * Maps the delineated watershed into reaches by the state's reach mode (the single reach above
	 * the outlet; or the initialReachOutlets, or the confluences when those are not given), and
	 * sets the flow accumulation of every cell, reach by reach and with the upstream runs' outlets.
	 */
	public static void setFaccGrid(GlobalState gS, Map<Integer, Integer> iCellToReachMap, int iOutlet) {
		if (gS.reachMode == ReachMappingMode.MULTI_MODE) {
			List<Integer> outletCells = new ArrayList<Integer>();
			for (String token : gS.initialReachOutlets.split(",")) {
				if (!token.trim().isEmpty()) {
					outletCells.add(Integer.parseInt(token.trim()));
				}
			}
			if (outletCells.isEmpty()) {
				outletCells = ReachMapEngine.findReachOutlets(gS, iOutlet);
			} else if (!outletCells.contains(iOutlet)) {
				outletCells.add(0, iOutlet);
			}
			reachMap(gS, outletCells);
		} else {
			reachMap(gS, Arrays.asList(iOutlet));
		}
		List<Integer> dlnCells = new ArrayList<Integer>();
		for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
			if (gS.fid[iCell] == 1) {
				dlnCells.add(iCell);
			}
		}
		double[] faccGrid = FlowAccumulatorEngine.createFaccGrid(gS, DelineatorEngine.createSid(gS, dlnCells), iCellToReachMap, gS.dependencyData);
		for (int iCell = 0; iCell < faccGrid.length; iCell++) {
			gS.facc[iCell] = (float) faccGrid[iCell];
		}
	}

	/**
	 * Checks the computational order: it holds each watershed cell once, and is the order the
	 * delineator gives those cells.
	 *
	 * @throws RuntimeException naming the first position out of order.
	 */
	public static void verifySidSequence(GlobalState gS) {
		List<Integer> expectSid = DelineatorEngine.createSid(gS, new ArrayList<Integer>(new TreeSet<Integer>(gS.sid)));
		if (expectSid.size() != gS.sid.size()) {
			throw new RuntimeException(String.format("FAIL! The computational order holds %1$s cells, %2$s of them distinct.",
				gS.sid.size(), expectSid.size()));
		}
		for (int iSid = 0; iSid < expectSid.size(); iSid++) {
			if (!expectSid.get(iSid).equals(gS.sid.get(iSid))) {
				throw new RuntimeException(String.format("FAIL! The computational order is invalid at position %1$s: cell %2$s where %3$s belongs.",
					iSid, gS.sid.get(iSid), expectSid.get(iSid)));
			}
		}
	}
}
