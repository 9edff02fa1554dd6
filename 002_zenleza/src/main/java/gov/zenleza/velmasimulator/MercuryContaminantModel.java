/*
 * Tracks inorganic mercury (HgII) and methylmercury (MeHg) as per-cell, per-layer spatial pools
 * for one contaminant slot of the VELMA simulator, and updates them through the engine's step
 * callbacks. initialize loads the calibration fields and setters from a properties band.
 * initializeForRun then derives the solubilities, builds the daily series and spatial pools, seeds
 * the layered pools and can load a methylation rate map and table. Each day, clearPerDayCounters
 * zeroes that day's accumulators, and doCellStart fills the shared Kd and Soil arrays and
 * temperature factors, so it has to run for a cell before doCellLayer and doTransportCell read
 * them. doCellLayer applies deposition, litterfall, methylation, demethylation and reduction, and
 * doTransportCell moves the mobile fraction through CellTransport. Per-day arrays are summed per
 * cell, divided by cell counts at step end, and written by writePerDayResults as rows of
 * Mercury_DailyResults.csv.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntArrayLineLoader;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class is a reference implementation of a VELMA Simulator Contaminant Transport sub-model to
 * represent Mercury-specific state and processes. 
 */
public class MercuryContaminantModel implements IContaminantModel {

    /**
     * Compile-time switch for the finest-level CSV trace that doTransportCell logs for the outlet
     * cell's top layer during the start year; because the value is true, the trace condition only
     * depends on cell, layer and year.
     */
    public static final boolean isTracing = true;
    
