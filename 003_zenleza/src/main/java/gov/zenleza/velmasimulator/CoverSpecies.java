package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The parameters of one cover (vegetation) type: its identity, the carbon to nitrogen ratios and
 * decay rates of its biomass, detritus and humus pools, its uptake, growth allocation, mortality,
 * phenology, transpiration and nitrogen fixation values, and the daily and annual values kept for
 * it. The configuration holds one "cover" group per cover type; its properties are the
 * {@link Calibration} members below, keyed by field or method name.
 * <p>
 * A cover is used in two steps: {@link #initialize(Properties)} sets the parameters and
 * {@link #initializeForRun(GlobalState)} creates the daily and annual values; the models then
 * read the parameters.
 */
public class CoverSpecies {

	/**
	 * The daily values kept per cover type. Values averaged per cell are summed over the sampled
	 * cells of the cover and divided by the count of all sampled cells at the end of the day;
	 * the others are sums.
	 */
	public static enum Daily {
		BIOMASS("Biomass_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		AG_BIOMASS("AG_Biomass_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		BG_BIOMASS("BG_Biomass_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		AG_LITTER("AG_Litter_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		BG_LITTER("BG_Litter_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		NPP_C("NPP_C", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		NPP_N("NPP_N", "gN/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		ET("ET", "mm", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		UPTAKE_N("Uptake_N", "gN/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		NH4("NH4", "gN/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		NO3("NO3", "gN/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		DON("DON", "gN/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		DOC("DOC", "gC/m2", 1, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		NITRIFICATION_LAYERS("Nitrification", "gN/m2", SoilParameters.LAYER_COUNT, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		DENITRIFICATION_LAYERS("Denitrification", "gN/m2", SoilParameters.LAYER_COUNT, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CORE),
		CO2_RESPIRATION_LAYERS("CO2_Respiration", "gC/m2", SoilParameters.LAYER_COUNT, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CALIBRATION),
		CO2_DENITRIFICATION_FACTOR_LAYERS("CO2_Denitrification_Factor", "scalar", SoilParameters.LAYER_COUNT, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CALIBRATION),
		NO3_DENITRIFICATION_FACTOR_LAYERS("NO3_Denitrification_Factor", "scalar", SoilParameters.LAYER_COUNT, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CALIBRATION),
		WATER_DENITRIFICATION_FACTOR_LAYERS("Water_Denitrification_Factor", "scalar", SoilParameters.LAYER_COUNT, TemporalData.ValueContext.AVERAGE_PER_CELL, TemporalData.AvailabilityContext.CALIBRATION),
		NH4_LOSS("NH4_Loss", "gN/m2", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		NO3_LOSS("NO3_Loss", "gN/m2", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		DON_LOSS("DON_Loss", "gN/m2", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		DOC_LOSS("DOC_Loss", "gC/m2", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		DISTURBANCE_N_IN("Disturbance_N_In", "gN/m2", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		DISTURBANCE_N_IN_CELLS("Disturbance_N_In_Cells", "cells", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		DISTURBANCE_N_OUT("Disturbance_N_Out", "gN/m2", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE),
		DISTURBANCE_N_OUT_CELLS("Disturbance_N_Out_Cells", "cells", 1, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE);

		private final String columnText;
		private final String unitsText;
		private final int layerCount;
		private final TemporalData.ValueContext valueContext;
		private final TemporalData.AvailabilityContext availabilityContext;

		private Daily(String columnText, String unitsText, int layerCount,
			TemporalData.ValueContext valueContext, TemporalData.AvailabilityContext availabilityContext) {
			this.columnText = columnText;
			this.unitsText = unitsText;
			this.layerCount = layerCount;
			this.valueContext = valueContext;
			this.availabilityContext = availabilityContext;
		}
	}

	/**
	 * The annual values kept per cover type and year: sums of the daily values (SUM_), the last
	 * day's value (FIN_), and daily averages (AVG_, a sum until the year's end divides it).
	 */
	public static enum Annual {
		SUM_BIOMASS, FIN_BIOMASS,
		SUM_BG_LITTER, FIN_BG_LITTER,
		SUM_AG_LITTER, FIN_AG_LITTER,
		SUM_NH4, FIN_NH4,
		SUM_NO3, FIN_NO3,
		SUM_DON, FIN_DON,
		SUM_DOC, FIN_DOC,
		AVG_NH4, AVG_NO3, AVG_DON, AVG_DOC;
	}

	///////////////////////////////////////////////////////////////////////////
	// Identity
	///////////////////////////////////////////////////////////////////////////

	@Description("The name of this cover type; it is also the configuration sub-key of its group.")
	@Calibration
	private String uniqueName = "";

	@Description("The id of this cover type, as it appears in the cover id map.")
	@Calibration
	private int uniqueId;

	///////////////////////////////////////////////////////////////////////////
	// Carbon to nitrogen ratios
	///////////////////////////////////////////////////////////////////////////

	@Description("Carbon to nitrogen ratio of the leaf biomass.")
	@InitializationDefault("40.0")
	@Calibration
	public float biomassLeafCtoN;

	@Description("Carbon to nitrogen ratio of the above-ground stem biomass.")
	@InitializationDefault("200.0")
	@Calibration
	public float biomassAgStemCtoN;

	@Description("Carbon to nitrogen ratio of the below-ground stem biomass.")
	@InitializationDefault("200.0")
	@Calibration
	public float biomassBgStemCtoN;

	@Description("Carbon to nitrogen ratio of the root biomass.")
	@InitializationDefault("60.0")
	@Calibration
	public float biomassRootCtoN;

	@Description("Carbon to nitrogen ratio of the leaf detritus.")
	@InitializationDefault("60.0")
	@Calibration
	public float detritusLeafCtoN;

	@Description("Carbon to nitrogen ratio of the above-ground stem detritus.")
	@InitializationDefault("300.0")
	@Calibration
	public float detritusAgStemCtoN;

	@Description("Carbon to nitrogen ratio of the below-ground stem detritus.")
	@InitializationDefault("300.0")
	@Calibration
	public float detritusBgStemCtoN;

	@Description("Carbon to nitrogen ratio of the root detritus.")
	@InitializationDefault("60.0")
	@Calibration
	public float detritusRootCtoN;

	@Description("Carbon to nitrogen ratio of the humus formed under this cover.")
	@InitializationDefault("20.0")
	@Calibration
	public double humusCtoN;

	///////////////////////////////////////////////////////////////////////////
	// Initial and seedling amounts
	///////////////////////////////////////////////////////////////////////////

	@Description("Leaf biomass carbon (gC/m2) of a cell of this cover at initialization.")
	@InitializationDefault("0.0")
	@Calibration
	private float initialBiomassLeafC;

	@Description("Above-ground stem biomass carbon (gC/m2) of a cell of this cover at initialization.")
	@InitializationDefault("0.0")
	@Calibration
	private float initialBiomassAgStemC;

	@Description("Below-ground stem biomass carbon (gC/m2) of a cell of this cover at initialization.")
	@InitializationDefault("0.0")
	@Calibration
	private float initialBiomassBgStemC;

	@Description("Root biomass carbon (gC/m2, all layers) of a cell of this cover at initialization.")
	@InitializationDefault("0.0")
	@Calibration
	private float initialBiomassRootC;

	@Description("Leaf biomass carbon (gC/m2) a disturbance leaves at least; 0 for none.")
	@InitializationDefault("0.0")
	@Calibration
	private float seedlingBiomassLeafC;

	@Description("Above-ground stem biomass carbon (gC/m2) a disturbance leaves at least; 0 for none.")
	@InitializationDefault("0.0")
	@Calibration
	private float seedlingBiomassAgStemC;

	@Description("Below-ground stem biomass carbon (gC/m2) a disturbance leaves at least; 0 for none.")
	@InitializationDefault("0.0")
	@Calibration
	private float seedlingBiomassBgStemC;

	@Description("Root biomass carbon (gC/m2, all layers) a disturbance leaves at least; 0 for none.")
	@InitializationDefault("0.0")
	@Calibration
	private float seedlingBiomassRootC;

	///////////////////////////////////////////////////////////////////////////
	// Roots
	///////////////////////////////////////////////////////////////////////////

	@Description({"Beta of the Gale-Grigal root distribution: the fraction of the roots above depth d (cm)",
		"is 1 - beta^d, taken over the soil column."})
	@InitializationDefault("0.966")
	@Calibration
	private double rootGaleGrigalBeta;

	///////////////////////////////////////////////////////////////////////////
	// Decomposition
	///////////////////////////////////////////////////////////////////////////

	@Description("Maximum daily fraction of the leaf detritus nitrogen that decays.")
	@InitializationDefault("0.003")
	@Calibration
	public double detritusLeafNmaxDecay;

	@Description("Maximum daily fraction of the above-ground stem detritus nitrogen that decays.")
	@InitializationDefault("0.0003")
	@Calibration
	public double detritusAgStemNmaxDecay;

	@Description("Maximum daily fraction of the below-ground stem detritus nitrogen that decays.")
	@InitializationDefault("0.0003")
	@Calibration
	public double detritusBgStemNmaxDecay;

	@Description("Maximum daily fraction of the root detritus nitrogen that decays.")
	@InitializationDefault("0.002")
	@Calibration
	public double detritusRootNmaxDecay;

	@Description("Maximum daily fraction of the humus nitrogen that decays.")
	@InitializationDefault("0.0001")
	@Calibration
	public double humusNmaxDecay;

	///////////////////////////////////////////////////////////////////////////
	// Uptake and allocation
	///////////////////////////////////////////////////////////////////////////

	@Description("Half-saturation NH4 amount (gN/m2) of the NH4 uptake.")
	@InitializationDefault("1.0")
	@Calibration
	public double nh4Kn;

	@Description("Half-saturation NO3 amount (gN/m2) of the NO3 uptake.")
	@InitializationDefault("1.0")
	@Calibration
	public double no3Kn;

	@Description("Maximum daily NH4 uptake per gram of root nitrogen.")
	@InitializationDefault("0.01")
	@Calibration
	public double nh4MaximumUptakeRate;

	@Description("Maximum daily NO3 uptake per gram of root nitrogen.")
	@InitializationDefault("0.01")
	@Calibration
	public double no3MaximumUptakeRate;

	@Description("Curvature of the uptake temperature scalar.")
	@InitializationDefault("0.22658")
	@Calibration
	public double uptakeCurvature;

	@Description("Temperature (C) at and above which the uptake temperature scalar is 0.")
	@InitializationDefault("50.0")
	@Calibration
	public double uptakeMaximumT;

	@Description("Temperature (C) at which the uptake temperature scalar is 1.")
	@InitializationDefault("30.0")
	@Calibration
	public double uptakeOptimumT;

	@Description("Fraction of the daily NPP nitrogen that goes to the leaf biomass.")
	@InitializationDefault("0.3")
	@Calibration
	public double nppToBiomassLeafNfraction;

	@Description("Fraction of the daily NPP nitrogen that goes to the root biomass.")
	@InitializationDefault("0.4")
	@Calibration
	public double nppToBiomassRootNfraction;

	@Description("Fraction of the stem share of the daily NPP nitrogen that goes to the above-ground stem.")
	@InitializationDefault("0.5")
	@Calibration
	public double nppToBiomassAgStemNfraction;

	///////////////////////////////////////////////////////////////////////////
	// Phenology
	///////////////////////////////////////////////////////////////////////////

	@Description("Julian day from which uptake may start.")
	@InitializationDefault("1")
	@Calibration
	private int jDayUptakeOn;

	@Description("Julian day on which senescence starts.")
	@InitializationDefault("274")
	@Calibration
	public int jDaySenescenceOn;

	@Description("Julian day on which senescence ends; uptake stops after it.")
	@InitializationDefault("304")
	@Calibration
	private int jDaySenescenceOff;

	@Description("Accumulated degree-days needed before uptake and transpiration start.")
	@InitializationDefault("0.0")
	@Calibration
	private float degreeDayThreshold;

	@Description({"Degree-days added to the threshold per gN/m2 of surface litter (leaf and above-ground stem",
		"detritus), which insulates the soil and delays the start."})
	@InitializationDefault("0.0")
	@Calibration
	private float litterInsulationDegreeDays;

	@Description("When true, uptake is allowed on every day of the year, whatever the day and degree-days.")
	@InitializationDefault("false")
	@Calibration
	private boolean alwaysAllowUptake;

	///////////////////////////////////////////////////////////////////////////
	// Mortality
	///////////////////////////////////////////////////////////////////////////

	@Description("When true, the annual leaf mortality equals the year's leaf growth; otherwise it is logistic.")
	@InitializationDefault("true")
	@Calibration
	public boolean useLinearMortalityLeaf;

	@Description("When true, the annual above-ground stem mortality equals the year's growth; otherwise it is logistic.")
	@InitializationDefault("true")
	@Calibration
	public boolean useLinearMortalityAgStem;

	@Description("When true, the annual below-ground stem mortality equals the year's growth; otherwise it is logistic.")
	@InitializationDefault("true")
	@Calibration
	public boolean useLinearMortalityBgStem;

	@Description("When true, the annual root mortality equals the year's root growth; otherwise it is logistic.")
	@InitializationDefault("true")
	@Calibration
	public boolean useLinearMortalityRoot;

	@Description("Numerator a of the logistic leaf mortality ratio a / (1 + b exp(-c B)).")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityLeafNumeratorCoefficient;

	@Description("Denominator coefficient b of the logistic leaf mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityLeafDenominatorCoefficient;

	@Description("Exponential coefficient c (per gN/m2 of total stem biomass) of the logistic leaf mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityLeafExponentialCoefficient;

	@Description("Fraction of the annual leaf mortality that is applied over the senescence days.")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityLeafAnnualFraction;

	@Description("Numerator a of the logistic above-ground stem mortality ratio a / (1 + b exp(-c B)).")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityAgStemNumeratorCoefficient;

	@Description("Denominator coefficient b of the logistic above-ground stem mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityAgStemDenominatorCoefficient;

	@Description("Exponential coefficient c (per gN/m2 of total stem biomass) of the logistic above-ground stem mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityAgStemExponentialCoefficient;

	@Description("Fraction of the annual above-ground stem mortality that is applied over the senescence days.")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityAgStemAnnualFraction;

	@Description("Numerator a of the logistic below-ground stem mortality ratio a / (1 + b exp(-c B)).")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityBgStemNumeratorCoefficient;

	@Description("Denominator coefficient b of the logistic below-ground stem mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityBgStemDenominatorCoefficient;

	@Description("Exponential coefficient c (per gN/m2 of total stem biomass) of the logistic below-ground stem mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityBgStemExponentialCoefficient;

	@Description("Fraction of the annual below-ground stem mortality that is applied over the senescence days.")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityBgStemAnnualFraction;

	@Description("Numerator a of the logistic root mortality ratio a / (1 + b exp(-c B)).")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityRootNumeratorCoefficient;

	@Description("Denominator coefficient b of the logistic root mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityRootDenominatorCoefficient;

	@Description("Exponential coefficient c (per gN/m2 of total stem biomass) of the logistic root mortality ratio.")
	@InitializationDefault("0.0")
	@Calibration
	public double mortalityRootExponentialCoefficient;

	@Description("Fraction of the annual root mortality that is applied over the senescence days.")
	@InitializationDefault("1.0")
	@Calibration
	public double mortalityRootAnnualFraction;

	///////////////////////////////////////////////////////////////////////////
	// Transpiration
	///////////////////////////////////////////////////////////////////////////

	@Description("First factor of the potential evapotranspiration of this cover.")
	@InitializationDefault("1.0")
	@Calibration
	public double petParam1;

	@Description("Second factor of the potential evapotranspiration of this cover.")
	@InitializationDefault("1.0")
	@Calibration
	public double petParam2;

	@Description("Fraction of the potential evapotranspiration that applies while the cover does not transpire.")
	@InitializationDefault("0.0")
	@Calibration
	public double noTranspirationPetFraction;

	@Description({"When true, evapotranspiration is scaled by the cell's biomass nitrogen over this cover's",
		"initial biomass nitrogen (at most 1), so that it recovers as the cover regrows."})
	@InitializationDefault("false")
	@Calibration
	private boolean useEtRecovery;

	///////////////////////////////////////////////////////////////////////////
	// Nitrogen fixation
	///////////////////////////////////////////////////////////////////////////

	@Description("When true, this cover fixes nitrogen.")
	@InitializationDefault("false")
	@Calibration
	public boolean useNitrogenFixation;

	@Description("Curvature of the nitrogen fixation temperature scalar.")
	@InitializationDefault("0.22658")
	@Calibration
	public double nitrogenFixationTemperatureScalarCurvature;

	@Description("Temperature (C) at and above which the nitrogen fixation temperature scalar is 0.")
	@InitializationDefault("50.0")
	@Calibration
	public double nitrogenFixationTemperatureScalarMaximumT;

	@Description("Temperature (C) at which the nitrogen fixation temperature scalar is 1.")
	@InitializationDefault("30.0")
	@Calibration
	public double nitrogenFixationTemperatureScalarOptimumT;

	@Description("Lambda of the asymbiotic nitrogen fixation moisture scalar.")
	@InitializationDefault("0.77")
	@Calibration
	public double nitrogenFixationMoistureScalarLambda;

	@Description("K of the asymbiotic nitrogen fixation moisture scalar.")
	@InitializationDefault("1.6")
	@Calibration
	public double nitrogenFixationMoistureScalarK;

	@Description("Maximum daily asymbiotic nitrogen fixation (gN/m2).")
	@InitializationDefault("0.0")
	@Calibration
	public double nitrogenFixationAsymbioticMaximum;

	@Description("Maximum daily symbiotic nitrogen fixation per gram of root nitrogen of the fixers.")
	@InitializationDefault("0.0")
	@Calibration
	public double nitrogenFixationSymbioticMaximum;

	@Description("Fraction of the roots that belong to nitrogen fixers.")
	@InitializationDefault("0.0")
	@Calibration
	public double nitrogenFixerFraction;

	@Description("Fraction of the symbiotically fixed nitrogen that the plants take up; the rest goes to the humus.")
	@InitializationDefault("0.5")
	@Calibration
	public double nitrogenFixationUptakeFraction;

	///////////////////////////////////////////////////////////////////////////
	// Daily and annual values
	///////////////////////////////////////////////////////////////////////////

	private final Map<Daily, TemporalData> dailyData = new EnumMap<>(Daily.class);
	private final Map<Annual, Map<Integer, Float>> annualData = new EnumMap<>(Annual.class);

	/**
	 * An empty cover, without daily values until initializeForRun.
	 */
	public CoverSpecies() {
	}

	/**
	 * Sets the parameters from the cover group's properties; a parameter the properties lack
	 * takes its default.
	 */
	public void initialize(Properties coverProps) {
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, coverProps);
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Cover species \"" + uniqueName + "\" cannot be initialized", ex);
		}
	}

	/**
	 * Creates empty daily and annual values for a run.
	 *
	 * @param gS the global state of the run; the values do not depend on it.
	 */
	public void initializeForRun(GlobalState gS) {
		dailyData.clear();
		for (Daily daily : Daily.values()) {
			dailyData.put(daily, new TemporalData(daily.layerCount, uniqueName + "_" + daily.name(),
				uniqueName + "_" + daily.columnText, daily.unitsText, daily.valueContext,
				daily.availabilityContext, VelmaSimulatorEngine.anonLogger));
		}
		annualData.clear();
		for (Annual annual : Annual.values()) {
			annualData.put(annual, new HashMap<Integer, Float>());
		}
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
	// Pools
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Carbon to nitrogen ratio of a biomass, detritus or humus pool.
	 */
	public double getCtoN(GlobalState.SpatialPool pool) {
		switch (pool) {
			case BIOMASS_LEAF_N: return biomassLeafCtoN;
			case BIOMASS_AG_STEM_N: return biomassAgStemCtoN;
			case BIOMASS_BG_STEM_N: return biomassBgStemCtoN;
			case BIOMASS_ROOT_N: return biomassRootCtoN;
			case DETRITUS_LEAF_N: return detritusLeafCtoN;
			case DETRITUS_AG_STEM_N: return detritusAgStemCtoN;
			case DETRITUS_BG_STEM_N: return detritusBgStemCtoN;
			case DETRITUS_ROOT_N: return detritusRootCtoN;
			case HUMUS: return humusCtoN;
			default: throw new IllegalArgumentException("No carbon to nitrogen ratio for pool " + pool);
		}
	}

	/** Carbon of the given humus nitrogen, by this cover's humus C:N ratio. */
	public double getCarbonHumus(double humusN) {
		return humusN * humusCtoN;
	}

	/**
	 * Seedling carbon of a biomass pool, 0 for the other pools.
	 */
	private float getSeedlingValueC(GlobalState.SpatialPool pool) {
		switch (pool) {
			case BIOMASS_LEAF_N: return seedlingBiomassLeafC;
			case BIOMASS_AG_STEM_N: return seedlingBiomassAgStemC;
			case BIOMASS_BG_STEM_N: return seedlingBiomassBgStemC;
			case BIOMASS_ROOT_N: return seedlingBiomassRootC;
			default: return 0f;
		}
	}

	/**
	 * @return true when a disturbance must leave at least a seedling amount in the pool.
	 */
	public boolean hasSeedlingValue(GlobalState.SpatialPool pool) {
		return getSeedlingValueC(pool) > 0f;
	}

	/**
	 * The nitrogen (gN/m2, all layers of a layered pool) a disturbance leaves at least in the pool.
	 */
	public double getSeedlingValueN(GlobalState.SpatialPool pool) {
		return getSeedlingValueC(pool) / getCtoN(pool);
	}

	/**
	 * The nitrogen (gN/m2, all layers of a layered pool) of a biomass pool of a cell of this cover
	 * at initialization; 0 for the other pools.
	 */
	public double getInitialValueN(GlobalState.SpatialPool pool) {
		switch (pool) {
			case BIOMASS_LEAF_N: return initialBiomassLeafC / biomassLeafCtoN;
			case BIOMASS_AG_STEM_N: return initialBiomassAgStemC / biomassAgStemCtoN;
			case BIOMASS_BG_STEM_N: return initialBiomassBgStemC / biomassBgStemCtoN;
			case BIOMASS_ROOT_N: return initialBiomassRootC / biomassRootCtoN;
			default: return 0.0;
		}
	}

	/**
	 * The biomass nitrogen (gN/m2) of a cell of this cover at initialization. The initialization
	 * amounts are the same for every cell, so the age does not change it.
	 *
	 * @param coverAge the cover age of the cell, in years.
	 */
	public double getInitialBiomassTotalN(int coverAge) {
		return (initialBiomassLeafC / biomassLeafCtoN) + (initialBiomassAgStemC / biomassAgStemCtoN)
			+ (initialBiomassBgStemC / biomassBgStemCtoN) + (initialBiomassRootC / biomassRootCtoN);
	}

	/**
	 * Fraction of the roots in the layer, by the Gale-Grigal distribution over the soil's layer
	 * depths (cm), scaled so that the fractions of all layers add up to 1.
	 */
	public double getRootValue(int iLayer, SoilParameters soil) {
		double columnDepthCm = 0.0;
		double layerTopCm = 0.0;
		for (int i = 0; i < SoilParameters.LAYER_COUNT; i++) {
			if (i == iLayer) {
				layerTopCm = columnDepthCm;
			}
			columnDepthCm += soil.getLayerThickness(i) / 10.0;
		}
		double layerBottomCm = layerTopCm + (soil.getLayerThickness(iLayer) / 10.0);
		double columnFraction = 1.0 - Math.pow(rootGaleGrigalBeta, columnDepthCm);
		return (Math.pow(rootGaleGrigalBeta, layerTopCm) - Math.pow(rootGaleGrigalBeta, layerBottomCm)) / columnFraction;
	}

	///////////////////////////////////////////////////////////////////////////
	// Phenology, mortality and transpiration
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Degree-days needed before uptake and transpiration start, raised by the insulating surface
	 * litter.
	 */
	private double getDegreeDayThreshold(float detritusLeafN, float detritusAgStemN) {
		return degreeDayThreshold + litterInsulationDegreeDays * (detritusLeafN + detritusAgStemN);
	}

	/**
	 * @return true when day lies in [firstDay, lastDay], which wraps over the year's end when
	 * firstDay is after lastDay.
	 */
	private static boolean isInDayRange(int day, int firstDay, int lastDay) {
		return (firstDay <= lastDay) ? ((day >= firstDay) && (day <= lastDay))
			: ((day >= firstDay) || (day <= lastDay));
	}

	/**
	 * @return true when the cover may transpire: the degree-days have reached the threshold and
	 * the air is above freezing.
	 */
	public boolean isPetOn(float degreeDay, float detritusLeafN, float detritusAgStemN, float airTemperature) {
		return (degreeDay >= getDegreeDayThreshold(detritusLeafN, detritusAgStemN)) && (airTemperature > 0f);
	}

	/**
	 * @return true when the cover takes up nitrogen today: always when so configured, otherwise
	 * between the uptake start day and the senescence end day once the degree-days have reached
	 * the threshold.
	 */
	public boolean isUptakeAllowedNow(ISimulatorClock clock, float degreeDay, float detritusLeafN, float detritusAgStemN) {
		if (alwaysAllowUptake) {
			return true;
		}
		return isInDayRange(clock.getDayOfYear(), jDayUptakeOn, jDaySenescenceOff)
			&& (degreeDay >= getDegreeDayThreshold(detritusLeafN, detritusAgStemN));
	}

	/**
	 * @return true on the days from senescence start to senescence end.
	 */
	public boolean isSenescenceOn(ISimulatorClock clock) {
		return isInDayRange(clock.getDayOfYear(), jDaySenescenceOn, jDaySenescenceOff);
	}

	/**
	 * @return the number of senescence days in the clock's year.
	 */
	public int getDaysOfSenescence(ISimulatorClock clock) {
		return (jDaySenescenceOn <= jDaySenescenceOff) ? (jDaySenescenceOff - jDaySenescenceOn + 1)
			: (clock.getDaysInYear() - jDaySenescenceOn + jDaySenescenceOff + 1);
	}

	/**
	 * The annual mortality of a pool by the logistic ratio a / (1 + b exp(-c B)) of the total stem
	 * biomass B: the year's growth times the ratio.
	 */
	public double getLogisticMortality(double biomassDeltaN, double totalStemBiomassN,
		double numeratorCoefficient, double denominatorCoefficient, double exponentialCoefficient) {
		return biomassDeltaN * numeratorCoefficient
			/ (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalStemBiomassN));
	}

	/**
	 * Fraction of the evapotranspiration the cell's cover achieves: 1, or with ET recovery on, the
	 * cell's biomass nitrogen over this cover's initial biomass nitrogen, at most 1.
	 */
	public double getEtRecoveryFraction(int iCell, GlobalState gS) {
		if (!useEtRecovery) {
			return 1.0;
		}
		double referenceN = getInitialBiomassTotalN(gS.getCoverAgeAt(iCell));
		return (referenceN > 0.0) ? Math.min(1.0, gS.getTotalBiomassNitrogenAt(iCell) / referenceN) : 1.0;
	}

	///////////////////////////////////////////////////////////////////////////
	// Daily values
	///////////////////////////////////////////////////////////////////////////

	/** The daily value tables, empty until initializeForRun. */
	public Collection<TemporalData> getDailyData() {
		return dailyData.values();
	}

	public float getDailyValue(Daily daily, int iDay, int iLayer) {
		return dailyData.get(daily).getValueFlt(iDay, iLayer);
	}

	public void setDailyValue(Daily daily, int iDay, int iLayer, double value) {
		dailyData.get(daily).setValue(iDay, iLayer, value);
	}

	public void addToDailyValue(Daily daily, int iDay, int iLayer, float value) {
		dailyData.get(daily).addToValue(iDay, iLayer, value);
	}

	public void addToDailyValue(Daily daily, int iDay, int iLayer, double value) {
		dailyData.get(daily).addToValue(iDay, iLayer, value);
	}

	public void forceNegativeToZero(Daily daily, int iDay, int iLayer) {
		dailyData.get(daily).forceNegativeToZero(iDay, iLayer);
	}

	///////////////////////////////////////////////////////////////////////////
	// Annual values
	///////////////////////////////////////////////////////////////////////////

	public void setAnnualValue(Annual annual, int year, float value) {
		annualData.get(annual).put(year, value);
	}

	public void addToAnnualValue(Annual annual, int year, float value) {
		annualData.get(annual).merge(year, value, Float::sum);
	}

	public void divideAnnualValueBy(Annual annual, int year, float divisor) {
		annualData.get(annual).computeIfPresent(year, (y, value) -> value / divisor);
	}

	///////////////////////////////////////////////////////////////////////////
	// State text
	///////////////////////////////////////////////////////////////////////////

	public static String getUniqueIdCsvTextHeader() {
		return "Unique_Id";
	}

	/** Header of the count of this cover's cells in the run's own watershed. */
	public static String getCellCountTextHeader() {
		return "Delineated_Cell_Count";
	}

	/** Header of the count of this cover's cells in all the upstream runs this run depends on. */
	public static String getTotalContributorCellCountTextHeader() {
		return "Total_Contributors_Cell_Count";
	}

	/**
	 * Header line of the cover state file; its columns match {@link #getStateAsCsvText(GlobalState)}.
	 */
	public static String getStateCsvTextHeader() {
		return "Unique_Name," + getUniqueIdCsvTextHeader() + "," + getCellCountTextHeader()
			+ "," + getTotalContributorCellCountTextHeader();
	}

	/**
	 * One line of the cover state file: the cover's cells in the watershed, and its cells in the
	 * upstream runs together with their own upstream runs.
	 */
	public String getStateAsCsvText(GlobalState gS) {
		int cellCount = gS.coverCellCounts.getOrDefault(uniqueId, 0);
		int contributorCellCount = 0;
		for (int iOutlet : gS.dependencyData.GetDependentOutlets()) {
			contributorCellCount += gS.dependencyData.GetCoverSidCount(iOutlet, uniqueId)
				+ gS.dependencyData.GetTotalCoverContributorSidCount(iOutlet, uniqueId);
		}
		return uniqueName + "," + uniqueId + "," + cellCount + "," + contributorCellCount;
	}
}
