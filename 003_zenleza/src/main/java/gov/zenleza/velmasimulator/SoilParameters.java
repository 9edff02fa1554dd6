package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The parameters of one soil type: its identity, the column depth and how it is split into the
 * four soil layers, the hydraulic values, and the soil-specific nitrification, denitrification and
 * humus values. The configuration holds one "soil" group per soil type; its properties are the
 * {@link Calibration} members below, keyed by field or method name.
 * <p>
 * A soil is used in three steps: {@link #initialize(Properties)} sets the parameters,
 * {@link #initializeForRun(GlobalState)} derives the per-layer values from them, and the models
 * then read the per-layer getters. Until the second step every per-layer value is 0.
 * <p>
 * The static texture tables hold the values the legacy inputs (a texture index "stty" in
 * VelmaInputs.properties) stand for. They are indexed by the one-based texture number, so entry 0
 * is unused; {@link #soilTextureNames} is zero-based.
 */
public class SoilParameters {

	/** Soil layers of every cell. */
	public static final int LAYER_COUNT = 4;

	/** Drainage at field capacity, as a fraction of the drainage of a saturated layer. */
	private static final double FIELD_CAPACITY_DRAINAGE_FRACTION = 0.01;

	/** Mineral particle density (g/cm^3) behind the porosity of a given bulk density. */
	private static final double PARTICLE_DENSITY = 2.65;

	/**
	 * The legacy soil texture names; texture number n is entry n - 1. The names are also used as
	 * configuration sub-keys, so they are plain XML element names.
	 */
	public static final List<String> soilTextureNames = Collections.unmodifiableList(Arrays.asList(
		"Sand",
		"Loamy_Sand",
		"Sandy_Loam",
		"Loam",
		"Silt_Loam",
		"Sandy_Clay_Loam",
		"Clay_Loam",
		"Silty_Clay_Loam",
		"Sandy_Clay",
		"Silty_Clay",
		"Clay"));

	/** Total porosity (fraction) by texture number (Rawls, Brakensiek and Saxton 1982). */
	public static final float[] tsa = new float[] {
		0f, 0.437f, 0.437f, 0.453f, 0.463f, 0.501f, 0.398f, 0.464f, 0.471f, 0.430f, 0.479f, 0.475f };

	/** Volumetric water content (fraction) at field capacity, -33 kPa, by texture number (same source). */
	public static final float[] tfc = new float[] {
		0f, 0.091f, 0.125f, 0.207f, 0.270f, 0.330f, 0.255f, 0.318f, 0.366f, 0.339f, 0.387f, 0.396f };

	/** Volumetric water content (fraction) at the wilting point, -1500 kPa, by texture number (same source). */
	public static final float[] twp = new float[] {
		0f, 0.033f, 0.055f, 0.095f, 0.117f, 0.133f, 0.148f, 0.197f, 0.208f, 0.239f, 0.250f, 0.272f };

	/**
	 * Saturated hydraulic conductivity (mm/day) by texture number: the same source's cm/h values
	 * times 240.
	 */
	public static final float[] tks = new float[] {
		0f, 5040.0f, 1466.4f, 621.6f, 316.8f, 163.2f, 103.2f, 55.2f, 36.0f, 28.8f, 21.6f, 14.4f };

	/**
	 * Bulk density (g/cm^3) by texture number: 2.65 * (1 - tsa), rounded to two decimals, the
	 * relation between porosity and bulk density that the nitrogen models use.
	 */
	public static final float[] tBulkDensity = new float[] {
		0f, 1.49f, 1.49f, 1.45f, 1.42f, 1.32f, 1.60f, 1.42f, 1.40f, 1.51f, 1.38f, 1.39f };

	/*
	 * Coefficients a, b, c, d of the nitrification water-filled pore space function (see
	 * getNitrificationWfpsEffect) by texture number: the coarse-soil set (Parton et al. 1996) for
	 * the sandy textures 1 to 3, the medium and fine-soil set for the others.
	 */
	public static final float[] tNitrificationWfpsCoeff0 = new float[] {
		0f, 0.55f, 0.55f, 0.55f, 0.60f, 0.60f, 0.60f, 0.60f, 0.60f, 0.60f, 0.60f, 0.60f };
	public static final float[] tNitrificationWfpsCoeff1 = new float[] {
		0f, 1.70f, 1.70f, 1.70f, 1.27f, 1.27f, 1.27f, 1.27f, 1.27f, 1.27f, 1.27f, 1.27f };
	public static final float[] tNitrificationWfpsCoeff2 = new float[] {
		0f, -0.007f, -0.007f, -0.007f, 0.0012f, 0.0012f, 0.0012f, 0.0012f, 0.0012f, 0.0012f, 0.0012f, 0.0012f };
	public static final float[] tNitrificationWfpsCoeff3 = new float[] {
		0f, 3.22f, 3.22f, 3.22f, 2.84f, 2.84f, 2.84f, 2.84f, 2.84f, 2.84f, 2.84f, 2.84f };

	/**
	 * How the water-filled pore space inflection of the denitrification function is found.
	 */
	public static enum DenitrificationSoilCondition {
		/**
		 * Undisturbed soil: the inflection is computed from the respiration and the gas
		 * diffusivity; 9.0 is its value without respiration.
		 */
		INTACT(9.0);

		private final double xInflection;

		private DenitrificationSoilCondition(double xInflection) {
			this.xInflection = xInflection;
		}

		/**
		 * The water-filled pore space (percent / 10) at which the denitrification function turns.
		 */
		public double getXinflection() {
			return xInflection;
		}
	}

	/**
	 * The daily values kept per soil type: summed over the sampled cells and then averaged per
	 * cell.
	 */
	public static enum Daily {
		HUMUS("Humus_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL);

		private final String columnText;
		private final String unitsText;
		private final int layerCount;
		private final TemporalData.ValueContext valueContext;

		private Daily(String columnText, String unitsText, int layerCount, TemporalData.ValueContext valueContext) {
			this.columnText = columnText;
			this.unitsText = unitsText;
			this.layerCount = layerCount;
			this.valueContext = valueContext;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Parameters
	///////////////////////////////////////////////////////////////////////////

	@Description("The name of this soil type; it is also the configuration sub-key of its group.")
	@Calibration
	private String uniqueName = "";

	@Description("The id of this soil type, as it appears in the soil id map.")
	@Calibration
	private int uniqueId;

	@Description("Depth of the whole soil column, in mm; the layer weights split it into the layer thicknesses.")
	@InitializationDefault("1000.0")
	@Calibration
	private float soilColumnDepth;

	private final float[] layerWeights = new float[LAYER_COUNT];

	@Description("Saturated hydraulic conductivity at the surface, in mm/day.")
	@InitializationDefault("621.6")
	@Calibration
	private float surfaceKs;

	@Description("Exponential decay (1/mm) of the vertical saturated conductivity with depth below the surface.")
	@InitializationDefault("0.0015")
	@Calibration
	private float ksVerticalExponentialDecayFactor;

	@Description("Exponential decay (1/mm) of the lateral saturated conductivity with depth below the surface.")
	@InitializationDefault("0.002")
	@Calibration
	private float ksLateralExponentialDecayFactor;

	@Description("Total porosity, as a fraction of the soil volume.")
	@InitializationDefault("0.453")
	@Calibration
	private float porosityFraction;

	@Description("Volumetric water content at field capacity, as a fraction of the soil volume.")
	@InitializationDefault("0.207")
	@Calibration
	private float fieldCapacity;

	@Description("Volumetric water content at the wilting point, as a fraction of the soil volume.")
	@InitializationDefault("0.095")
	@Calibration
	private float wiltPoint;

	@Description("Bulk density, in g/cm^3.")
	@InitializationDefault("1.45")
	@Calibration
	private float bulkDensity;

	@Description("Carbon to nitrogen ratio of the soil humus, used to report humus carbon.")
	@InitializationDefault("20.0")
	@Calibration
	private float humusCtoN;

	@Description("Fraction of the decomposed humus nitrogen that is nitrified (Del Grosso nitrification).")
	@InitializationDefault("0.2")
	@Calibration
	private double nitrificationK1;

	@Description("Maximum daily fraction of the NH4 pool that is nitrified (Del Grosso nitrification).")
	@InitializationDefault("0.1")
	@Calibration
	private double nitrificationKmax;

	@Description("Fraction of the nitrified nitrogen that leaves as N2O.")
	@InitializationDefault("0.02")
	@Calibration
	private double nitrificationToN2o;

	@Description({"Coefficient a of the nitrification water-filled pore space function:",
		"the water-filled pore space fraction at which the function is 1."})
	@InitializationDefault("0.55")
	@Calibration
	private double nitrificationWfpsCoeff0;

	@Description({"Coefficient b of the nitrification water-filled pore space function:",
		"one end of its water-filled pore space range."})
	@InitializationDefault("1.70")
	@Calibration
	private double nitrificationWfpsCoeff1;

	@Description({"Coefficient c of the nitrification water-filled pore space function:",
		"the other end of its water-filled pore space range."})
	@InitializationDefault("-0.007")
	@Calibration
	private double nitrificationWfpsCoeff2;

	@Description("Coefficient d of the nitrification water-filled pore space function: its shape exponent.")
	@InitializationDefault("3.22")
	@Calibration
	private double nitrificationWfpsCoeff3;

	@Description("Soil pH, which scales nitrification.")
	@InitializationDefault("6.0")
	@Calibration
	private double pH;

	private DenitrificationSoilCondition denitrificationSoilCondition = DenitrificationSoilCondition.INTACT;

	///////////////////////////////////////////////////////////////////////////
	// Per-layer values, derived by initializeForRun
	///////////////////////////////////////////////////////////////////////////

	private final float[] layerThickness = new float[LAYER_COUNT];
	private final float[] layerPorosity = new float[LAYER_COUNT];
	private final float[] layerFieldCapacity = new float[LAYER_COUNT];
	private final float[] layerWiltPoint = new float[LAYER_COUNT];
	private final float[] layerBulkDensity = new float[LAYER_COUNT];
	private final float[] layerSaturationMoisture = new float[LAYER_COUNT];
	private final float[] layerKsVertical = new float[LAYER_COUNT];
	private final float[] layerKsLateral = new float[LAYER_COUNT];
	private final double[] layerBv1 = new double[LAYER_COUNT];
	private final double[] layerBv2 = new double[LAYER_COUNT];
	private final double[] layerBl1 = new double[LAYER_COUNT];
	private final double[] layerBl2 = new double[LAYER_COUNT];

	private final Map<Daily, TemporalData> dailyData = new EnumMap<>(Daily.class);

	/**
	 * An empty soil; every per-layer value is 0 until it is initialized.
	 */
	public SoilParameters() {
	}

	@Description("Fractions of the soil column depth given to layers 1 to 4, comma-separated, e.g. \"0.25, 0.25, 0.25, 0.25\".")
	@InitializationDefault("0.25, 0.25, 0.25, 0.25")
	@Calibration
	public void setSoilLayerWeights(String propertyText) {
		String[] tokens = propertyText.trim().split("\\s*,\\s*");
		if (tokens.length != LAYER_COUNT) {
			throw new IllegalArgumentException("setSoilLayerWeights needs " + LAYER_COUNT + " weights: \"" + propertyText + "\"");
		}
		for (int iLayer = 0; iLayer < LAYER_COUNT; iLayer++) {
			layerWeights[iLayer] = Float.parseFloat(tokens[iLayer]);
		}
	}

	@Description("How the denitrification water-filled pore space inflection is found: INTACT.")
	@InitializationDefault("INTACT")
	@Calibration
	public void setDenitrificationSoilCondition(String propertyText) {
		denitrificationSoilCondition = DenitrificationSoilCondition.valueOf(propertyText.trim());
	}

	/**
	 * Sets the parameters from the soil group's properties; a parameter the properties lack takes
	 * its default.
	 */
	public void initialize(Properties soilProps) {
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, soilProps);
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Soil parameters \"" + uniqueName + "\" cannot be initialized", ex);
		}
	}

	/**
	 * Derives the per-layer values from the parameters and clears the daily values. The layers
	 * share the column porosity, field capacity, wilting point and bulk density; their thickness is
	 * their weight of the column depth, and their conductivities are the surface value decayed
	 * exponentially and averaged over the layer's depth range.
	 *
	 * @param gS the global state of the run; the soil values do not depend on it.
	 */
	public void initializeForRun(GlobalState gS) {
		float layerTop = 0f;
		for (int iLayer = 0; iLayer < LAYER_COUNT; iLayer++) {
			float thickness = soilColumnDepth * layerWeights[iLayer];
			layerThickness[iLayer] = thickness;
			layerPorosity[iLayer] = porosityFraction;
			layerFieldCapacity[iLayer] = fieldCapacity;
			layerWiltPoint[iLayer] = wiltPoint;
			layerBulkDensity[iLayer] = bulkDensity;
			layerSaturationMoisture[iLayer] = porosityFraction * thickness;
			layerKsVertical[iLayer] = (float) getLayerAverageKs(layerTop, thickness, ksVerticalExponentialDecayFactor);
			layerKsLateral[iLayer] = (float) getLayerAverageKs(layerTop, thickness, ksLateralExponentialDecayFactor);

			double[] drainageShape = getDrainageShape(fieldCapacity / porosityFraction);
			layerBv1[iLayer] = drainageShape[0];
			layerBv2[iLayer] = drainageShape[1];
			layerBl1[iLayer] = drainageShape[0];
			layerBl2[iLayer] = drainageShape[1];

			layerTop += thickness;
		}

		dailyData.clear();
		for (Daily daily : Daily.values()) {
			dailyData.put(daily, new TemporalData(daily.layerCount, uniqueName + "_" + daily.name(),
				uniqueName + "_" + daily.columnText, daily.unitsText, daily.valueContext,
				TemporalData.AvailabilityContext.CORE, VelmaSimulatorEngine.anonLogger));
		}
	}

	/**
	 * Mean of surfaceKs * exp(-decay * z) over the depths z of [top, top + thickness] (mm).
	 */
	private double getLayerAverageKs(double top, double thickness, double decay) {
		if ((decay == 0.0) || (thickness <= 0.0)) {
			return surfaceKs * Math.exp(-decay * top);
		}
		return surfaceKs * (Math.exp(-decay * top) - Math.exp(-decay * (top + thickness))) / (decay * thickness);
	}

	/**
	 * The shape coefficients b1, b2 of the drainage function used by the water balance,
	 * G(x) = (1 + exp(-x)) / (1 + b1 exp(-b2 x)) - 2 / (1 + b1) of the relative storage x (storage
	 * over saturation storage). G(0) = 0, and the coefficients make G(1) = 1, so a saturated layer
	 * drains at its conductivity, and G(x_fc) = FIELD_CAPACITY_DRAINAGE_FRACTION at the relative
	 * storage x_fc of field capacity, so a layer drains little below it. With b1 large the last
	 * term is negligible, and the two conditions give b2 (1 - x_fc) = 1 + ln((1 + exp(-x_fc)) /
	 * FIELD_CAPACITY_DRAINAGE_FRACTION - 1) and ln(b1) = b2 - 1.
	 */
	private static double[] getDrainageShape(double fieldCapacityRelative) {
		double b2 = (1.0 + Math.log(((1.0 + Math.exp(-fieldCapacityRelative)) / FIELD_CAPACITY_DRAINAGE_FRACTION) - 1.0))
			/ (1.0 - fieldCapacityRelative);
		return new double[] { Math.exp(b2 - 1.0), b2 };
	}

	///////////////////////////////////////////////////////////////////////////
	// Identity
	///////////////////////////////////////////////////////////////////////////

	public String getUniqueName() {
		return uniqueName;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	///////////////////////////////////////////////////////////////////////////
	// Per-layer values
	///////////////////////////////////////////////////////////////////////////

	/** Thickness of the layer, in mm. */
	public float getLayerThickness(int iLayer) {
		return layerThickness[iLayer];
	}

	/** Porosity of the layer, as a fraction of its volume. */
	public float getPorosityFraction(int iLayer) {
		return layerPorosity[iLayer];
	}

	/** Water content of the layer at field capacity, as a fraction of its volume. */
	public float getFieldCapacity(int iLayer) {
		return layerFieldCapacity[iLayer];
	}

	/** Water content of the layer at the wilting point, as a fraction of its volume. */
	public float getWiltPoint(int iLayer) {
		return layerWiltPoint[iLayer];
	}

	/** Bulk density of the layer, in g/cm^3. */
	public float getBulkDensity(int iLayer) {
		return layerBulkDensity[iLayer];
	}

	/** Water the layer holds when saturated: porosity times thickness, in mm. */
	public float getSaturationMoisture(int iLayer) {
		return layerSaturationMoisture[iLayer];
	}

	/** Vertical saturated conductivity of the layer, in mm/day. */
	public float getKsvl(int iLayer) {
		return layerKsVertical[iLayer];
	}

	/** Lateral saturated conductivity of the layer, in mm/day. */
	public float getKsll(int iLayer) {
		return layerKsLateral[iLayer];
	}

	/** Coefficient b1 of the layer's vertical drainage function. */
	public double getBv1(int iLayer) {
		return layerBv1[iLayer];
	}

	/** Coefficient b2 of the layer's vertical drainage function. */
	public double getBv2(int iLayer) {
		return layerBv2[iLayer];
	}

	/** Coefficient b1 of the layer's lateral drainage function. */
	public double getBl1(int iLayer) {
		return layerBl1[iLayer];
	}

	/** Coefficient b2 of the layer's lateral drainage function. */
	public double getBl2(int iLayer) {
		return layerBl2[iLayer];
	}

	/**
	 * Gas diffusivity of the layer relative to free air at the given water-filled pore space
	 * (percent), by the Millington-Quirk relation eps^(10/3) / phi^2, with the porosity phi from
	 * the layer's bulk density and the air-filled porosity eps = phi * (1 - wfps / 100).
	 */
	public double getGasDiffusivityRatio(int iLayer, double wfpsPercent) {
		double porosity = 1.0 - (layerBulkDensity[iLayer] / PARTICLE_DENSITY);
		double airFilledPorosity = Math.max(0.0, porosity * (1.0 - (wfpsPercent / 100.0)));
		return Math.pow(airFilledPorosity, 10.0 / 3.0) / (porosity * porosity);
	}

	///////////////////////////////////////////////////////////////////////////
	// Nitrogen
	///////////////////////////////////////////////////////////////////////////

	/**
	 * The nitrification scalar of the water-filled pore space fraction wfps,
	 * ((wfps - b) / (a - b))^(d (b - a) / (a - c)) * ((wfps - c) / (a - c))^d, which is 1 at
	 * wfps = a and 0 at b and c; it is 0 outside the range between b and c.
	 */
	public double getNitrificationWfpsEffect(double wfps) {
		double a = nitrificationWfpsCoeff0;
		double b = nitrificationWfpsCoeff1;
		double c = nitrificationWfpsCoeff2;
		double d = nitrificationWfpsCoeff3;
		double lTerm = Math.max(0.0, (wfps - b) / (a - b));
		double rTerm = Math.max(0.0, (wfps - c) / (a - c));
		return Math.pow(lTerm, d * (b - a) / (a - c)) * Math.pow(rTerm, d);
	}

	/**
	 * The nitrification scalar of the soil pH, 0.56 + atan(pi * 0.45 * (pH - 5)) / pi.
	 *
	 * @param gS the global state of the run; the scalar depends on this soil's pH only.
	 */
	public double getNitrificationPhEffect(GlobalState gS) {
		return 0.56 + Math.atan(Math.PI * 0.45 * (pH - 5.0)) / Math.PI;
	}

	public double getPh() {
		return pH;
	}

	public double getNitrificationK1() {
		return nitrificationK1;
	}

	public double getNitrificationKmax() {
		return nitrificationKmax;
	}

	public double getNitrificationToN2o() {
		return nitrificationToN2o;
	}

	public DenitrificationSoilCondition getDenitrificationSoilCondition() {
		return denitrificationSoilCondition;
	}

	/** Carbon of the given humus nitrogen, by the humus C:N ratio. */
	public float getCarbonHumus(float humusN) {
		return humusN * humusCtoN;
	}

	/** Carbon of the given humus nitrogen, by the humus C:N ratio. */
	public double getCarbonHumus(double humusN) {
		return humusN * humusCtoN;
	}

	///////////////////////////////////////////////////////////////////////////
	// Daily values
	///////////////////////////////////////////////////////////////////////////

	/** The daily value tables, empty until initializeForRun. */
	public Collection<TemporalData> getDailyData() {
		return dailyData.values();
	}

	public void addToDailyValue(Daily daily, int iDay, int iLayer, float value) {
		dailyData.get(daily).addToValue(iDay, iLayer, value);
	}

	///////////////////////////////////////////////////////////////////////////
	// State text
	///////////////////////////////////////////////////////////////////////////

	public static String getUniqueIdCsvTextHeader() {
		return "Unique_Id";
	}

	/** Header of the count of this soil's cells in the run's own watershed. */
	public static String getCellCountTextHeader() {
		return "Delineated_Cell_Count";
	}

	/** Header of the count of this soil's cells in all the upstream runs this run depends on. */
	public static String getTotalContributorCellCountTextHeader() {
		return "Total_Contributors_Cell_Count";
	}

	/**
	 * Header line of the soil state file; its columns match {@link #getStateAsCsvText(GlobalState)}.
	 */
	public static String getStateCsvTextHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append("Unique_Name,").append(getUniqueIdCsvTextHeader());
		sb.append(",").append(getCellCountTextHeader());
		sb.append(",").append(getTotalContributorCellCountTextHeader());
		String[] layerTitles = new String[] {"Layer_Thickness_(mm)", "Porosity", "Field_Capacity",
			"Wilt_Point", "Bulk_Density_(g/cm3)", "Ks_Vertical_(mm/day)", "Ks_Lateral_(mm/day)"};
		for (String layerTitle : layerTitles) {
			for (int iLayer = 0; iLayer < LAYER_COUNT; iLayer++) {
				sb.append(",").append(layerTitle).append("_L").append(iLayer + 1);
			}
		}
		return sb.toString();
	}

	/**
	 * One line of the soil state file. The cell counts come from the global state: this soil's
	 * cells in the watershed, and this soil's cells in the upstream runs together with their own
	 * upstream runs. Without a global state both counts are 0.
	 */
	public String getStateAsCsvText(GlobalState gS) {
		int cellCount = 0;
		int contributorCellCount = 0;
		if (gS != null) {
			cellCount = gS.soilCellCounts.getOrDefault(uniqueId, 0);
			for (int iOutlet : gS.dependencyData.GetDependentOutlets()) {
				contributorCellCount += gS.dependencyData.GetSoilSidCount(iOutlet, uniqueId)
					+ gS.dependencyData.GetTotalSoilContributorSidCount(iOutlet, uniqueId);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(uniqueName).append(",").append(uniqueId);
		sb.append(",").append(cellCount).append(",").append(contributorCellCount);
		float[][] layerValues = new float[][] {layerThickness, layerPorosity, layerFieldCapacity,
			layerWiltPoint, layerBulkDensity, layerKsVertical, layerKsLateral};
		for (float[] values : layerValues) {
			for (float value : values) {
				sb.append(",").append(value);
			}
		}
		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// Legacy texture inputs
	///////////////////////////////////////////////////////////////////////////

	/** The legacy texture names, in texture number order. */
	public static String[] getLegacySoilTextureNamesArray() {
		return soilTextureNames.toArray(new String[0]);
	}

	/**
	 * The properties of a soil group for the legacy soil inputs of VelmaInputs.properties: the
	 * texture number stty picks the name, id and table values, sdmm is the column depth (m), ks
	 * the surface conductivity, f_ksv and f_ksl its vertical and lateral decay factors, and
	 * initializeSoilDepth the layer weights. An input without a value is left out, so the soil
	 * takes its default for it.
	 */
	public static Properties createProperties(ISimulatorConfiguration simConfig) {
		final String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		final String inputsSubKeyText = "VelmaInputs.properties";

		int stty = Integer.parseInt(simConfig.getProperty(
			simConfig.getKeyText(calibrationGroupKeyText, inputsSubKeyText, "stty")).trim());

		Properties soilProps = new Properties();
		soilProps.setProperty("uniqueName", soilTextureNames.get(stty - 1));
		soilProps.setProperty("uniqueId", String.valueOf(stty));
		soilProps.setProperty("porosityFraction", String.valueOf(tsa[stty]));
		soilProps.setProperty("fieldCapacity", String.valueOf(tfc[stty]));
		soilProps.setProperty("wiltPoint", String.valueOf(twp[stty]));
		soilProps.setProperty("bulkDensity", String.valueOf(tBulkDensity[stty]));
		soilProps.setProperty("nitrificationWfpsCoeff0", String.valueOf(tNitrificationWfpsCoeff0[stty]));
		soilProps.setProperty("nitrificationWfpsCoeff1", String.valueOf(tNitrificationWfpsCoeff1[stty]));
		soilProps.setProperty("nitrificationWfpsCoeff2", String.valueOf(tNitrificationWfpsCoeff2[stty]));
		soilProps.setProperty("nitrificationWfpsCoeff3", String.valueOf(tNitrificationWfpsCoeff3[stty]));

		String depthText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, inputsSubKeyText, "sdmm"));
		if (!Utils.isNullOrEmpty(depthText)) {
			soilProps.setProperty("soilColumnDepth", String.valueOf(Float.parseFloat(depthText.trim()) * 1000f));
		}
		String[][] inputToSoil = new String[][] {
			{"ks", "surfaceKs"},
			{"f_ksv", "ksVerticalExponentialDecayFactor"},
			{"f_ksl", "ksLateralExponentialDecayFactor"},
			{"initializeSoilDepth", "setSoilLayerWeights"},
		};
		for (String[] names : inputToSoil) {
			String valueText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, inputsSubKeyText, names[0]));
			if (!Utils.isNullOrEmpty(valueText)) {
				soilProps.setProperty(names[1], valueText.trim());
			}
		}

		return soilProps;
	}

	/**
	 * Adds the soil group that the legacy soil inputs describe (see
	 * {@link #createProperties(ISimulatorConfiguration)}) to the configuration, under the texture
	 * name; the soil's other parameters take their defaults.
	 */
	public static void addDerivedSoilParameters(ISimulatorConfiguration simConfig) {
		Properties soilProps = createProperties(simConfig);
		final String soilGroupKeyText = ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText();
		final String soilSubKeyText = soilProps.getProperty("uniqueName");

		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS, soilSubKeyText,
			soilProps.getProperty("uniqueId"));
		for (String keyText : soilProps.stringPropertyNames()) {
			simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, keyText),
				soilProps.getProperty(keyText));
		}
	}

	/**
	 * Prints the legacy texture table to the console, one texture per line.
	 */
	public static void printLegacyTable() {
		System.out.println("stty,name,porosity,fieldCapacity,wiltPoint,ks(mm/day),bulkDensity(g/cm3),"
			+ "nitrificationWfpsCoeff0,nitrificationWfpsCoeff1,nitrificationWfpsCoeff2,nitrificationWfpsCoeff3");
		for (int stty = 1; stty <= soilTextureNames.size(); stty++) {
			System.out.println(String.format("%1$d,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s",
				stty, soilTextureNames.get(stty - 1), tsa[stty], tfc[stty], twp[stty], tks[stty],
				tBulkDensity[stty], tNitrificationWfpsCoeff0[stty], tNitrificationWfpsCoeff1[stty],
				tNitrificationWfpsCoeff2[stty], tNitrificationWfpsCoeff3[stty]));
		}
	}
}