	/**
	 * Daily time-series outputs of this model; initializeForRun builds one TemporalData per
	 * constant, sized to the run's layer count when isLayered is true and to one value otherwise,
	 * and looks each one up again by getKeyText.
	 */
	public enum Daily {
		CONTAMINANT_SURFACE_MERCURY("Contaminant_Surface_Mecury", "g/m2",
						false, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_LAYERS_MERCURY("Contaminant_Mercury", "g/m2",
				true, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_SURFACE_MERCURY_LOSS("Contaminant_Surface_Mercury_Loss", "g/m2/day",
				false, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_MERCURY_LOSS("Contaminant_Mercury_Loss", "g/m2/day",
				false, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_SURFACE_METHYLMERCURY("Contaminant_Surface_Methylmercury", "g/m2",
				false, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_LAYERS_METHYLMERCURY("Contaminant_Methylmercury", "g/m2",
				true, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_SURFACE_METHYLMERCURY_LOSS("Contaminant_Surface_Methylmercury_Loss", "g/m2/day",
				false, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CONTAMINANT_METHYLMERCURY_LOSS("Contaminant_Methylmercury_Loss", "g/m2/day",
				false, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE);

		/**
		 * Column title handed to TemporalData; note this differs from getKeyText, which is the
		 * enum constant's name and serves as the lookup key in dailyDataManager.
		 */
		private final String nameText;
		private final String unitsText;
		private final boolean isLayered;
		private final TemporalData.ValueContext valContext;
		private final TemporalData.AvailabilityContext avaContext;

		/**
		 * Each constant passes CORE as its availability, so initializeForRun creates every daily
		 * series whether or not calibration data collection is on.
		 */
		Daily(String nameText, String unitsText, boolean isLayered, TemporalData.ValueContext context,
		TemporalData.AvailabilityContext availability) {
			this.nameText = nameText;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.valContext = context;
			this.avaContext = availability;
		}

		/**
		 * Returns the constant's Java name (for example "CONTAMINANT_LAYERS_MERCURY");
		 * initializeForRun stores and fetches the daily series under this text, so renaming a
		 * constant changes the key.
		 */
		public String getKeyText() {
			return toString();
		}

		public String nameText() {
			return nameText;
		}

		public String getUnitsText() {
			return unitsText;
		}

		public boolean isLayered() {
			return isLayered;
		}

		/**
		 * Fixed at four layers for layered entries; initializeForRun sizes the actual series from
		 * GlobalState.getLayerCount instead, so this value is not what sets their size.
		 */
		public int getLayerCount() {
			return isLayered ? 4 : 1;
		}

		public TemporalData.ValueContext getValueContext() {
			return valContext;
		}

		public TemporalData.AvailabilityContext getAvailabilityContext() {
			return avaContext;
		}
	}
    
	/**
	 * Spatial pools this model owns; initializeForRun creates one pool per constant in
	 * SpatialPoolManager, keyed by getKeyText. Every constant passes true for isLayered, so the
	 * surface pools also get layered storage, while this class reads only layer 0 of them.
	 */
	public enum SpatialPool implements IColumnTextProvider {
		CONTAMINANT_SURFACE_MERCURY("Contaminant_Surface_Mecury", "g/m2", true, SpatialData.AvailabilityContext.CORE),
		CONTAMINANT_LAYERS_MERCURY("Contaminant_Mercury", "g/m2", true, SpatialData.AvailabilityContext.CORE),
		CONTAMINANT_SURFACE_METHYLMERCURY("Contaminant_Surface_Methylmercury", "g/m2", true, SpatialData.AvailabilityContext.CORE),
		CONTAMINANT_LAYERS_METHYLMERCURY("Contaminant_Methylmercury", "g/m2", true, SpatialData.AvailabilityContext.CORE);

		private final String nameText;
		private final String unitsText;
		private final boolean isLayered;
		private final SpatialData.AvailabilityContext avaContext;

		SpatialPool(String columnTitle, String unitsText, boolean isLayered, SpatialData.AvailabilityContext availability) {
			this.nameText = columnTitle;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.avaContext = availability;
		}

		public String getKeyText() {
			return toString();
		}

		public String getNameText() {
			return nameText;
		}

		public String getUnitsText() {
			return unitsText;
		}

		public boolean isLayered() {
			return isLayered;
		}

		/**
		 * Delegates to SpatialData.getColumnText with the pool title, units, requested layer and
		 * this constant's layer count, so output column names follow the same scheme as other
		 * spatial pools.
		 */
		@Override
		public String getColumnText(int iLayer) {
			return SpatialData.getColumnText(nameText, unitsText, iLayer, this.getLayerCount());
		}

		@Override
		public int getLayerCount() {
			return isLayered ? 4 : 1;
		}

		public SpatialData.AvailabilityContext getAvailabilityContext() {
			return avaContext;
		}
	}
    
/*
 *  ================================================================================================
 *  DEMETHYLATION, METHYLATION RATE CONSTANTS CACHE (DmRateConstants) AND EXTERNAL CONFIGURATION
 *  FILE.
 *  ================================================================================================
 */
	// Demethylation and methylation rate constants per layer for one mapId, as read from one row
	// of the rate constants table file.
	public static final class DmRateConstants {
		/**
		 * Lookup key matched against the integer values in the rate map grid; loadDmRates stores
		 * each row under this id, and initializeForRun checks that every grid value has a row.
		 */
		private final int mapId;
		private final String keyName;
		private float[] dRateConsts;
		private float[] mRateConsts;

		/**
		 * Copies both collections into float arrays in iteration order, so index i of each array
		 * is the constant for layer i; the ordered lists built by parseFromCsvData keep the file's
		 * column order.
		 */
		public DmRateConstants(int mapId, String keyName, Collection<Float> dConsts, Collection<Float> mConsts) {
			this.mapId = mapId;
			this.keyName = keyName;
			this.dRateConsts = makeArray(dConsts);
			this.mRateConsts = makeArray(mConsts);
		}

		/**
		 * Sizes the array from the collection and fills it in iteration order; an empty collection
		 * gives a zero-length array, and a null element in the collection would throw on unboxing.
		 */
		private static float[] makeArray(Collection<Float> values) {
			float[] arr = null;
			arr = new float[values.size()];
			int i = 0;
			for(Float f : values)
				arr[i++] = f.floatValue();
			return arr;
		}

		/**
		 * Parses one table row laid out as mapId, keyName, then nLayers demethylation constants,
		 * then nLayers methylation constants. With nLayers = 4, fields 2 to 5 become the
		 * demethylation constants and fields 6 to 9 the methylation constants. Extra trailing
		 * fields are ignored, a short row throws ArrayIndexOutOfBoundsException from
		 * Arrays.stream, and non-numeric text throws NumberFormatException.
		 */
		public static DmRateConstants parseFromCsvData(String csvRecord, final int nLayers) {
			// Splitting on commas with any surrounding whitespace means "3 , Bog,0.01" yields "3",
			// "Bog" and "0.01" without spaces; the outer trim removes leading and trailing
			// whitespace and line-end characters before the split.
			String[] csvFields = csvRecord.trim().split("\\s*,\\s*");
			int mapId = Integer.parseInt(csvFields[0].trim());
			String keyName = csvFields[1].trim();
			int start = 2;
			// count is an exclusive end index: the demethylation block covers fields [2,
			// 2+nLayers), and the methylation block starts where this one ends.
			int count = (start+nLayers);
			ArrayList<Float> dConsts = Arrays.stream(csvFields, start, count).map((s) -> Float.parseFloat(s.trim())).collect(Collectors.toCollection(ArrayList::new));
			start = count;
			count += nLayers;
			ArrayList<Float> mConsts = Arrays.stream(csvFields, start, count).map((s) -> Float.parseFloat(s.trim())).collect(Collectors.toCollection(ArrayList::new));
			return new DmRateConstants(mapId, keyName, dConsts, mConsts);
		}

		public Integer getMapId() {
			return mapId;
		}
		public String getKeyName() {
			return keyName;
		}
		/**
		 * Index iLayer must be below the number of constants parsed (the run's layer count); a
		 * larger index throws ArrayIndexOutOfBoundsException.
		 */
		public float getDemethylRateConstant(int iLayer) {
			return dRateConsts[iLayer];
		}
		public float getMethylRateConstant(int iLayer) {
			return mRateConsts[iLayer];
		}
		public String getDemethylRateConstantsAsText() {
			return getRateConstantsAsText(dRateConsts);
		}
		public String getMethylRateConstantsAsText() {
			return getRateConstantsAsText(mRateConsts);
		}
		/**
		 * Joins the values with ", " using String.valueOf for each float, so 0.015f prints as
		 * "0.015" and an empty array gives an empty string.
		 */
		private static String getRateConstantsAsText(float[] consts) {
			String[] sconsts = new String[consts.length];
			for(int i = 0; i < consts.length; i++)
				sconsts[i] = String.valueOf(consts[i]);
			return String.join(", ", sconsts);
		}
		/**
		 * Rebuilds a row in the same column order parseFromCsvData reads: mapId, keyName, the
		 * demethylation constants, then the methylation constants, separated by ", ". Parsing this
		 * text with the same layer count yields the same values.
		 */
		public String getAsCsvText() {
			StringBuilder sb = new StringBuilder();
			sb.append(getMapId());
			sb.append(new StringBuilder(", ").append(getKeyName()).toString());
			sb.append(new StringBuilder(", ").append(getDemethylRateConstantsAsText()).toString());
			sb.append(new StringBuilder(", ").append(getMethylRateConstantsAsText()).toString());
			return sb.toString();
		}
	}


    
    
    
/*
 *  ================================================================================================
 *  CONTAMINANT CALIBRATION PARAMETERS
 *  ================================================================================================
 */
    /** Java class name of this contaminant model. */
    @Description(
        {
            "This contaminant model's actual Java class name.",
            "JVelma sets this value automatically: if this contaminant group is added via",
            "the GUI, there should be no need to modify the existing value for this parameter."
        }
    )
    @Calibration(sequence=0)
    private String modelClass = ""; 
    
    /** Unique name of this contaminant. */
    @Description(
        {
            "Unique Name for this Contaminant: the value is preset to \"Mercury\", and",
            "there should be no need to modify the existing value for this parameter.",
            "WARNING: Unique Name's text must contain only alphabet characters, digits, and the underscore and hyphen characters.",
            "WARNING: uniqueName's value must be unique among all contaminants specified for a given simulation configuration.",
            "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."
        }
    )
    @InitializationDefault(
        {
        	"Mercury"
        }
    )
    @Calibration(sequence=1)
    private String uniqueName = "Mercury";

    /** Unique identification index for this contaminant. */
    @Description(
        {
            "Unique identification index number for this Contaminant.",
            "WARNING: uniqueId's value must be unique among all contaminants specified for a given simulation configuration.",
            "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator."
        }
    )
    @Calibration(sequence=2)
    private int uniqueId;

    /** Unique processing-sequence index for this contaminant. */
    @Description(
        {
            "Unique processing-sequence index number for this Contaminant.",
            "The uniqueSequencedId indicates the order that this contaminant is processed each simulation step",
            "relative to any and all other Contaminants specified for a given simulation configuration.",
            "WARNING: uniqueSequenceId's value must be unique among all contaminants specified for a given simulation configuration.",
            "WARNING: Do NOT assign uniqueSequenceId a value less than zero; that signals \"not initialized\" to the VELMA Simulator."
        }
    )
    @Calibration(sequence=3)
    private int uniqueSequenceId;

	/** The coefficient of solubility of HgII in liquid water expressed in mol per liter (mol/L). */
	private double molHgSolubilityCoefficient;
	/**
	 * Calibration setter: Utils.initializeObjectProperties hands it the property text or the
	 * default below. The mol/L value is converted to g/L only in initializeForRun, so that
	 * conversion has to happen after this setter runs.
	 */
	@Description({
			"The water solubility coefficient of Mercury, in mol per liter (mol/L).",
			"The default value, 6.40e-2, is the predicted average value from EPA CompTox."
	})
	@InitializationDefault("6.40e-2")
	@Calibration
	private void setMolarHgSolubilityCoefficient(String propertyText)
	{
		// Double.parseDouble throws NumberFormatException on malformed text, which initialize
		// catches and reports as a failed initialization.
		molHgSolubilityCoefficient = Double.parseDouble(propertyText);
	}

	/** This simulation's gram-based (g/L) solubility coefficient of HgII. */
	private double gramHgSolubilityCoefficient;
	/** The mass of HgII expressed in grams per mol (g/mol). */
	private double molarMassHg;
	/**
	 * Molar mass paired with molHgSolubilityCoefficient; initializeForRun multiplies the two to
	 * get gramHgSolubilityCoefficient.
	 */
	@Description({
			"The mass of Mercury, in grams per mol (g/mol).",
			"The default value, 200.59, is the average mass value from EPA CompTox."
	})
	@InitializationDefault("200.59")
	@Calibration
	private void setMolarMassHg(String propertyText)
	{
		molarMassHg = Double.parseDouble(propertyText);
	}

	/** The coefficient of solubility of MeHg in liquid water expressed in mol per liter (mol/L). */
	private double molMeHgSolubilityCoefficient;
	/**
	 * Methylmercury counterpart of the HgII solubility setter; it feeds
	 * gramMeHgSolubilityCoefficient through the same multiplication in initializeForRun.
	 */
	@Description({
			"The water solubility coefficient of Methylmercury, in mol per liter (mol/L).",
			"The default value, 0.145, is the predicted average value from EPA CompTox."
	})
	@InitializationDefault("0.145")
	@Calibration
	private void setMolarMeHgSolubilityCoefficient(String propertyText)
	{
		molMeHgSolubilityCoefficient = Double.parseDouble(propertyText);
	}

	/** This simulation's gram-based (g/L) solubility coefficient of MeHg. */
	private double gramMeHgSolubilityCoefficient;
	/** The mass of MeHg expressed in grams per mol (g/mol). */
	private double molarMassMeHg;
	/**
	 * Molar mass paired with molMeHgSolubilityCoefficient in initializeForRun; for example 215.63
	 * g/mol times 0.145 mol/L gives about 31.27 g/L.
	 */
	@Description({
			"The mass of Methylmercury, in grams per mol (g/mol).",
			"The default value, 215.63, is the average mass value from EPA CompTox."
	})
	@InitializationDefault("215.63")
	@Calibration
	private void setMolarMassMeHg(String propertyText)
	{
		molarMassMeHg = Double.parseDouble(propertyText);
	}
	/** Kd_Hg_DOC_exponent is a user defined variable. */
	@InitializationDefault("6.2")
	@Calibration
	float Kd_Hg_DOC_exponent=(float)6.2;
	/** Kd_Hg_SOC_exponent is a user defined variable. */
	@InitializationDefault("4.9")
	@Calibration
	float Kd_Hg_SOC_exponent=(float)4.9;
	/** Kd_Hg_Soil_exponent is a user defined variable. */
	@InitializationDefault("4.0")
	@Calibration
	float Kd_Hg_Soil_exponent=(float)4.0;
	/** Kd_MeHg_Soil_exponent is a user defined variable. */
	@InitializationDefault("2.5")
	@Calibration
	float Kd_MeHg_Soil_exponent=(float)2.5;
	/** Kd_MeHg_DOC_exponent is a user defined variable. */
	@InitializationDefault("7.0")
	@Calibration
	float Kd_MeHg_DOC_exponent=(float)7.0;
	/** Kd_MeHg_SOC_exponent is a user defined variable. */
	@InitializationDefault("3.9")
	@Calibration
	float Kd_MeHg_SOC_exponent=(float)3.9;
	/** Bulk_Density is a user defined variable. */
	@InitializationDefault("2650.0")
	@Calibration
	float Bulk_Density=(float)2650;
	/** initial_Hg is a user defined variable. */
	@Description("The amount of mercury (in micrograms/kg-of-soil) added to each cell at simulation start")
	@InitializationDefault("100.0")
	@Calibration
	float initial_Hg=(float)100;
	/** initial_MeHg is a user defined variable. */
	@Description("The amount of methylmercury (in micrograms/kg-of-soil) added to each cell at simulation start")
	@InitializationDefault("1.0")
	@Calibration
	float initial_MeHg=(float)1;
	/** Fraction of Hg inputs to each layer. */
	float[] fHgAtLayer = {(float)0.4, (float)0.34, (float)0.27, (float)0.16};
	/** Fraction of MeHg inputs to each layer. */
	float[] fMeHgAtLayer = {(float)0.8, (float)0.7, (float)0.5, (float)0.3};
	/**
	 * Scaled in doCellLayer by the cell's daily rain and divided by meanRain*365, so the annual
	 * rate is spread over days in proportion to rainfall; it applies only to layer 0 of non-stream
	 * cells.
	 */
	@Description("Units = grams per square meter per year (g/m^2/year)")
	@InitializationDefault("0.00000985")
	@Calibration
	float throughfall_Hg=(float)0.00000985;
	/**
	 * Same scaling as throughfall_Hg, but multiplied by the cell's daily snowmelt instead of rain.
	 */
	@Description("Units = grams per square meter per year (g/m^2/year)")
	@InitializationDefault("0.00000985")
	@Calibration
	float snowmelt_Hg=(float)0.00000985;
	/**
	 * Calibration value that doCellLayer does not reference; deposition there uses only the
	 * throughfall and snowmelt terms.
	 */
	@Description("Units = grams per square meter per year (g/m^2/year)")
	@InitializationDefault("0.0")
	@Calibration
	float dry_Hg=(float)0.0000;
	/**
	 * MeHg counterpart of throughfall_Hg; doCellLayer scales it by daily rain over meanRain*365
	 * into MeHg_deposition for layer 0.
	 */
	@Description("Units = grams per square meter per year (g/m^2/year)")
	@InitializationDefault("0.0000001500")
	@Calibration
	float throughfall_MeHg=(float)0.00000015;
	/**
	 * MeHg counterpart of snowmelt_Hg, scaled by daily snowmelt in the same deposition formula.
	 */
	@Description("Units = grams per square meter per year (g/m^2/year)")
	@InitializationDefault("0.0000001500")
	@Calibration
	float snowmelt_MeHg=(float)0.00000015;
	/**
	 * Calibration value that doCellLayer does not reference; MeHg deposition there comes only from
	 * throughfall and snowmelt.
	 */
	@Description("Units = grams per square meter per year (g/m^2/year)")
	@InitializationDefault("0.0")
	@Calibration
	float dry_MeHg=(float)0.0000;
	/** Hg:carbon ratio (for litterfall) */
	@Description("Hg to Carbon ratio (g:g).")
	@InitializationDefault("0.000000039")
	@Calibration
	float THgTC=(float)0.000000039;
	/** Hg flushing parameter */
	@Description("Hg Loss fraction.")
	@InitializationDefault("0.1")
	@Calibration
	float qf_Hg=(float)0.1;
	/** MeHg flushing parameter */
	@Description("MeHg Loss fraction.")
	@InitializationDefault("0.3")
	@Calibration
	float qf_MeHg=(float)0.3;
	/**
	 * Specifies the comma-separated values (.csv) file for reading delimited Demethylation and Methylation Rates Data Table. 
	 * This file's data is cached internally to provide lookup by the number read from the demethylation, methylation rates grid file, specified in {@link #setRateConstantsMapFileName(String)}.
	 */
	@Description({
		"Specifies the comma-separated values (.csv) file containing",
		"Demethylation and Methylation Rate Constants.",
        "Expected format is the following columns per row:",
        "mapId, keyName, dmL1, dmL2, dmL3, dmL4, mmL1, mmL2, mmL3, mmL4",
        "and one row per mapId, keyName collection of rate constants.",
        "NO column values may be left blank, and mapId and keyName values",
        "must be unique across the entire file's contents."
	})
	@InitializationDefault("")
	@Calibration
	public void setRateConstantsTableFileName(String propertyText) {
		// Null or empty text clears the table file, and initializeForRun then falls back to the
		// scalar rate constants; the path is resolved later through gS.getInputFullName.
		this.dmRatesCsvFile = Utils.isNullOrEmpty(propertyText) ? null : new File(propertyText);
	}
	/**
	 * Table half of the optional rate lookup; the table is loaded only when both this file and
	 * dmRatesAscFile are set.
	 */
	File dmRatesCsvFile = null;

	/** Specifies an optional mapping of id values to dRateConst, mRateConst values consistent with those in the demethylation and methylation rates csv file
	 * specified in {@link #setRateConstantsTableFileName(String)}. These map ID values only refer to the demethylationRateConstant and methylationRateConstant
	 * rates contained in the specified demethylation and methylation rates csv file.
	 * If either file is not specified, then the Demethylation, Methylation Rate Constants described in the parameter file are used.
	 */
	@Description({
		"Specifies the Grid ASCII (.asc) map file containing mapId values",
		"Corresponding to the mapId values in the setRateConstantsTableFileName file.",
    	"Must have ncols and nrows dimensions matching those of the input_dem grid.",
    	"Must contain only values that are in the setRateConstantsTableFileName file."
	})
	@InitializationDefault("")
	@Calibration
	public void setRateConstantsMapFileName(String propertyText) {
		// Null or empty text clears the map file; either file being null makes initializeForRun
		// set dmRates to null and use the per-zone scalar constants.
		this.dmRatesAscFile = Utils.isNullOrEmpty(propertyText) ? null : new File(propertyText);
	}
	/**
	 * Grid half of the optional rate lookup; its values are read into dmId, one per cell index.
	 */
	File dmRatesAscFile = null;
	/** This simulation's dRateConstant, mRateConstant ID map. */
	private int[] dmId;
	/** This simulation's mapId-keyed Demethylation and Methylation Rates collection. */
	private Map<Integer,DmRateConstants> dmRates = null;

	//==========================================================================

	/** Demethyl_rate_constant is a user defined variable, used when no demethylation and methylation map is loaded */
	@InitializationDefault("0.015")
	@Calibration
	float Demethyl_rate_constant= (float)0.015;
	/** Methyl_rate_constant is a user defined variable, used when no demethylation and methylation map is loaded */
	@InitializationDefault("0.007")
	@Calibration
	float Methyl_rate_constant= (float)0.007;
	/** Demethyl_rate_constant_lay2 is a user defined variable, used when no demethylation and methylation map is loaded */
	@InitializationDefault("0.015")
	@Calibration
	float Demethyl_rate_constant_lay2= (float)0.015;
	/** Demethyl_rate_constant_lay2_WET is a user defined variable, used when no demethylation and methylation map is loaded */
	@InitializationDefault("0.015")
	@Calibration
	float Demethyl_rate_constant_lay2_WET= (float)0.015;
	/** Demethyl_rate_constant_lay2_Uplands is a user defined variable, used when no demethylation and methylation map is loaded */
	@InitializationDefault("0.015")
	@Calibration
	float Demethyl_rate_constant_lay2_Uplands= (float)0.015;
	/** Methyl_rate_constant_WET is a user defined variable, used when no demethylation and methylation map is loaded */
	@InitializationDefault("0.01")
	@Calibration
	float Methyl_rate_constant_WET= (float)0.01;
	/** Reduction_rate_constant is a user defined variable. */
	@InitializationDefault("0.0001")
	@Calibration
	float Reduction_rate_constant=(float)0.0001;

	/**
	 * Set from gS.getComputedMeanRain in initializeForRun and used as the divisor meanRain*365 in
	 * the daily deposition formula; reportConfiguration prints it as average daily rain.
	 */
	private float meanRain = 0.0f;
	/**
	 * Temperature multiplier for methylation and reduction, recomputed in doCellStart as
	 * 1.08^(airTemp-20); at 20 degrees it is 1, and at 30 degrees about 2.16.
	 */
	private float theta_temp_fxn;

	/**
	 * Temperature multiplier for demethylation, 1.04^(airTemp-20) from doCellStart; at 30 degrees
	 * it is about 1.48, so it rises more slowly with temperature than theta_temp_fxn.
	 */
	private float demethyl_theta_temp_fxn;

	/**
	 * Per-layer partition coefficients for the current cell, overwritten by doCellStart and read
	 * by doTransportCell to split each layer into mobile and bound parts; values carry over from
	 * whichever cell doCellStart last processed.
	 */
	float[] Kd_Hg_DOC;

	float[] Kd_Hg_SOC;
	float[] Kd_Hg_Soil;
	float[] Kd_MeHg_Soil;
	float[] Kd_MeHg_DOC;
	float[] Kd_MeHg_SOC;
	/**
	 * Per-layer soil mass term, (1 - porosity) * Bulk_Density * thickness, set in doCellStart and
	 * multiplied by the soil Kd in doTransportCell.
	 */
	float[] Soil;
	
	
	/**
	 * Cell counts for the four flow-accumulation bands, reset in doStepStart, counted in doCellEnd
	 * and used as divisors in doStepEnd; as floats, a zero count divided into a zero sum gives NaN
	 * rather than an exception.
	 */
	private float pixels_UP, pixels_MID, pixels_LOW, pixels_WET;
	//Daily state values
	float[] fsc_day;
	
	/**
	 * Day-by-layer accumulators indexed by zero-based day of year: clearPerDayCounters zeroes a
	 * day, doCellLayer adds each cell's value, and doStepEnd divides by the sid count to make a
	 * per-cell mean, so the order of these three calls matters.
	 */
	float[][] LayMeanHg;
	float[][] LayMeanMeHg;
	float[][] LayMeanDOC;
	float[][] LayMeanSOC;
	float[][] LayMeanNitrogen;
	float[][] LayMeanNitrate;
	float[][] LayMeanDON;
	float[][] LayMeanHgVert;
	float[][] LayMeanMeHgVert;
	float[][] LayMeanHgLat;
	float[][] LayMeanMeHgLat;
	float [][]LayMeanHgDep;
	float [][]LayMeanHgRed;
	float [][]LayMeanHgMethyl;
	float [][]LayMeanHgDemethyl;
	float [][]LayMeanMeHgDep;
	float [][]LayMeanHgLit;
	/**
	 * Per-band sums of total mercury (HgII plus MeHg) and of MeHg per day and layer, filled in
	 * doCellEnd and divided by the band's cell count in doStepEnd; writePerDayResults converts
	 * them from g/m2 to ug/kg.
	 */
	float [][]THg_soil_UP,MeHg_soil_UP;
	float [][]THg_soil_MID,MeHg_soil_MID;
	float [][]THg_soil_LOW,MeHg_soil_LOW;
	float [][]THg_soil_WET,MeHg_soil_WET;
	
	
	/**
	 * Per-day values zeroed in clearPerDayCounters and written (times 1E09) in writePerDayResults
	 * as the HgII_total_flux_from_dep_ng_m2 column.
	 */
	float[] VSA_Hg_Concentration;
	float[] VSA_MeHg_Concentration;
	
	
	/**
	 * Created in initializeForRun; until then it is null, and the spatial-pool accessors return
	 * null, zero or empty lists instead of calling it.
	 */
	private SpatialPoolManager poolManager;
	private SpatialData surfaceHg; 
	private SpatialData layeredHg;
	private SpatialData surfaceMeHg;
	private SpatialData layeredMeHg;
	/**
	 * Holds every daily series by key; clearPerDayCounters resets one day across all of them with
	 * setElementValue.
	 */
	private TemporalDataManager dailyDataManager;
	/**
	 * The same TemporalData objects as in dailyDataManager, in the order initializeForRun created
	 * them, returned as result columns.
	 */
	private List<TemporalData> temporalDataResults;
	private TemporalData dailySurfaceHg;
	private TemporalData dailyLayeredHg;
	/**
	 * Per-day surface loss series handed to SurfaceChemistry.updateSurfacePool for each cell and
	 * divided by the sid count in doSurfaceStepEnd.
	 */
	private TemporalData dailySurfaceLossHg;
	private TemporalData dailyLossHg;
	private TemporalData dailySurfaceMeHg;
	private TemporalData dailyLayeredMeHg;
	private TemporalData dailySurfaceLossMeHg;
	private TemporalData dailyLossMeHg;
	
	/**
	 * Column descriptors for the four lateral-out buffers, filled in initializeForRun and returned
	 * by getCellWriterColumnDescriptors.
	 */
	private List<CellDataWriter.ColumnDescriptorData> cellWriterBufferNames;

	/** Key to be used to store/retrieve lateral flow data from the LocalStepState. */
	private String surfaceHgLateralOutKeyText;
	/** Key to be used to store/retrieve lateral flow data from the LocalStepState. */
	private String layeredHgLateralOutKeyText;
	/** Key to be used to store/retrieve lateral flow data from the LocalStepState. */
	private String surfaceMeHgLateralOutKeyText;
	/** Key to be used to store/retrieve lateral flow data from the LocalStepState. */
	private String layeredMeHgLateralOutKeyText;

	/**
	 * Only the containers are created here; pools, series and arrays stay null until
	 * initializeForRun.
	 */
	public MercuryContaminantModel() {
		super();
		dailyDataManager = new TemporalDataManager();
		temporalDataResults = new ArrayList<TemporalData>();	
		cellWriterBufferNames = new ArrayList<CellDataWriter.ColumnDescriptorData>();
	}


	/**
	 * The pool-key getters return null before initializeForRun has created the pools and series.
	 */
	@Override
	public String getSurfacePoolKeyText() {
		return this.surfaceHg == null ? null : this.surfaceHg.getKeyText(); 
	}
	@Override
	public String getLayeredPoolKeyText() {
		return this.layeredHg == null ? null : this.layeredHg.getKeyText(); 
	}
	@Override
	public String getSurfaceDailyKeyText() {
		return this.dailySurfaceHg == null ? null : this.dailySurfaceHg.getKeyText();
	}
	@Override
	public String getLayeredDailyKeyText() {
		return this.dailyLayeredHg == null ? null : this.dailyLayeredHg.getKeyText();
	}
	
    /**
     * Builds the contaminant group's property key from the sub key and delegates to
     * initialize(Properties).
     */
    @Override
	public boolean initialize(String subKeyText, ISimulatorConfiguration simConfig ) {
    	String groupKeyText = ISimulatorConfiguration.GroupKey.CONTAMINANT.getKeyText();
    	String propsKeyText = simConfig.getKeyText(groupKeyText, subKeyText);
		Properties props = simConfig.getProperties(propsKeyText);
		return this.initialize( props );
    }

    /**
     * @param contaminantProps properties band to load
     * @return true if property init successful, otherwise false
     */
    public boolean initialize(Properties contaminantProps ) {
    	// Starts as true and flips only when property loading throws, so one bad property makes
    	// the whole call return false.
    	boolean okInit = true;
		try {
			// Fills every field and setter carrying @Calibration from the properties, using the
			// @InitializationDefault text when needed (this is how the setters above receive their
			// values).
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, contaminantProps);
		} catch (Exception e) {
			// The exception is logged at severe level rather than rethrown; the caller has to
			// check the returned flag.
			okInit = false;
	        VelmaSimulatorEngine.anonLogger.severe(new StringBuilder("FAIL! Cannot initialize Contaminant Mercury Model, caught exception: ").append(e.toString()).toString());
		}
		return okInit;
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
    
	/**
	 * Must run after initialize, because it reads the loaded calibration values. It also assumes
	 * at least four layers wherever the code indexes fHgAtLayer or uses a fixed count of four.
	 * Calling it twice would add a second set of series to temporalDataResults and duplicate the
	 * cell writer descriptors.
	 */
	@Override
	public void initializeForRun(GlobalState gS) {
		int nlayer = gS.getLayerCount();
		//
		gramHgSolubilityCoefficient=molarMassHg*molHgSolubilityCoefficient;
		// Molar mass (g/mol) times mol/L solubility gives g/L; with the defaults, 200.59 * 0.064
		// is about 12.84 g/L for HgII.
		gramMeHgSolubilityCoefficient=molarMassMeHg*molMeHgSolubilityCoefficient;
		//Convert the units of solublility into g/L for each chemical
		meanRain=gS.getComputedMeanRain();
		
		// One slot per layer for each per-cell coefficient array; doCellStart overwrites them cell
		// by cell.
		Kd_Hg_DOC=new float[gS.getLayerCount()];
		Kd_Hg_SOC=new float[gS.getLayerCount()];
		Kd_Hg_Soil=new float[gS.getLayerCount()];
		Kd_MeHg_Soil=new float[gS.getLayerCount()];
		Kd_MeHg_DOC=new float[gS.getLayerCount()];
		Kd_MeHg_SOC=new float[gS.getLayerCount()];
		Soil=new float[gS.getLayerCount()];
		
		// Builds each daily series and registers it under its key, so the field lookups that
		// follow can find it.
		for(Daily dailyInfo : Daily.values()) {
			int numberOfLayers = dailyInfo.isLayered() ? nlayer : 1;
			// Every Daily constant is CORE, so this test currently passes for all of them
			// regardless of collectCalibrationData.
			if( dailyInfo.getAvailabilityContext() == TemporalData.AvailabilityContext.CORE
				|| gS.collectCalibrationData() ) {
				TemporalData dataItem = new TemporalData( numberOfLayers, dailyInfo.getKeyText(), dailyInfo.nameText(), dailyInfo.getUnitsText(), dailyInfo.getValueContext(), dailyInfo.getAvailabilityContext(), VelmaSimulatorEngine.anonLogger );
				this.dailyDataManager.put( dataItem.getKeyText(), dataItem );
				this.temporalDataResults.add( dataItem );
			}
		}
		// These lookups rely on the series having been registered above; a non-CORE constant
		// skipped without calibration data would leave its field null.
		this.dailySurfaceHg        = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_SURFACE_MERCURY.getKeyText() );
		this.dailyLayeredHg        = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_LAYERS_MERCURY.getKeyText() );
		this.dailySurfaceLossHg    = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_SURFACE_MERCURY_LOSS.getKeyText() );
		this.dailyLossHg    	   = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_MERCURY_LOSS.getKeyText() );
		this.dailySurfaceMeHg      = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_SURFACE_METHYLMERCURY.getKeyText() );
		this.dailyLayeredMeHg      = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_LAYERS_METHYLMERCURY.getKeyText() );
		this.dailySurfaceLossMeHg  = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_SURFACE_METHYLMERCURY_LOSS.getKeyText() );
		this.dailyLossMeHg  	   = this.dailyDataManager.getTemporalData( Daily.CONTAMINANT_METHYLMERCURY_LOSS.getKeyText() );
		// 366 slots let a leap year's last zero-based day (365) be stored.
		int nDays = 366;
		this.fsc_day = new float[nDays];
		
		// Each day-by-layer accumulator has its row width set by the run's layer count.
		this.LayMeanHg = new float[nDays][nlayer];
		this.LayMeanMeHg = new float[nDays][nlayer];
		this.LayMeanDOC = new float[nDays][nlayer];
		this.LayMeanSOC = new float[nDays][nlayer];
		this.LayMeanNitrogen = new float[nDays][nlayer];
		this.LayMeanNitrate = new float[nDays][nlayer];
		this.LayMeanDON = new float[nDays][nlayer];
		this.LayMeanHgVert = new float[nDays][nlayer];
		this.LayMeanMeHgVert = new float[nDays][nlayer];
		this.LayMeanHgLat = new float[nDays][nlayer];
		this.LayMeanMeHgLat = new float[nDays][nlayer];
		this.LayMeanHgDep = new float[nDays][nlayer];
		this.LayMeanHgRed = new float[nDays][nlayer];
		this.LayMeanHgMethyl = new float[nDays][nlayer];
		this.LayMeanHgDemethyl = new float[nDays][nlayer];
		this.LayMeanMeHgDep = new float[nDays][nlayer];
		this.LayMeanHgLit = new float[nDays][nlayer];
		this.THg_soil_UP = new float[nDays][nlayer];
		this.MeHg_soil_UP = new float[nDays][nlayer];
		this.THg_soil_MID = new float[nDays][nlayer];
		this.MeHg_soil_MID = new float[nDays][nlayer];
		this.THg_soil_LOW = new float[nDays][nlayer];
		this.MeHg_soil_LOW = new float[nDays][nlayer];
		this.THg_soil_WET = new float[nDays][nlayer];
		this.MeHg_soil_WET = new float[nDays][nlayer];
		this.VSA_Hg_Concentration = new float[nDays];
		this.VSA_MeHg_Concentration = new float[nDays];
		
		// Pools are sized to the grid's columns, rows and layers; each SpatialPool constant
		// becomes one pool keyed by its getKeyText.
		this.poolManager = new SpatialPoolManager( gS.getColCount(), gS.getRowCount(), gS.getLayerCount() );
		for( int i=0; i<SpatialPool.values().length; ++i) {
			SpatialPool poolInfo = SpatialPool.values()[i];
			poolManager.createSpatialDataPool( poolInfo.getKeyText(), poolInfo.isLayered(), poolInfo.getNameText(), poolInfo.getUnitsText(), poolInfo.getAvailabilityContext() );
		}
		// Cached pool references used by every later step; they exist only because the loop above
		// created pools under the same keys.
		this.surfaceHg      = this.poolManager.getSpatialDataPool( SpatialPool.CONTAMINANT_SURFACE_MERCURY.getKeyText() );
		this.layeredHg      = this.poolManager.getSpatialDataPool( SpatialPool.CONTAMINANT_LAYERS_MERCURY.getKeyText() );
		this.surfaceMeHg    = this.poolManager.getSpatialDataPool( SpatialPool.CONTAMINANT_SURFACE_METHYLMERCURY.getKeyText() );
		this.layeredMeHg    = this.poolManager.getSpatialDataPool( SpatialPool.CONTAMINANT_LAYERS_METHYLMERCURY.getKeyText() );
		
		// Registers each of the four pools as a spatial results column.
		for (SpatialData pool : Arrays.asList( this.surfaceHg, this.layeredHg, this.surfaceMeHg, this.layeredMeHg )) {
			poolManager.addSpatialDataResultsColumn( pool.getKeyText() );
		}
		
        /*
         * NOTICE: pool key + '_LATERAL_OUT' is used for transport executions AND as the cell writer buffer key. 
         */    
        String unitsText = "";
		// The same "<poolKey>_LATERAL_OUT" text serves as both the CellTransport key and the
		// cell-writer buffer key, so the two have to stay identical.
		this.surfaceHgLateralOutKeyText   = String.format("%1$s_LATERAL_OUT", this.surfaceHg.getKeyText());
		// The column title uses the pool's column text with a "_Lateral_OUT" suffix, while the
		// buffer key above uses the pool key.
		String colText = String.format("%1$s_Lateral_OUT", this.surfaceHg.getColumnText( ));
		this.cellWriterBufferNames.add( new CellDataWriter.ColumnDescriptorData( 
				this.surfaceHgLateralOutKeyText, colText, unitsText, this.surfaceHg.getLayerCount( ) ) );
		this.layeredHgLateralOutKeyText   = String.format("%1$s_LATERAL_OUT", this.layeredHg.getKeyText());
		colText = String.format("%1$s_Lateral_OUT", this.layeredHg.getColumnText( ));
		this.cellWriterBufferNames.add( new CellDataWriter.ColumnDescriptorData( 
				this.layeredHgLateralOutKeyText, colText, unitsText, this.layeredHg.getLayerCount( ) ) );
		this.surfaceMeHgLateralOutKeyText   = String.format("%1$s_LATERAL_OUT", this.surfaceMeHg.getKeyText());
		colText = String.format("%1$s_Lateral_OUT", this.surfaceMeHg.getColumnText( ));
		this.cellWriterBufferNames.add( new CellDataWriter.ColumnDescriptorData( 
				this.surfaceMeHgLateralOutKeyText, colText, unitsText, this.surfaceMeHg.getLayerCount( ) ) );
		this.layeredMeHgLateralOutKeyText   = String.format("%1$s_LATERAL_OUT", this.layeredMeHg.getKeyText());
		colText = String.format("%1$s_Lateral_OUT", this.layeredMeHg.getColumnText( ));
		this.cellWriterBufferNames.add( new CellDataWriter.ColumnDescriptorData( 
				this.layeredMeHgLateralOutKeyText, colText, unitsText, this.layeredMeHg.getLayerCount( ) ) );
		
		//Initialization of Hg State Layer Contaminant pool(s)
		for(int iSid=0; iSid<gS.getSidCount();iSid++)
		{
			int iCell=gS.getSidAt(iSid);
			SoilParameters soil = gS.getSoilAt(iCell);
			for(int iLayer=0; iLayer<gS.getLayerCount();iLayer++)
			{	
				// Factor in ug/kg per g/m2: a layer of thickness t mm holds Bulk_Density*(t/1000)
				// kg of soil per m2. With 2650 and t = 100, that is 265 kg/m2, giving 1e6/265,
				// about 3773.6.
				float convert=(float)1000000/(Bulk_Density*(soil.getLayerThickness(iLayer)/(float)1000));
				// Initial HgII in g/m2: with the defaults, layer 0 gets 100*0.4 = 40 ug/kg, and
				// 40/3773.6 is about 0.0106 g/m2. fHgAtLayer has four entries, so more than four
				// layers would throw here.
				layeredHg.setValue(iCell,iLayer,((initial_Hg*fHgAtLayer[iLayer])/convert));
				layeredMeHg.setValue(iCell,iLayer,((initial_MeHg*fMeHgAtLayer[iLayer])/convert)); // Converts ug/Kg soil to g/m2.
			}
		}
		
		
		//Load demethylation map, if any
	
		try
		{
			// Both files are required together; with either one unset, dmRates stays null, and
			// doCellLayer uses the zone-based scalar constants.
			if(this.dmRatesAscFile == null || this.dmRatesCsvFile == null) {
				this.dmRates = null;
			} else {
				// One map id per cell index; IntArrayLineLoader fills this array from the grid
				// file in the order IoUtils.loadSpatialArray reads it.
				this.dmId = new int[gS.getCellCount()];
				String ascFullName = gS.getInputFullName(dmRatesAscFile.getPath());
				IntArrayLineLoader intLoader = new IntArrayLineLoader(this.dmId);
				IoUtils.loadSpatialArray(ascFullName, intLoader);
				String csvFullName = gS.getInputFullName(dmRatesCsvFile.getPath());
				// The table is parsed with the run's layer count, so each row must carry that many
				// demethylation and methylation columns.
				this.dmRates = loadDmRates(csvFullName, gS.getLayerCount());
				// Sanity check
				for(int mapId : this.dmId) {
					// Every cell's grid value, including cells outside the watershed, must have a
					// table row; this check keeps the later dmRates.get lookup in doCellLayer from
					// returning null.
					if( ! this.dmRates.containsKey(mapId) ) {
						String failMsg = new StringBuilder().append("FAIL! Demethylization, Methylization Rates Map ID=").append(mapId).append(" missing from Rates Table").toString();
						throw new IllegalArgumentException(failMsg);
					}
				}
			}
		}
		catch( Exception ex )
		{
			// Any failure while loading or checking (a missing file, a bad row or a missing id) is
			// rethrown as IllegalArgumentException with the cause attached, which aborts run
			// setup.
			String failMsg = "FAIL! cannot load/initialize Demethylization, Methylization Rates Map or Table";
			throw new IllegalArgumentException(failMsg, ex);
		}
		

	}

	/**
	 * Convenience wrapper for loading a mapId-keyed Demethylation and Methylation Rates Constants file; see {@link #loadDmRates(BufferedReader, int)}.
	 * @param dmRatesFileFullName
	 * @param layerCount
	 * @return The loaded mapId-keyed Demethylation and Methylation Rates Constants map.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private static Map<Integer,DmRateConstants> loadDmRates(String dmRatesFileFullName, int layerCount) throws FileNotFoundException, IOException
	{
		// try-with-resources closes the reader after parsing, even if parsing throws; the bytes
		// are decoded with the platform default charset.
		try (BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(dmRatesFileFullName))) ) {
			return loadDmRates(rdr, layerCount);
		}
	}

	/**
	 * Loads a mapId-keyed Demethylation and Methylation Rates Constants map, subject to the following:
	 * <ul>
	 * <li>Any byte order mark is removed from the first line</li>
	 * <li>Lines that do not start with a number are skipped</li>
	 * <li>Other lines are parsed as {@link DmRateConstants} rows</li>
	 * <li>A duplicated mapId value replaces any previous DmRateConstants data having that same mapId value.
	 * </ul>
	 * @param rdr
	 * @param layerCount
	 * @return
	 * @throws IOException 
	 */
	protected static Map<Integer,DmRateConstants> loadDmRates(BufferedReader rdr, int layerCount) throws IOException
	{
		// A HashMap keyed by mapId, so iteration order is not file order; reportConfiguration
		// sorts the keys before printing.
		Map<Integer,DmRateConstants> dmRates = new HashMap<>();
        boolean firstLineRead = true;
        String line = null;
        while ((line = rdr.readLine()) != null)
        {
        	// Only the first line is passed through the byte-order-mark remover, because a BOM can
        	// appear only at the start of the file.
        	if( firstLineRead ) {
        		firstLineRead = false;
        		//Remove UTF characters if file saved in that format
        		line = UtfBom.bomRemover(line);
        	}
        	// Skips lines such as the column header that do not begin with a number; a data line
        	// that begins with a number but is malformed throws from parseFromCsvData.
        	if( Utils.startsWithNumber(line) ) { // skip non-data lines
	            DmRateConstants dmrc = DmRateConstants.parseFromCsvData(line, layerCount);
	            // put replaces any earlier row with the same mapId, so the last duplicate in the
	            // file wins.
	            dmRates.put(dmrc.getMapId(), dmrc);
			}
        }
        return dmRates;
	}



	/**
	 * Resets the current day's accumulators before any cell work in the step.
	 */
	@Override
    public void updateForSimulationStepStart( VelmaSimulatorEngine simEngine ) {
		clearPerDayCounters(simEngine.getGlobalState().getClock());
	}

	/**
	 * Zeroes the current day in every daily series and every per-day array. The layer loop uses a
	 * fixed count of four, so each array row must have at least four entries.
	 */
	public void clearPerDayCounters( ISimulatorClock clock ) {
		int iDay = clock.getZeroBasedDayOfYear();
		// Resets every series' value for this day so the sums added later in the step start from
		// zero.
		this.dailyDataManager.setElementValue(iDay,0.0); 
		
		this.fsc_day[iDay] = 0;
		this.VSA_Hg_Concentration[iDay] =0;
		this.VSA_MeHg_Concentration[iDay]=0;
		// Fixed count of four layers, independent of gS.getLayerCount.
		for(int iLayer =0;iLayer<4; iLayer ++) {
			this.LayMeanHg[iDay][iLayer] = 0;
			this.LayMeanMeHg[iDay][iLayer] = 0;
			this.LayMeanDOC[iDay][iLayer] = 0;
			this.LayMeanSOC[iDay][iLayer] = 0;
			this.LayMeanNitrogen[iDay][iLayer] = 0;
			this.LayMeanNitrate[iDay][iLayer] = 0;
			this.LayMeanDON[iDay][iLayer] = 0;
			this.LayMeanHgVert[iDay][iLayer] = 0;
			this.LayMeanMeHgVert[iDay][iLayer] = 0;
			this.LayMeanHgLat[iDay][iLayer] = 0;
			this.LayMeanMeHgLat[iDay][iLayer] = 0;
			this.LayMeanHgDep[iDay][iLayer] = 0;
			this.LayMeanHgRed[iDay][iLayer] = 0;
			this.LayMeanHgMethyl[iDay][iLayer] = 0;
			this.LayMeanHgDemethyl[iDay][iLayer] = 0;
			this.LayMeanMeHgDep[iDay][iLayer] = 0;
			this.LayMeanHgLit[iDay][iLayer] = 0;
			this.THg_soil_UP[iDay][iLayer] = 0;
			this.MeHg_soil_UP[iDay][iLayer] = 0;
			this.THg_soil_MID[iDay][iLayer] = 0;
			this.MeHg_soil_MID[iDay][iLayer] = 0;
			this.THg_soil_LOW[iDay][iLayer] = 0;
			this.MeHg_soil_LOW[iDay][iLayer] = 0;
			this.THg_soil_WET[iDay][iLayer] = 0;
			this.MeHg_soil_WET[iDay][iLayer] = 0;
		}
		
    }

	/**
	 * Stores each day's average pool contents per watershed cell: sums over the sid cells, then
	 * divides by their count, so the result is a per-cell mean in g/m2.
	 */
	@Override
    public void updateForSimulationStepEnd( VelmaSimulatorEngine simEngine ) {
		final GlobalState gS = simEngine.getGlobalState();
		int iDay = gS.getClock().getZeroBasedDayOfYear();
        // Update daily data layered sums from internal calculations, also divided by Sid Count
		int sidCount = gS.getSidCount(); 
		// Only cells listed by getSidAt contribute; other grid cells are excluded from the
		// average.
		for( int i=0; i<sidCount; ++i ) {
			int iCell = gS.getSidAt(i);
			this.dailySurfaceHg.addToValue(iDay, 0, this.surfaceHg.getValueFlt(iCell, 0));
			this.dailySurfaceMeHg.addToValue(iDay, 0, this.surfaceMeHg.getValueFlt(iCell, 0));
			for( int iLayer=0; iLayer<gS.getLayerCount(); ++iLayer ) {
				this.dailyLayeredHg.addToValue(iDay, iLayer, this.layeredHg.getValueFlt(iCell, iLayer));
				this.dailyLayeredMeHg.addToValue(iDay, iLayer, this.layeredMeHg.getValueFlt(iCell, iLayer));
			}
		}
		// Average spatial values per cell  
		float fSidCount = sidCount;  
		// The division has to follow the summing loop; with sidCount = 0 the float division gives
		// NaN or Infinity rather than throwing.
		this.dailySurfaceHg.divideValueBy(iDay, 0, fSidCount);
		this.dailySurfaceMeHg.divideValueBy(iDay, 0, fSidCount);
		for( int iLayer=0; iLayer<gS.getLayerCount(); ++iLayer ) {
			this.dailyLayeredHg.divideValueBy(iDay, iLayer, fSidCount);
			this.dailyLayeredMeHg.divideValueBy(iDay, iLayer, fSidCount);
		}
	}


	@Override
	public List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors() {
		return this.cellWriterBufferNames;
	}


	@Override
	public TemporalData getTemporalData( String keyText ) {
		return this.dailyDataManager.getTemporalData( keyText );
	}


	@Override
	public int getNumberOfTemporalDataItems() {
		return this.dailyDataManager.getNumberOfTemporalDataItems();
	}


	@Override
	public List<String> getTemporalDataKeyNames( ) {
		return this.dailyDataManager.getTemporalDataKeyNames();
	}

	
	@Override
	public List<TemporalData> getTemporalDataResultsColumns() {
	    return this.temporalDataResults;
	}


	/** Pre-allocated empty pool keyNames list for use when {@code this.poolManager == null} in {@link #getSpatialDataPoolKeyNames()}. */
	private static final List<String> EMPTY_POOL_KEYNAMES_LIST = Collections.emptyList();
	/** Pre-allocated empty pool objects list for use when {@code this.poolManager == null} in {@link #getSpatialDataResultsColumns()}. */
	private static final List<SpatialData> EMPTY_POOL_OBJECTS_LIST = Collections.emptyList();

	
	@Override
	public SpatialData getSpatialDataPool( String poolKeyText ) {
		return this.poolManager == null ? null : this.poolManager.getSpatialDataPool( poolKeyText );
	}

	
	@Override
	public int getNumberOfSpatialDataPools() {
		return this.poolManager == null ? 0 : this.poolManager.getNumberOfSpatialDataPools();
	}

	
	@Override
	public List<String> getSpatialDataPoolKeyNames() {
		return this.poolManager == null ? EMPTY_POOL_KEYNAMES_LIST : this.poolManager.getSpatialDataPoolKeyNames();
	}
	
	
	@Override
	public List<SpatialData> getSpatialDataResultsColumns() {
	    return this.poolManager == null ? EMPTY_POOL_OBJECTS_LIST : this.poolManager.getSpatialDataResultsColumns();
	}

/*
 *  ================================================================================================
 *  SURFACE POOL FUNCTIONALITY
 *  ================================================================================================
 */
	public final SurfaceChemistry.SolubilityCoefficientProvider solubilityHg = new SurfaceChemistry.SolubilityCoefficientProvider() {
		// Returns the same g/L value for every cell, ignoring iCell and gS; the value is set in
		// initializeForRun.
		public double getValue( int iCell, GlobalState gS ) {
			return gramHgSolubilityCoefficient;
		}
	};
	/**
	 * MeHg counterpart: a constant g/L solubility shared by all cells.
	 */
	public final SurfaceChemistry.SolubilityCoefficientProvider solubilityMeHg = new SurfaceChemistry.SolubilityCoefficientProvider() {
		public double getValue( int iCell, GlobalState gS ) {
			return gramMeHgSolubilityCoefficient;
		}
	};

	
	/**
	 * Nothing needs to be prepared before the per-cell surface updates.
	 */
	@Override
	public void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		// No preparation ahead of doSurfaceCell(...) is needed
	}


	/**
	 * Runs the shared surface update once for HgII and once for MeHg, each with its own surface
	 * pool, layered pool, loss series, solubility provider and lateral-out key.
	 */
	@Override
	public void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		SurfaceChemistry.updateSurfacePool(iCell, simEngine, this.surfaceHg, this.layeredHg, this.dailySurfaceLossHg, this.solubilityHg, stepState, this.surfaceHgLateralOutKeyText, isDependencyCell);
		SurfaceChemistry.updateSurfacePool(iCell, simEngine, this.surfaceMeHg, this.layeredMeHg, this.dailySurfaceLossMeHg, this.solubilityMeHg, stepState, this.surfaceMeHgLateralOutKeyText, isDependencyCell);
	}


	/**
	 * Turns the surface loss sums gathered during doSurfaceCell into per-sid-cell means for the
	 * day.
	 */
	@Override
	public void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		double dSidCount = gS.getSidCount(); 
		// Divides only layer 0, the single value of the non-layered loss series.
		this.dailySurfaceLossHg.divideValueBy(iDay, 0, dSidCount);
		this.dailySurfaceLossMeHg.divideValueBy(iDay, 0, dSidCount);
	}
    
/*
 *  ================================================================================================
 *  MECHANISTIC FUNCTIONALITY
 *  ================================================================================================
 */
	@Override
	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		
		// The band counts have to be zeroed each step, because doCellEnd only increments them and
		// doStepEnd divides by them.
		this.pixels_UP=0;
		this.pixels_MID=0;
		this.pixels_LOW=0;
		this.pixels_WET=0;
		GlobalState gS = simEngine.getGlobalState();
		
		// Writes the parameter report only on the first step and only when output files are not
		// suppressed; a write failure is logged as a warning, and the run continues.
		if( ! gS.getAllOutputFileSuppression() && gS.getClock().getStep() == 0 ) {
			try {
				IoUtils.writeToFile( reportConfiguration(gS), gS.getOutputFullName("Mercury_Parameters.txt"));
			} catch( Exception e ) {
				String failMsg = "Cannot write Mercury_Parameters configuration report file.";
				VelmaSimulatorEngine.anonLogger.warning(failMsg);
			}
		}
	}

	/**
	 * Fills the shared per-layer Kd and Soil arrays and the two temperature factors for this cell;
	 * doCellLayer and doTransportCell read those fields rather than recomputing them.
	 */
	@Override
	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		
		SoilParameters soil = gS.getSoilAt(iCell);
		
		// Fixed count of four layers; the Kd and Soil arrays are sized to the run's layer count,
		// so that count has to be at least four.
		for(int iLayer=0; iLayer<4;iLayer++) {
			
			Kd_Hg_DOC[iLayer]=getKdValue(iLayer, Kd_Hg_DOC_exponent, soil);
			Kd_Hg_SOC[iLayer]=getKdValue(iLayer, Kd_Hg_SOC_exponent, soil);
			Kd_Hg_Soil[iLayer]=getKdValue(iLayer, Kd_Hg_Soil_exponent, soil);
			
			Kd_MeHg_DOC[iLayer]=getKdValue(iLayer, Kd_MeHg_DOC_exponent, soil);
			Kd_MeHg_SOC[iLayer]=getKdValue(iLayer, Kd_MeHg_SOC_exponent, soil);
			Kd_MeHg_Soil[iLayer]=getKdValue(iLayer, Kd_MeHg_Soil_exponent, soil);
			
			Soil[iLayer]=getSoilValue(iLayer, Bulk_Density, soil);
		}
		// Q10-style factor: 1.08 raised to (air temperature - 20), so 20 degrees gives 1.0 and 10
		// degrees gives about 0.46.
		theta_temp_fxn=((float)Math.pow(1.08,(gS.getAirTemperature(iCell)-20.0)));
		demethyl_theta_temp_fxn=((float)Math.pow(1.04,(gS.getAirTemperature(iCell)-20.0)));
		
	}
	/**
	 * 10^exponent divided by layer thickness; with exponent 6.2 and 100 mm that is about
	 * 1,584,893/100, roughly 15,849.
	 */
	private static float getKdValue(final int iLayer, final float kdExponent, final SoilParameters soil) {
		return 1f * (float)Math.pow(10,kdExponent) / soil.getLayerThickness(iLayer);
	}
	/**
	 * Solid fraction times bulk density times thickness; porosity 0.5, density 2650 and 100 mm
	 * give 0.5*2650*100 = 132,500.
	 */
	private static float getSoilValue(final int iLayer, final float bulkDensity, final SoilParameters soil) {
		return (1f - soil.getPorosityFraction(iLayer)) * bulkDensity * soil.getLayerThickness(iLayer);
	}
	
	
	/**
	 * Advances one cell layer by one day. It reads the layer's HgII and MeHg, adds deposition and
	 * litterfall, transfers mass between the two pools by methylation and demethylation, removes
	 * reduced HgII from layer 0, stores the new values and adds them to the day's accumulators. It
	 * relies on doCellStart having set the temperature factors for this cell.
	 */
	@Override
	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		int iDay = clock.getZeroBasedDayOfYear();

		
		// Multipliers in the litterfall formula below (pt, dty), and the reduction depth in
		// metres, which is divided by the layer thickness in metres.
		float pt=(float) 1.000, dty=(float) 0.002739726, red_depth=(float) 0.02; 
		// The two litterfall split fractions sum to 1.0, so all of the litterfall mercury computed
		// below goes into one of the two pools.
		float Hg_THg = 0.999f; // defines the fraction of THg litterfall flux to input into Hg pool
		float MeHg_THg = 0.001f; // defines the fraction of THg litterfall flux to input into MeHg pool
	
		float Hg1, Hg_Litterfall, MeHg1, MeHg_Litterfall, MeHg2, Hg2;
		float DenitWaterFF, Reduction_curve, Methylation;
		float Red_Demethylation;
		float Reductive_Source;
		
		// Values at the start of this layer's update; every source and sink below is computed from
		// these, not from the updated values.
		Hg1=layeredHg.getValueFlt(iCell,iLayer);
		MeHg1=layeredMeHg.getValueFlt(iCell, iLayer);
		/*==== Litterfall State from Psm4dLsr Model ============================*/
		float humusDecomposedCarbon = (float) stepState.getDouble( Psm4dLsr.SharedStateType.HUMUS_DECOMPOSED_CARBON.getKeyText() );
		/*==============================================================*/

		SoilParameters soil = gS.getSoilAt( iCell );
		
		// Assigned but not used in the rate formulas below.
		float satTheta = soil.getSaturationMoisture(iLayer);
		float layerVsmPercent = gS.getVolumetricSoilMoisturePercentAt(iCell, iLayer);

		// Deposition stays zero unless the non-stream branch below sets it for layer 0.
		float Hg_deposition=0f, MeHg_deposition=0f;
		// A cell counts as a stream cell when ln(flow accumulation) reaches the channel threshold,
		// the saturated depth in layer 0 is at least porosity times thickness, and there is
		// standing water; all three must hold.
		if( (Math.log(gS.getFaccAt(iCell)) >= gS.cht) && (gS.getSzAt(iCell, 0) >= soil.getPorosityFraction(iLayer) * soil.getLayerThickness(0)) && gS.getStandingWaterAt(iCell)>0){ //This is a stream cell,
			// inputs are zero.
			Hg_deposition=0;
			MeHg_deposition=0;
		
		}else{
			// Atmospheric input enters only the top layer; deeper layers get zero.
			if(iLayer==0){
				// The annual rate is weighted by how this day's rain and snowmelt compare with the
				// mean: a day whose rain equals meanRain, with no snowmelt, adds 0.00000985/365,
				// about 2.7e-8 g/m2 of HgII.
				Hg_deposition=(throughfall_Hg*gS.getRainAt(iCell, clock)+snowmelt_Hg*gS.getSnowMelt(iCell, clock))/(meanRain*365);
				MeHg_deposition=(throughfall_MeHg*gS.getRainAt(iCell, clock)+snowmelt_MeHg*gS.getSnowMelt(iCell, clock))/(meanRain*365);
			}else{
				Hg_deposition=0;
				MeHg_deposition=0;
			}
		}

		// Arctangent soil moisture response curves; 2.1991148 is 0.7*pi, 15.707964 is 5*pi
		DenitWaterFF=0.5f+(float)Math.atan(2.1991148f*(0.1f*layerVsmPercent-5f))/3.1415927f;

		// Adds a second, steeper arctangent step centred at 0.06*VSM = 5 (about 83% moisture). At
		// 50% moisture, DenitWaterFF is 0.5 and the second term about 0.01, so Reduction_curve is
		// about 0.51; its range is 0 to 2.
		Reduction_curve=DenitWaterFF+(0.5f+(float)Math.atan(15.707964f*(0.06f*layerVsmPercent-5f))/3.1415927f);
		//initialize Methylation and Red_Demethylation values
		Red_Demethylation=0;
		Methylation=0;
		// A null dmRates (no map and table loaded) selects the zone-based scalar constants;
		// otherwise the per-cell table lookup in the else branch is used.
		if(this.dmRates==null) {
		// SPATIALLY EXPLICIT DEMETHYLATION AND METHYLATION RATE ALGORITHM COEFFICIENTS
			double logFaccAtCell = Math.log(gS.getFaccAt(iCell));
			// Zones come from ln(flow accumulation): 2.5 or more is wet; [0, 0.83) is upland;
			// everything else, including 0.83 to 2.5 and negative logs, falls to the mid branch.
			// For example, an accumulation of 2 gives 0.69 (upland), 10 gives 2.30 (mid) and 13
			// gives 2.56 (wet).
			if( logFaccAtCell >= 2.5) { //wet
				if(iLayer==0) {
					Red_Demethylation=Demethyl_rate_constant*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
					Methylation=Methyl_rate_constant_WET*Hg1*DenitWaterFF*theta_temp_fxn;
				}
				else if(iLayer==1) {
					Red_Demethylation=Demethyl_rate_constant_lay2_WET*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
					Methylation=0;
				}else {
					Red_Demethylation=0;
					Methylation=0;
				}
			}else if( logFaccAtCell < 0.83 && logFaccAtCell >= 0 ) { //uplands
				// In every zone, only layers 0 and 1 get demethylation, and only layer 0 gets
				// methylation; deeper layers keep both at zero.
				if(iLayer==0) {
					Red_Demethylation=Demethyl_rate_constant*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
					Methylation=Methyl_rate_constant*Hg1*DenitWaterFF*theta_temp_fxn;
				}
				else if(iLayer==1) {
					Red_Demethylation=Demethyl_rate_constant_lay2_Uplands*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
					Methylation=0;
				}else {
					Red_Demethylation=0;
					Methylation=0;
				}
			}else { //mid
				// The mid branch uses the same layer-0 constants as uplands but the lay2 constant
				// for layer 1.
				if(iLayer==0) {
					Red_Demethylation=Demethyl_rate_constant*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
					Methylation=Methyl_rate_constant*Hg1*DenitWaterFF*theta_temp_fxn;
				}
				else if(iLayer==1) {
					Red_Demethylation=Demethyl_rate_constant_lay2*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
					Methylation=0;
				}else {
					Red_Demethylation=0;
					Methylation=0;
				}
			}
		} else {
			// TABLE-DRIVEN DEMETHYLATION AND METHYLATION RATE CONSTANTS, LOOKED UP BY THE CELL'S MAP ID
			int iRates = this.dmId[iCell];
			// Table rates apply in every layer, with the same moisture and temperature factors as
			// the scalar path; the rate is multiplied by MeHg1 for demethylation and by Hg1 for
			// methylation.
			Red_Demethylation=this.dmRates.get(iRates).getDemethylRateConstant(iLayer)*MeHg1*DenitWaterFF*demethyl_theta_temp_fxn;
			Methylation=this.dmRates.get(iRates).getMethylRateConstant(iLayer)*Hg1*DenitWaterFF*theta_temp_fxn;
		}

		// Reduction removes HgII only from the top layer.
		if(iLayer==0){
			// Scales the rate by red_depth over the layer thickness in metres: for a 100 mm layer,
			// 0.02/0.1 = 0.2, so only a fifth of the layer's HgII is exposed.
			Reductive_Source=Reduction_rate_constant*(red_depth/(soil.getLayerThickness(iLayer)/(float)1000))*Hg1*Reduction_curve*theta_temp_fxn;
		} else {
			Reductive_Source =0;

		}
		// The same decomposed-carbon value from the shared step state is applied to each layer of
		// the cell, split 0.999 to HgII and 0.001 to MeHg through THgTC.
		Hg_Litterfall=humusDecomposedCarbon*pt*dty*THgTC*Hg_THg;  
		MeHg_Litterfall=humusDecomposedCarbon*pt*dty*THgTC*MeHg_THg;  
		// Methylation moves mass from HgII to MeHg and demethylation moves it back, so those two
		// terms cancel in the combined total; reduction is the only sink here, and deposition and
		// litterfall are the only sources.
		MeHg2=MeHg1+MeHg_deposition+MeHg_Litterfall+Methylation-Red_Demethylation;
		// No lower bound is applied, so the new value can go negative if the sinks exceed the
		// stored HgII plus inputs.
		Hg2=Hg1+Hg_deposition+Hg_Litterfall+Red_Demethylation-Reductive_Source-Methylation;
		
		// Writes the updated values back to the pools before transport reads them later in the
		// step.
		layeredHg.setValue(iCell, iLayer, Hg2);
		layeredMeHg.setValue(iCell, iLayer, MeHg2);
		
		// Adds this cell's values to the day's sums; doStepEnd later divides them by the sid
		// count.
		LayMeanHg[iDay][iLayer]=LayMeanHg[iDay][iLayer]+Hg2;
		LayMeanMeHg[iDay][iLayer]=LayMeanMeHg[iDay][iLayer]+MeHg2;
		// Also records the soil DOC, humus carbon, NH4, NO3 and DON for this cell and layer, so
		// the daily CSV can report them next to the mercury pools.
		LayMeanDOC[iDay][iLayer]=LayMeanDOC[iDay][iLayer]+gS.getDocAt(iCell, iLayer);
		float humusT2 = gS.getHumusAt(iCell, iLayer);
		float humusCarbonT2 = soil.getCarbonHumus(humusT2);
		LayMeanSOC[iDay][iLayer]=LayMeanSOC[iDay][iLayer]+humusCarbonT2;
		LayMeanNitrogen[iDay][iLayer]=LayMeanNitrogen[iDay][iLayer]+gS.getNh4At(iCell, iLayer);
		LayMeanNitrate[iDay][iLayer]=LayMeanNitrate[iDay][iLayer]+gS.getNo3At(iCell, iLayer);
		LayMeanDON[iDay][iLayer]=LayMeanDON[iDay][iLayer]+gS.getDonAt(iCell, iLayer);
		LayMeanHgDep[iDay][iLayer]=LayMeanHgDep[iDay][iLayer]+Hg_deposition;
		LayMeanHgRed[iDay][iLayer]=LayMeanHgRed[iDay][iLayer]+Reductive_Source;
		LayMeanHgMethyl[iDay][iLayer]=LayMeanHgMethyl[iDay][iLayer]+Methylation;
		LayMeanHgDemethyl[iDay][iLayer]=LayMeanHgDemethyl[iDay][iLayer]+Red_Demethylation;
		LayMeanMeHgDep[iDay][iLayer]=LayMeanMeHgDep[iDay][iLayer]+MeHg_deposition;
		LayMeanHgLit[iDay][iLayer]=LayMeanHgLit[iDay][iLayer]+Hg_Litterfall;
	



		
	}

	/**
	 * Sorts the cell into one accumulation band by ln(flow accumulation) and adds its per-layer
	 * total mercury and MeHg to that band's daily sums.
	 */
	@Override
	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		int iDay = clock.getZeroBasedDayOfYear();
		// ln of the accumulation value; accumulations below 1 give a negative log, and 0 gives
		// negative infinity, so those cells fall into no band.
		double logFaccAtCell = Math.log(gS.getFaccAt(iCell));
		
		// Bands are half-open and do not overlap: [0,0.83) upland, [0.83,1.66) mid, [1.66,2.5)
		// low, [2.5,5.0) wet. A log of 5.0 or more is counted in none.
		if( logFaccAtCell < 0.83 && logFaccAtCell >= 0 ) {
			for(int iLayer=0; iLayer<gS.getLayerCount();iLayer++) {
				this.THg_soil_UP[iDay][iLayer]=THg_soil_UP[iDay][iLayer]+(layeredHg.getValueFlt(iCell,iLayer)+layeredMeHg.getValueFlt(iCell, iLayer));
				this.MeHg_soil_UP[iDay][iLayer]=MeHg_soil_UP[iDay][iLayer]+layeredMeHg.getValueFlt(iCell, iLayer);
			}
			this.pixels_UP=this.pixels_UP+1;
		}
		// An accumulation of 3 gives ln 1.10, so it lands here in the mid band.
		if( logFaccAtCell < 1.66 && logFaccAtCell >= 0.83 ) {
			for(int iLayer=0; iLayer<gS.getLayerCount();iLayer++) {
				this.THg_soil_MID[iDay][iLayer]=THg_soil_MID[iDay][iLayer]+(layeredHg.getValueFlt(iCell,iLayer)+layeredMeHg.getValueFlt(iCell, iLayer));
				this.MeHg_soil_MID[iDay][iLayer]=MeHg_soil_MID[iDay][iLayer]+layeredMeHg.getValueFlt(iCell, iLayer);
			}
			this.pixels_MID=this.pixels_MID+1;
		}
		if( logFaccAtCell < 2.5 && logFaccAtCell >= 1.66 ) {
			for(int iLayer=0; iLayer<gS.getLayerCount();iLayer++) {
				this.THg_soil_LOW[iDay][iLayer]=THg_soil_LOW[iDay][iLayer]+(layeredHg.getValueFlt(iCell,iLayer)+layeredMeHg.getValueFlt(iCell, iLayer));
				this.MeHg_soil_LOW[iDay][iLayer]=MeHg_soil_LOW[iDay][iLayer]+layeredMeHg.getValueFlt(iCell, iLayer);
			}
			this.pixels_LOW=this.pixels_LOW+1;
		}
		// The wet band has an upper limit of 5.0 (an accumulation of about 148), unlike the wet
		// branch in doCellLayer, which has no upper limit.
		if( logFaccAtCell < 5.0 && logFaccAtCell >= 2.5 ) {
			for(int iLayer=0; iLayer<gS.getLayerCount();iLayer++) {
				this.THg_soil_WET[iDay][iLayer]=THg_soil_WET[iDay][iLayer]+(layeredHg.getValueFlt(iCell,iLayer)+layeredMeHg.getValueFlt(iCell, iLayer));
				this.MeHg_soil_WET[iDay][iLayer]=MeHg_soil_WET[iDay][iLayer]+layeredMeHg.getValueFlt(iCell, iLayer);
			}
			this.pixels_WET=this.pixels_WET+1;
		}
	}

	/**
	 * Turns the day's sums into means: the LayMean arrays divide by all sid cells, and the band
	 * arrays divide by their own cell counts from doCellEnd.
	 */
	@Override
	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		int sidCount = gS.getSidCount(); 
		// Fixed count of four layers, matching clearPerDayCounters.
		for( int iLayer=0; iLayer<4; ++iLayer ) {
			this.LayMeanHg[iDay][iLayer] = this.LayMeanHg[iDay][iLayer]/sidCount;
			this.LayMeanMeHg[iDay][iLayer] = this.LayMeanMeHg[iDay][iLayer]/sidCount;
			this.LayMeanDOC[iDay][iLayer] = this.LayMeanDOC[iDay][iLayer]/sidCount;
			this.LayMeanSOC[iDay][iLayer] = this.LayMeanSOC[iDay][iLayer]/sidCount;
			this.LayMeanNitrogen[iDay][iLayer] = this.LayMeanNitrogen[iDay][iLayer]/sidCount;
			this.LayMeanNitrate[iDay][iLayer] = this.LayMeanNitrate[iDay][iLayer]/sidCount;
			this.LayMeanDON[iDay][iLayer] = this.LayMeanDON[iDay][iLayer]/sidCount;
			this.LayMeanHgDep[iDay][iLayer] = this.LayMeanHgDep[iDay][iLayer]/sidCount;
			this.LayMeanHgRed[iDay][iLayer] = this.LayMeanHgRed[iDay][iLayer]/sidCount;
			this.LayMeanHgMethyl[iDay][iLayer] = this.LayMeanHgMethyl[iDay][iLayer]/sidCount;
			this.LayMeanHgDemethyl[iDay][iLayer] =	this.LayMeanHgDemethyl[iDay][iLayer]/sidCount;
			this.LayMeanMeHgDep[iDay][iLayer] = this.LayMeanMeHgDep[iDay][iLayer]/sidCount;
			this.LayMeanHgLit[iDay][iLayer] =	this.LayMeanHgLit[iDay][iLayer]/sidCount;
			// A band with no cells this step divides 0 by 0.0f, giving NaN in that band's columns.
			this.THg_soil_UP[iDay][iLayer] = this.THg_soil_UP[iDay][iLayer]/pixels_UP;
			this.MeHg_soil_UP[iDay][iLayer] = this.MeHg_soil_UP[iDay][iLayer]/pixels_UP;
			this.THg_soil_MID[iDay][iLayer] = this.THg_soil_MID[iDay][iLayer]/pixels_MID;
			this.MeHg_soil_MID[iDay][iLayer] = this.MeHg_soil_MID[iDay][iLayer]/pixels_MID;
			this.THg_soil_LOW[iDay][iLayer] = this.THg_soil_LOW[iDay][iLayer]/pixels_LOW;
			this.MeHg_soil_LOW[iDay][iLayer] = this.MeHg_soil_LOW[iDay][iLayer]/pixels_LOW;
			this.THg_soil_WET[iDay][iLayer] = this.THg_soil_WET[iDay][iLayer]/pixels_WET;
			this.MeHg_soil_WET[iDay][iLayer] = this.MeHg_soil_WET[iDay][iLayer]/pixels_WET;
		}
	}

	/**
	 * All five lateral-flow callbacks throw UnsupportedOperationException; this model moves its
	 * layered pools only through doTransportCell.
	 */
	@Override
	public void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement ILateralFlow").toString() );
	}


	@Override
	public void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement ILateralFlow").toString() );
	}


	@Override
	public void lateralFlow(int iCell, int adjacentDirection, double ww, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement ILateralFlow").toString() );
	}


	@Override
	public void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement ILateralFlow").toString() );
	}
	
	
	@Override
	public void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement ILateralFlow").toString() );
	}


	/**
	 * The three vertical-flow callbacks throw UnsupportedOperationException for the same reason.
	 */
	@Override
	public void verticalFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement IVerticalTransport").toString() );
	}


	@Override
	public void verticalFlow(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement IVerticalTransport").toString() );
	}

    
	@Override
	public void verticalFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        throw new UnsupportedOperationException( new StringBuilder().append(MercuryContaminantModel.class.getSimpleName()).append(" does not implement IVerticalTransport").toString() );
	}
    
   
	/**
	 * No per-step setup is needed before the transport cells.
	 */
	@Override
	public void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // No preparation ahead of doTransportCell(...) is needed for contaminant transport
	}

	
	@Override
	public void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        // No preparation ahead of doTransportCell(...) is needed for contaminant transport
	}

	
	/**
	 * For each layer, computes the dissolved (mobile) share of HgII and MeHg from DOC, humus and
	 * soil binding, and hands each pool to CellTransport with that share. Then, for cells that are
	 * not dependency cells, it adds the losses to the daily series and records lateral outflow in
	 * the cell writer buffers.
	 */
	@Override
	public void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		int layerCount = gS.getLayerCount();
    	// DOC and humus amounts come from the global pools; they are read once per layer and
    	// shared by the HgII and MeHg calculations.
    	SpatialData docPool = gS.getSpatialDataPool( GlobalState.SpatialPool.DOC );
    	SpatialData humusPool = gS.getSpatialDataPool( GlobalState.SpatialPool.HUMUS );
    	
		// Uses the Kd and Soil arrays filled by the most recent doCellStart.
		for(int iLayer=0; iLayer<layerCount;iLayer++) {
			double docAmount = docPool.getValueDbl(iCell, iLayer);
			double humusAmount = humusPool.getValueDbl(iCell, iLayer);
			double kdDoc = this.Kd_Hg_DOC[iLayer];
			double kdSoc = this.Kd_Hg_SOC[iLayer];
			// Soil binding is the soil Kd times the solid mass from getSoilValue; it adds to the
			// denominator only.
			double soilFactor = this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer];
			// Mobile share = (1 + Kd_DOC*DOC) / (1 + Kd_DOC*DOC + Kd_SOC*humus + soil term). With
			// Kd_DOC*DOC = 1, Kd_SOC*humus = 2 and no soil term, that is 2/4 = 0.5; with no DOC,
			// humus or soil binding, it is 1.
			double hgMobileFraction = ( kdDoc * docAmount + 1 ) / (1 + kdDoc * docAmount + kdSoc * humusAmount + soilFactor); 
			double HgT1 = layeredHg.getValueDbl(iCell,iLayer);
	    	// HgT1 and HgT2 hold the pool value before and after the transport call, and are used
	    	// only by the trace below.
	    	CellTransport.CellLayerTransportState hgResults = CellTransport.doTransportCellLayer(iCell, iLayer, stepState.cellWw, hgMobileFraction, this.layeredHg, simEngine, stepState, this.layeredHgLateralOutKeyText, isDependencyCell);
			double HgT2 = layeredHg.getValueDbl(iCell,iLayer);
			
			kdDoc = this.Kd_MeHg_DOC[iLayer];
			kdSoc = this.Kd_MeHg_SOC[iLayer];
			soilFactor = this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer];
			double meHgMobileFraction = ( kdDoc * docAmount + 1 ) / (1 + kdDoc * docAmount + kdSoc * humusAmount + soilFactor); 
			double MeHgT1 = layeredMeHg.getValueDbl(iCell,iLayer);
	    	CellTransport.CellLayerTransportState meHgResults = CellTransport.doTransportCellLayer(iCell, iLayer, stepState.cellWw, meHgMobileFraction, this.layeredMeHg, simEngine, stepState, this.layeredMeHgLateralOutKeyText, isDependencyCell);
			double MeHgT2 = layeredMeHg.getValueDbl(iCell,iLayer);
	    	
	    	// Traces only the outlet cell's top layer in the simulation's start year, at the
	    	// logger's finest level.
	    	if( isTracing 
        		&& iCell == gS.getOutletI() && iLayer==0
        		&& clock.getYear( ) == clock.getStartYear() 
        	) {
	    		// The header is logged once on step 0. Its adjMove column count comes from this
	    		// cell's adjMoveAmounts size, so rows for later steps match only if that size
	    		// stays the same.
	    		if( clock.getStep() == 0 ) {
	    			StringBuilder sb = new StringBuilder( );
	    			sb.append( "Loop" );
	    			sb.append( ",Step" );
	    			sb.append( ",Year" );
	    			sb.append( ",Jday" );
	    			sb.append( ",iCell" );
	    			sb.append( ",iLayer" );
	    			sb.append( ",ww" );
	    			sb.append( ",docAmount" );
	    			sb.append( ",humusAmount" );
	    			sb.append( ",HgT1" );
	    			sb.append( ",hgMobileFraction" );
	    			sb.append( ",Kd_Hg_DOC" );
	    			sb.append( ",Kd_Hg_SOC" );
	    			sb.append( ",Hg_soilFactor" );
	    			sb.append( ",hgResults.lateralMoveAmount");
	    			sb.append( ",hgResults.lossAmount" );
	    			sb.append( ",hgResults.verticalDelta" );
	    			// Adds a key column and a value column for each adjacent move, matching the
	    			// entry loop in the data row below.
	    			for( int i=0; i<hgResults.adjMoveAmounts.size(); ++i) {
		    			sb.append( new StringBuilder().append(",adjMove_k").append(i).toString() );
		    			sb.append( new StringBuilder().append(",adjMove_v").append(i).toString() );
	    			}
	    			sb.append( ",HgT2" );
	    			sb.append( ",MeHgT1" );
	    			sb.append( ",meHgMobileFraction" );
	    			sb.append( ",Kd_MeHg_DOC" );
	    			sb.append( ",Kd_MeHg_SOC" );
	    			sb.append( ",MeHg_SoilFactor" );
	    			sb.append( ",meHgResults.lateralMoveAmount");
	    			sb.append( ",meHgResults.lossAmount" );
	    			sb.append( ",meHgResults.verticalDelta" );
	    			for( int i=0; i<meHgResults.adjMoveAmounts.size(); ++i) {
		    			sb.append( new StringBuilder().append(",adjMove_k").append(i).toString() );
		    			sb.append( new StringBuilder().append(",adjMove_v").append(i).toString() );
	    			}
	    			sb.append( ",MeHgT2" );
					VelmaSimulatorEngine.anonLogger.finest(sb.toString());
	    		}
	    		
    			// One data row per traced step, in the same column order as the header above.
    			StringBuilder sb = new StringBuilder( );
    			sb.append( clock.getLoop() );
    			sb.append( new StringBuilder( ).append( "," ).append( clock.getStep() ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( clock.getYear() ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( clock.getDayOfYear() ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( iCell ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( iLayer ).toString() );
    			sb.append( new StringBuilder(",").append(stepState.cellWw).toString() );
    			sb.append( new StringBuilder(",").append(docAmount).toString() );
    			sb.append( new StringBuilder(",").append(humusAmount).toString() );
    			sb.append( new StringBuilder(",").append(HgT1).toString() );
    			sb.append( new StringBuilder(",").append(hgMobileFraction).toString() );
    			sb.append( new StringBuilder(",").append(this.Kd_Hg_DOC[iLayer]).toString() );
    			sb.append( new StringBuilder(",").append(this.Kd_Hg_SOC[iLayer]).toString() );
    			sb.append( new StringBuilder(",").append(this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]).toString() );
    			sb.append( new StringBuilder(",").append(hgResults.lateralMoveAmount).toString() );
    			sb.append( new StringBuilder(",").append(hgResults.lossAmount).toString() );
    			sb.append( new StringBuilder(",").append(hgResults.verticalDelta).toString() );
    			// Map entries are written in the iteration order of adjMoveAmounts.
    			for( Map.Entry<Integer,Double> kvEntry : hgResults.adjMoveAmounts.entrySet() ) {
	    			sb.append( new StringBuilder(",").append(kvEntry.getKey()).toString() );
	    			sb.append( new StringBuilder(",").append(kvEntry.getValue()).toString() );
    			}
    			sb.append( new StringBuilder( ).append( "," ).append( HgT2 ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( MeHgT1 ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( meHgMobileFraction ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( this.Kd_MeHg_DOC[iLayer] ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( this.Kd_MeHg_SOC[iLayer] ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer] ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( meHgResults.lateralMoveAmount ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( meHgResults.lossAmount ).toString() );
    			sb.append( new StringBuilder( ).append( "," ).append( meHgResults.verticalDelta ).toString() );
    			for( Map.Entry<Integer,Double> kvEntry : meHgResults.adjMoveAmounts.entrySet() ) {
	    			sb.append( new StringBuilder(",").append(kvEntry.getKey()).toString() );
	    			sb.append( new StringBuilder(",").append(kvEntry.getValue()).toString() );
    			}
    			sb.append( new StringBuilder( ).append( "," ).append( MeHgT2 ).toString() );
				VelmaSimulatorEngine.anonLogger.finest(sb.toString());
        	}
	    	
			// Dependency cells still move mass, but their losses and lateral outflow are not added
			// here, so each cell contributes to the daily totals once.
			if(!isDependencyCell) {
				int iDay = clock.getZeroBasedDayOfYear();
				// Loss from every layer is summed into the single value of the non-layered series;
				// doTransportStepEnd then divides by the sid count.
				this.dailyLossHg.addToValue(iDay, 0, hgResults.lossAmount); // Sums loss from each layer
				simEngine.cellWriterMgr.setDayBuffers( clock, gS, iCell, iLayer, this.layeredHgLateralOutKeyText, hgResults.lateralMoveAmount); 
				this.dailyLossMeHg.addToValue(iDay, 0, meHgResults.lossAmount); // Sums loss from each layer
				simEngine.cellWriterMgr.setDayBuffers( clock, gS, iCell, iLayer, this.layeredMeHgLateralOutKeyText, meHgResults.lateralMoveAmount ); 
			}
		}
	}

	
	/**
	 * No per-cell cleanup is needed after transport.
	 */
	@Override
	public void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        // No clean-up following doTransportCell(...) calls is needed for contaminant transport
	}

	
	/**
	 * Converts the day's summed transport losses into per-sid-cell means; this has to run once,
	 * after all transport cells, or the mean would be divided more than once.
	 */
	@Override
	public void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		double dSidCount = gS.getSidCount(); 
		this.dailyLossHg.divideValueBy(iDay, 0, dSidCount);
		this.dailyLossMeHg.divideValueBy(iDay, 0, dSidCount);
	}

    
    
/*
 *  ================================================================================================
 *  UTILITY FUNCTIONS
 *  ================================================================================================
 */
	/**
	 * Returns a readable list of the user specified and calculated parameters for the given run. Used to write out the "Mercury_Parameters.txt" file.
	 * @param gS
	 */
	public List<String> reportConfiguration(GlobalState gS)
	{
		// Builds the lines of Mercury_Parameters.txt: the run index, the rate constants (table
		// rows or scalars), the Kd and Soil values per soil type in use, and watershed totals.
		List<String> textLines = new ArrayList<>( );
        int nlayers = gS.getLayerCount();
        
        // The first line marks which run this report belongs to.
        textLines.add(new StringBuilder().append("==== ").append(gS.run_index).toString());
		textLines.add("#### Demethylation and Methylation Rate Constants");
		// With a table loaded, each row is printed by map id; otherwise the six scalar rate
		// constants are printed.
		if( this.dmRates != null ) {
			List<Integer> dmIDs = new ArrayList<>( this.dmRates.keySet() );
			// Map ids are sorted because the HashMap key order is not numeric.
			dmIDs.sort(Integer::compare);
			for(int iRates : dmIDs) {
				DmRateConstants dmrc = this.dmRates.get(iRates);
				final String dRatesText = arrayToText( nlayers, i -> dmrc.getDemethylRateConstant(i) );
				final String mRatesText = arrayToText( nlayers, i -> dmrc.getMethylRateConstant(i) );
				String fmt = "*** Map ID=%1$s Category Name=%2$s  Demethylation Rate Constants=%3$s  Methylation Rate Constants=%4$s";
				textLines.add( String.format(fmt, dmrc.getMapId(), dmrc.getKeyName(), dRatesText, mRatesText) );
			}
		}
		else {
	        textLines.add(new StringBuilder().append("Demethylation Rate Constant (day-1) = ").append(Demethyl_rate_constant).toString());
	        textLines.add(new StringBuilder().append("Demethylation Rate Constant Layer 2 (day-1) = ").append(Demethyl_rate_constant_lay2).toString());
	        textLines.add(new StringBuilder().append("Demethylation Rate Constant Layer 2 Wetlands (day-1) = ").append(Demethyl_rate_constant_lay2_WET).toString());
	        textLines.add(new StringBuilder().append("Demethylation Rate Constant Layer 2 Uplands (day-1) = ").append(Demethyl_rate_constant_lay2_Uplands).toString());
	        textLines.add(new StringBuilder().append("Methylation Rate Constant (day-1) = ").append(Methyl_rate_constant).toString());
	        textLines.add(new StringBuilder().append("Methylation Rate Constant Wetlands (day-1) = ").append(Methyl_rate_constant_WET).toString());
		}
        textLines.add(new StringBuilder().append("Reduction Rate Constant (per-day) = ").append(Reduction_rate_constant).toString());

		textLines.add("#### Kd and Soil Factors, by Soil Type");
		// Recomputes Kd and Soil per in-use soil with the same getKdValue and getSoilValue that
		// doCellStart uses, so the report matches the values the simulation applies.
		for( int iSoil : gS.getInUseSoilIds() ) {
			SoilParameters soil = gS.availableSoils.get(iSoil);
			textLines.add( String.format("*** Soil ID=%1$s Name=%2$s LayerThickness(mm)=%3$s", soil.getUniqueId(), soil.getUniqueName(),
					/*layerThicknesses=*/ arrayToText(nlayers, i -> soil.getLayerThickness(i))
					) );
			
			textLines.add( String.format("Kd_Hg_DOC_exponent=%1$s  Kd_Hg_DOC=%2$s", Kd_Hg_DOC_exponent,
					arrayToText(nlayers, i -> getKdValue(i, Kd_Hg_DOC_exponent, soil))
					) );
			textLines.add( String.format("Kd_Hg_SOC_exponent=%1$s  Kd_Hg_SOC=%2$s", Kd_Hg_SOC_exponent,
					arrayToText(nlayers, i -> getKdValue(i, Kd_Hg_SOC_exponent, soil))
					) );
			textLines.add( String.format("Kd_Hg_Soil_exponent=%1$s  Kd_Hg_Soil=%2$s", Kd_Hg_Soil_exponent,
					arrayToText(nlayers, i -> getKdValue(i, Kd_Hg_Soil_exponent, soil))
					) );
			
			textLines.add( String.format("Kd_MeHg_DOC_exponent=%1$s  Kd_MeHg_DOC=%2$s", Kd_MeHg_DOC_exponent,
					arrayToText(nlayers, i -> getKdValue(i, Kd_MeHg_DOC_exponent, soil))
					) );
			textLines.add( String.format("Kd_MeHg_SOC_exponent=%1$s  Kd_MeHg_SOC=%2$s", Kd_MeHg_SOC_exponent,
					arrayToText(nlayers, i -> getKdValue(i, Kd_MeHg_SOC_exponent, soil))
					) );
			textLines.add( String.format("Kd_MeHg_Soil_exponent=%1$s  Kd_MeHg_Soil=%2$s", Kd_MeHg_Soil_exponent,
					arrayToText(nlayers, i -> getKdValue(i, Kd_MeHg_Soil_exponent, soil))
					) );
			
			textLines.add( String.format("Bulk_Density=%1$s  Soil=%2$s", Bulk_Density,
					arrayToText(nlayers, i -> getSoilValue(i, Bulk_Density, soil))
					) );

		}
		
        textLines.add("#### Watershed Info");
		textLines.add(new StringBuilder().append("Channel Threshold = ").append(gS.cht).toString());
        textLines.add(new StringBuilder().append("Number of Pixels in watershed = ").append(gS.getSidCount()).toString());
		textLines.add(new StringBuilder().append("Average Daily Rain = ").append(meanRain).toString());
		// Drainage area in km2 is the cell count times the cell area divided by 1e6; 1000 cells of
		// side 30 give 1000*900/1e6 = 0.9.
		float drainage = gS.getSidCount()*gS.cell*gS.cell/1000000f;
		textLines.add(new StringBuilder().append("Drainage Area (km^2) = ").append(drainage).toString());

		return textLines;
	}
	/**
	 * Formats values 0 to valsCount-1 as "[a, b, c]"; a count of zero gives "[]".
	 */
	private static String arrayToText(int valsCount, Function<Integer,Number> fvalue) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for( int i=0; i<valsCount; ++i ) {
			if( i > 0 ) sb.append(", ");
			sb.append(fvalue.apply(i));
		}
		sb.append("]");
		return sb.toString();
	}


	/**
	 * Writes one CSV row for each day of the current year, opening the file and writing the header
	 * on the first call. Values come from this model's daily series and per-day arrays and from
	 * GlobalState's daily series. Any exception is printed, logged with the day reached, and
	 * closes the writer.
	 */
	public void writePerDayResults( ISimulatorClock clock, GlobalState gS ) {
		int iDay = -1;
		String fileName = "Mercury_DailyResults.csv";
		try {
			int sidCount = gS.getSidCount();

			// Converts the band sums using the outlet cell's soil layer thicknesses, so every band
			// uses the same per-layer factor.
			int sampleIndex = gS.getOutletI();
			// Fixed multiplier applied to each day's runoff for the runoff_cfs column, built from
			// the sid count, the square of the cell size and the two constants shown.
			float mmd_to_cfs = gS.getSidCount()*gS.cell*gS.cell*(float)35.314667/(float)86400000;
			float conversionVals[] = new float[4];
	    	SoilParameters soil = gS.getSoilAt( sampleIndex );
			// Inverse of the setup conversion in initializeForRun: multiplying g/m2 by
			// 1e6/(Bulk_Density*thickness/1000) gives ug/kg, so 0.0106 g/m2 in a 100 mm layer at
			// 2650 reads back as about 40 ug/kg.
			conversionVals[0] = 1000000/(Bulk_Density*(soil.getLayerThickness(0)/(float)1000));
			conversionVals[1] = 1000000/(Bulk_Density*(soil.getLayerThickness(1)/(float)1000));
			conversionVals[2] = 1000000/(Bulk_Density*(soil.getLayerThickness(2)/(float)1000));
			conversionVals[3] = 1000000/(Bulk_Density*(soil.getLayerThickness(3)/(float)1000));

			// A null writer means the file has not been opened yet (or closeAllOutputFiles
			// released it); FileOutputStream truncates any existing file, and the header is
			// written again.
			if (this.woutPerDayData == null) {
				FileOutputStream ostrm = new FileOutputStream(gS.getOutputFullName(fileName));
                woutPerDayData = new PrintWriter(ostrm);	
        		StringBuilder sb = new StringBuilder( );
        		sb.append( "\"Loop\"" );
        		sb.append( ",\"Step\"" );
        		sb.append( ",\"Year\"" );
        		sb.append( ",\"Day\"" );
        		sb.append( ",\"Mercury_runoff_THg_ng_L\"" );
        		sb.append( ",\"Mercury_runoff_MeHg_ng_L\"" );
        		sb.append( ",\"runoff\"" );
        		sb.append( ",\"runoff_cfs\"" );
        		sb.append( ",\"din_runoff_g_m2\"" );
        		sb.append( ",\"don_runoff_g_m2\"" );
        		sb.append( ",\"doc_runoff_g_m2\"" );
        		sb.append( ",\"Hg_dep_ng_m2\"" );
        		sb.append( ",\"MeHg_dep_ng_m2\"" );
        		sb.append( ",\"Hg_methyl_ng_m2\"" );
        		sb.append( ",\"MeHg_demethyl_ng_m2\"" );
        		sb.append( ",\"MeHg_demethyl_lay2_ng_m2\"" );
        		sb.append( ",\"Hg_red_ng_m2\"" );
        		sb.append( ",\"4_lay_Hg_Litterfall_total\"" );
        		sb.append( ",\"ET_total\"" );
        		sb.append( ",\"VSA\"" );
        		sb.append( ",\"Surface_runoff\"" );

        		// Header and data columns must stay in the same order and number; each
        		// appendCsvHeaderSequence call here pairs with one append call at the same
        		// position in the row loop.
        		appendCsvHeaderSequence( sb, "Subsurface_runoff", 4 );

        		sb.append( ",\"HgII_total_flux_from_dep_ng_m2\"" );
        		sb.append( ",\"Rain\"" );
        		
        		appendCsvHeaderSequence( sb, "DOC_soilpool", 4 );
        		sb.append( ",\"4_lay_DOC_soilpool_Total\"" );
        		appendCsvHeaderSequence( sb, "DON_soilpool", 4 );
        		sb.append( ",\"4_lay_DON_soilpool_Total\"" );
        		appendCsvHeaderSequence( sb, "NH4_soilpool", 4 );
        		sb.append( ",\"4_lay_NH4_soilpool_Total\"" );
        		appendCsvHeaderSequence( sb, "NO3_soilpool", 4 );
        		sb.append( ",\"4_lay_NO3_soilpool_Total\"" );
        		appendCsvHeaderSequence( sb, "HgII_soilpool", 4 );
        		appendCsvHeaderSequence( sb, "MeHg_soilpool", 4 );
        		appendCsvHeaderSequence( sb, "SOC_soilpool", 4 );
        		sb.append( ",\"4_lay_SOC_soilpool_Total\"" );

        		sb.append( ",\"%_stream_in_watershed\"" );
        		
        		appendCsvHeaderSequence( sb, "Upland_THg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Upland_MeHg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Midland_THg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Midland_MeHg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Lowland_THg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Lowland_MeHg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Wetland_THg_ug_kg", 4 );
        		appendCsvHeaderSequence( sb, "Wetland_MeHg_ug_kg", 4 );
        		
        		sb.append( ",\"biomasspool\"" );
        		woutPerDayData.println( sb.toString() );
			}
			// Layered subsurface runoff series, read per layer for the four Subsurface_runoff
			// columns.
			TemporalData subsurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText()); 
			int curLoop = clock.getLoop()+1;
			int curYear = clock.getYear();
			// The Step column counts days from the start year: in the first year it starts at 0,
			// and in later years at SimulatorClock.getDayCount(syear, curYear-1).
			int startAt = gS.syear == curYear ? 0 : SimulatorClock.getDayCount(gS.syear, curYear-1);
			// Emits as many rows as the clock reports days in this year, reading array rows 0 to
			// emitCount-1.
			int emitCount = clock.getDaysInYear();
			for(iDay=0; iDay<emitCount; iDay++) {
				int iNow = startAt + iDay;
				float runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText()).getLayeredSumFlt(iDay);
				float qtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText()).getLayeredSumFlt(iDay);
				float qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText()).getLayeredSumFlt(iDay);
				float qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).getLayeredSumFlt(iDay);
				float allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText()).getLayeredSumFlt(iDay);
				float vsa = gS.getDailyData(GlobalState.Daily.VSA.getKeyText()).getLayeredSumFlt(iDay);
				float surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText()).getLayeredSumFlt(iDay);
				float allDoc = gS.getDailyData(GlobalState.Daily.DOC.getKeyText()).getLayeredSumFlt(iDay);
				float allDon = gS.getDailyData(GlobalState.Daily.DON.getKeyText()).getLayeredSumFlt(iDay);
				float allNh4 = gS.getDailyData(GlobalState.Daily.NH4.getKeyText()).getLayeredSumFlt(iDay);
				float allNo3 = gS.getDailyData(GlobalState.Daily.NO3.getKeyText()).getLayeredSumFlt(iDay);
				float allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText()).getLayeredSumFlt(iDay);
				float allRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText()).getLayeredSumFlt(iDay);
                
        		StringBuilder sb = new StringBuilder( );
        		sb.append( curLoop );
        		sb.append( new StringBuilder( ).append( "," ).append( iNow ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( curYear ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( iDay+1 ).toString() );
        		// Total mercury concentration in runoff: (HgII loss + MeHg loss) in g times 1e9,
        		// divided by runoff; a day with zero runoff gives Infinity or NaN in this column
        		// and the next.
        		sb.append( new StringBuilder( ).append( "," ).append( (dailyLossHg.getLayeredSumFlt(iDay)*1000000000+dailyLossMeHg.getLayeredSumFlt(iDay)*1000000000)/runoff ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( dailyLossMeHg.getLayeredSumFlt(iDay)*1000000000/runoff ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( runoff ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( runoff * mmd_to_cfs ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( qtDin ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( qtDon ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( qtDoc ).toString() );
        		// Layer-0 deposition, methylation, demethylation and reduction means are scaled by
        		// 1E09 from g/m2, and demethylation is reported for layers 0 and 1.
        		sb.append( new StringBuilder( ).append( "," ).append( 1E09 * LayMeanHgDep[iDay][0] ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( 1E09 * LayMeanMeHgDep[iDay][0] ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( 1E09 * LayMeanHgMethyl[iDay][0] ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( 1E09 * LayMeanHgDemethyl[iDay][0] ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( 1E09 * LayMeanHgDemethyl[iDay][1] ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( 1E09 * LayMeanHgRed[iDay][0] ).toString() );
        		// Litterfall is reported as the sum of the four layer means without unit scaling.
        		sb.append( new StringBuilder( ).append( "," ).append( LayMeanHgLit[iDay][0]+LayMeanHgLit[iDay][1]+LayMeanHgLit[iDay][2]+LayMeanHgLit[iDay][3] ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( allEt ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append(  vsa ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( surfaceRunoff ).toString() );
        		
        		// Reads the series at the day-of-year index iDay for the first four layers.
        		appendCsvTextSequenceLayerPrimary( sb, subsurfaceRunoff, 4, iDay );
        		
        		sb.append( new StringBuilder( ).append( "," ).append( VSA_Hg_Concentration[iDay] * 1E09 ).toString() );
        		sb.append( new StringBuilder( ).append( "," ).append( allRain ).toString() );
        		
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanDOC, 4, iDay );
        		sb.append( new StringBuilder( ).append( "," ).append( allDoc ).toString() );
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanDON, 4, iDay );
        		sb.append( new StringBuilder( ).append( "," ).append( allDon ).toString() );
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanNitrogen, 4, iDay );
        		sb.append( new StringBuilder( ).append( "," ).append( allNh4 ).toString() );
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanNitrate, 4, iDay );
        		sb.append( new StringBuilder( ).append( "," ).append( allNo3 ).toString() );
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanHg, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanMeHg, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, LayMeanSOC, 4, iDay );
        		sb.append( new StringBuilder( ).append( "," ).append( allHumus ).toString() );
        		// Percentage of sid cells: 100 times fsc_day over the sid count.
        		sb.append( new StringBuilder( ).append( "," ).append( 100 * fsc_day[iDay] / sidCount ).toString() );

        		// The band means from doStepEnd are scaled here by the per-layer conversion
        		// factors into ug/kg.
        		appendCsvTextSequenceLayerSecondary( sb, THg_soil_UP, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, MeHg_soil_UP, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, THg_soil_MID, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, MeHg_soil_MID, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, THg_soil_LOW, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, MeHg_soil_LOW, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, THg_soil_WET, conversionVals, 4, iDay );
        		appendCsvTextSequenceLayerSecondary( sb, MeHg_soil_WET, conversionVals, 4, iDay );
                
                sb.append( new StringBuilder( ).append( "," ).append( gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText()).getLayeredSumFlt(iDay) ).toString() );
                
        		
        		
        		woutPerDayData.println( sb.toString() );
			}   
			// PrintWriter swallows IOExceptions, so checkError is the only way to detect a failed
			// write; throwing here sends control to the shared handler below.
			if( woutPerDayData.checkError()) {
				throw new java.io.IOException();
			}
		}
		catch( Exception ex )
		{
			// On failure, iDay names the day being written, or -1 if the failure came before the
			// row loop.
			ex.printStackTrace();
			String warnMsg = new StringBuilder( ).append( "Caught an exception trying to write daily results at Day=" ).append( iDay ).toString();
			VelmaSimulatorEngine.anonLogger.warning(warnMsg);
			warnMsg = new StringBuilder( ).append( "Results file \"" ).append( fileName ).append( "\" may be missing or incomplete." ).toString();
			VelmaSimulatorEngine.anonLogger.warning(warnMsg);
			// Closes the writer after a failure so the file handle is released.
			if (this.woutPerDayData != null) {
				this.woutPerDayData.close();
			}				
		}
	}
	
	

	/**
	 * Closes and clears the writer; a later writePerDayResults call would reopen and truncate the
	 * file.
	 */
	public void closeAllOutputFiles( ) 
	{
		if (this.woutPerDayData != null) {
			this.woutPerDayData.close();
			this.woutPerDayData = null;
		}
	}
	/**
	 * Adds one header cell per layer, such as ",DOC_soilpool_Layer1" through Layer4 for nlayer =
	 * 4; with nlayer = 1 the single cell has no suffix, and with 0 nothing is added.
	 */
	private static void appendCsvHeaderSequence( StringBuilder sbCsv, String prefix, int nlayer  ) {
		for (int iLayer = 0; iLayer < nlayer; ++iLayer) {
    		String layerText = nlayer < 2 ? "" : new StringBuilder( ).append( "_Layer" ).append( 1+iLayer ).toString();
    		sbCsv.append( new StringBuilder( ).append( "," ).append( prefix ).append( layerText ).toString() );	
		}
	}
	/**
	 * Appends one comma-prefixed value per layer for the day index iNow from a TemporalData
	 * series.
	 */
	private static void appendCsvTextSequenceLayerPrimary( StringBuilder sbCsv, TemporalData data, int nlayer, int iNow ) {
		for(int iLayer=0; iLayer<nlayer; iLayer++) {
			sbCsv.append( new StringBuilder( ).append( "," ).append( data.getValueFlt(iNow, iLayer) ).toString() );	
		}
	}	
	/**
	 * Same as the primary form, but reads a day row of a float[iDay][layer] array.
	 */
	private static void appendCsvTextSequenceLayerSecondary( StringBuilder sbCsv, float[][] data, int nlayer, int iNow ) {
		for(int iLayer=0; iLayer<nlayer; iLayer++) {
			sbCsv.append( new StringBuilder( ).append( "," ).append( data[iNow][iLayer] ).toString() );	
		}
	}	
	/**
	 * Multiplies each layer's value by the matching conversion factor before appending;
	 * conversionVals must have at least nlayer entries.
	 */
	private static void appendCsvTextSequenceLayerSecondary( StringBuilder sbCsv, float[][] data, float[] conversionVals, int nlayer, int iNow ) {
		for(int iLayer=0; iLayer<nlayer; iLayer++) {
			sbCsv.append( new StringBuilder( ).append( "," ).append( conversionVals[iLayer]*data[iNow][iLayer] ).toString() );	
		}
	}	
	
	/**
	 * Lazily opened by writePerDayResults and kept open across calls, so each year's rows are
	 * appended to the same file until closeAllOutputFiles.
	 */
	private PrintWriter woutPerDayData;

	
	/**
	 * Identifies the instance by class name and its three uniqueness settings, which are the
	 * values the configuration warnings require to be distinct.
	 */
	@Override
	public String toString() {
		return String.format("{%1$s uniqueName=%2$s uniqueId=%3$s uniqueSequenceId=%4$s}", MercuryContaminantModel.class.getName(), this.uniqueName, this.uniqueId, this.uniqueSequenceId);
	}
	
}
