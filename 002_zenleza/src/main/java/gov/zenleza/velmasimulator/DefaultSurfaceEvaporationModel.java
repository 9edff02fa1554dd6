package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Surface evaporation (Eo) simulation model.
 */
public class DefaultSurfaceEvaporationModel implements ISurfaceEvaporationModel {


	// Daily names instances used as external namespace identifiers.
	public enum Daily  {
	
		SURFACE_EVAPORATION 
		("Surface_Evaporation", "mm/day", false, TemporalData.ValueContext.AVERAGE_PER_CELL, 
				TemporalData.AvailabilityContext.CORE, true );
		
		
		/** Get key (enum instance name) text: for use as external data/resource name identifiers. */
		public String getKeyText() { return toString(); }
	
		
		// instance properties and methods
	
		/** Descriptive / column name. */
		public String nameText() { return nameText; }
		
		/** Measurement units text. */
		public String getUnitsText() { return unitsText; }
		
		/** <code>true</code> for multi-layered data. */
		public boolean isLayered() { return isLayered; }
		
		/**
		 * Layered data has 4 layers; anything else has a single layer.
		 */
		public int getLayerCount() { return isLayered ? 4 : 1; }
		
		public TemporalData.ValueContext getValueContext() { return valContext; }

		public TemporalData.AvailabilityContext getAvailabilityContext() { return avaContext; }
		
		/** Results file writer inclusion status of daily time series objects. */
		public boolean isDailyResultsMember() { return dailyResultsInclusion; }
	
	
	// Instance constructor & fields.
	
		private Daily(final String nameText, 
						final String unitsText, 
						
						final boolean isLayered,
						final TemporalData.ValueContext context, 
						final TemporalData.AvailabilityContext availability,
						
						final boolean dailyResultsInclusion) {
			
			this.nameText = nameText;
			this.unitsText = unitsText;
			
			this.isLayered = isLayered;
			this.valContext = context;
			this.avaContext = availability;
			this.dailyResultsInclusion = dailyResultsInclusion;
		}
		
		// instance fields:		
		private final String nameText;
		private final String unitsText;
		
		private final boolean isLayered;
		private final TemporalData.ValueContext valContext;
		private final TemporalData.AvailabilityContext avaContext;
		
		private final boolean dailyResultsInclusion;
		
	} // end enum Daily
	
	
	// SpatialPool enum (specific UNIT SURFACE_EVAPORATION spatial grids).
	public enum SpatialPool implements IColumnTextProvider {
		
		/**
		 * Holds each cell's rain from the previous step for use in the next one; it is not written
		 * to cell results.
		 */
		PREVIOUS_DAY_RAIN	("Previous_Day_Rain", "mm/day", false, SpatialData.AvailabilityContext.CORE, false), 
		SURFACE_EVAPORATION ("Surface_Evaporation", "mm/day", false, SpatialData.AvailabilityContext.CORE, true );
		
		
		/** Get key (enum instance name) text: for use as external data/resource name identifiers. */
		public String getKeyText() { return toString(); }
	
		
		// properties and methods related to pool's column descriptor
		
		/** Column / descriptive name. */
		public String getNameText() { return nameText; }
		
		/** Measurement units text. */
		public String getUnitsText() { return unitsText; }
		
		/** <code>true</code> for multi-layered data. */
		public boolean isLayered() { return isLayered; }

		// IColumnTextProvider interface methods
		@Override
		public String getColumnText(final int iLayer) { 
			// The column text is built from the name, units and layer index, so layered pools get
			// one column per layer.
			return SpatialData.getColumnText(nameText, unitsText, iLayer, getLayerCount());
		}
		
		/**
		 * Layered pools have 4 layers, otherwise 1; getColumnText passes this as the layer count.
		 */
		@Override
		public int getLayerCount() { return isLayered ? 4 : 1; }
		
		// subgroup handling methods
		public SpatialData.AvailabilityContext getAvailabilityContext() { return avaContext; }
		
		/** {@link CellDataWriter} inclusion status of pools. */
		public boolean isCellWriterMember() { return cellWriterInclusion; }
		
	

		// Constructor & fields.
		
		private SpatialPool(final String columnTitle, 
					final String unitsText, 
					final boolean isLayered, 
					final SpatialData.AvailabilityContext availability,
					final boolean cellWriterInclusion) {
			
			this.nameText = columnTitle;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.avaContext = availability;
			
			this.cellWriterInclusion = cellWriterInclusion;
		}
		// fields:
		private final String nameText;
		private final String unitsText;
		private final boolean isLayered;
		private final SpatialData.AvailabilityContext avaContext;
		
		private final boolean cellWriterInclusion;
	} // end enum SpatialPool
	

	
	/**
	 * The empty string is the "not initialized" marker, so a configured name must not be empty.
	 */
	@Description({"Unique Name for this surface evaporation model instance.",
		
		"JVelma sets this value automatically: if this contaminant group is added via",
		"the GUI, there should be no need to modify the existing value for this parameter.",
		
		"If you modify the default value, you must abide by the following:",
		
		"WARNING: Unique Name's text must contain only alphabet characters, digits, and the underscore and hyphen characters.",
		
		"WARNING: uniqueName's value must be unique among all surface evaporation models specified for a given simulation configuration.",
		
		"WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator." })
	@Calibration(sequence = 1)
	private String uniqueName = "";
	
	/**
	 * Negative values mark "not initialized".
	 */
	@Description({"Unique identification index number for this surface evaporation model instance.",
		
		"JVelma sets this value automatically: if this contaminant group is added via",
		"the GUI, there should be no need to modify the existing value for this parameter.",
		
		"If you modify the default value, you must abide by the following:",
		
		"WARNING: uniqueId's value must be unique among all surface evaporation models specified for a given simulation configuration.",
		
		"WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator." })
	@Calibration(sequence = 2)
	private int uniqueId;
	

	
	// initialization parameters
	@InitializationDefault("1.0e7")
	@Calibration
	protected double rainfallCutoff = 1e+7;
	
	// data members 

	/** Day-of-year based daily data manager. */
	private TemporalDataManager dailyDataManager = new TemporalDataManager();

	/**
	 * Filled in initializeForRun and returned as the live list by getTemporalDataResultsColumns.
	 */
	private List<TemporalData> temporalDataResults = new ArrayList<TemporalData>();
	
	/**
	 * Null until initializeForRun; the pool accessors below check for that.
	 */
	private SpatialPoolManager poolManager;
	
	private List<CellDataWriter.ColumnDescriptorData> cellWriterBufferNames = new ArrayList<CellDataWriter.ColumnDescriptorData>();

	
	
	// initialization method(s)

	@Override
	public String getUniqueName() { return uniqueName; }
	
	@Override
	public int getUniqueId() { return uniqueId; }

	
	
	// ISurfaceEvaporationModel interface methods
	
	@Override
	public boolean initialize(String subKeyText, ISimulatorConfiguration simConfig) {
		
		
		final String groupKeyText = ISimulatorConfiguration.GroupKey.SURFACE_EVAPORATION_MODEL.getKeyText();
		// The properties key combines the surface evaporation group key with subKeyText, so each
		// model instance reads its own property set.
		final String propsKeyText = simConfig.getKeyText(groupKeyText, subKeyText);
		final Properties props = simConfig.getProperties(propsKeyText);
		
		return initialize(props);
	}

	public boolean initialize(final Properties surfaceEvaporationProps) { 

		boolean okInit = true;
	  	
		try {
			// Any exception while setting fields from the properties is logged and reported as
			// false, not rethrown. Callers must check the return value, because fields may be only
			// partly set.
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, 
										surfaceEvaporationProps);
		}
		
		catch (Exception e) {
			okInit = false; 
			
			final String failMsg = 
				String.format("FAIL! Cannot initialize %1$s, caught exception: %2$s",
					DefaultSurfaceEvaporationModel.class.getName() , e.toString());
			
			VelmaSimulatorEngine.anonLogger.severe(failMsg);
		}
		
		return okInit;
	}
	

	@Override
	public void initializeForRun(final GlobalState gS) {

		for (final Daily dailyVal : Daily.values()) {
			final TemporalData dataItem = 
				new TemporalData(dailyVal.getLayerCount(),
						dailyVal.getKeyText(), dailyVal.nameText(), 
						dailyVal.getUnitsText(), dailyVal.getValueContext(), 
						dailyVal.getAvailabilityContext(), VelmaSimulatorEngine.anonLogger);
			
			dailyDataManager.put(dataItem.getKeyText(), dataItem);
			
			// Only daily items flagged as results members are exported; all of them remain
			// reachable through dailyDataManager.
			if (dailyVal.isDailyResultsMember()) temporalDataResults.add(dataItem); // Daily vals for results export
		}
		
		
		// create the grid pools
		poolManager = new SpatialPoolManager(gS.getColCount(), 
						gS.getRowCount(), gS.getLayerCount());
				
		for (final SpatialPool poolInfo : SpatialPool.values()) {
			
			final SpatialData pool = poolManager.createSpatialDataPool(poolInfo.getKeyText(), 
					poolInfo.isLayered(), poolInfo.getNameText(), 
					poolInfo.getUnitsText(), poolInfo.getAvailabilityContext());
			
			// A null pool means the manager could not create it, either missing or already
			// present. Failing here keeps later per-step pool lookups from returning null.
			if (pool == null) {

				final String failMsg = String.format("FAIL! %1$s spatial data pool %2$s either " +
					"missing or incorrectly pre-exists.", getClass().getSimpleName(), poolInfo.getKeyText());
				
				throw new IllegalStateException(failMsg);
			
			}
			
			// Only pools flagged for the cell writer become results columns; PREVIOUS_DAY_RAIN is
			// kept out.
			if (poolInfo.isCellWriterMember()) 
				poolManager.addSpatialDataResultsColumn(pool.getKeyText());
		}
		

	} // end initializeForRun method(s)
	
	
	@Override
	public void updateForSimulationStepStart(VelmaSimulatorEngine simEngine)	{
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		// PREVIOUS_DAY_RAIN is zeroed only on step 0 because it carries rain from one step into
		// the next; zeroing it every step would make recentRainfall always zero.
		int iStep = clock.getStep(); // current global clock step

		// Each step resets the day's running sum to zero; the cell loop then adds to it and
		// updateForSimulationStepEnd divides it.
		final int iDay = gS.getClock().getZeroBasedDayOfYear();
		
		// initialize for the current day
		dailyDataManager.setElementValue(iDay, 0.0);
		
		// initialize extraneous previous day data storage
		if (iStep == 0) poolManager.getSpatialDataPool(SpatialPool.PREVIOUS_DAY_RAIN.getKeyText()).setAllValues(0.0);
		
		// initialize totals for the current time step
		poolManager.getSpatialDataPool(SpatialPool.SURFACE_EVAPORATION.getKeyText()).setAllValues(0.0);
		
	} // end updateForSimulationStepStart() method
	
	/**
	 * Compute surface evaporation for cell (iCell).
	 * 
	 * @param iCell index of the cell to process
	 * @param simEngine for access to GlobalState and clock info
	 */
	@Override
	public void doSurfaceEvaporationAtCell(final int iCell, final VelmaSimulatorEngine simEngine) {
		
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		
		// Zero-based, so it can index temperatureDiff_AveTminusMinT and the daily data directly.
		final int iDay = clock.getZeroBasedDayOfYear();
		
		final SpatialData poolIrradiance 
			= gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE.getKeyText());
		
		final SpatialData poolSufaceLateralOutflow = 
			gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText());
		
		final SpatialData poolPreviousRain = poolManager.getSpatialDataPool(SpatialPool.PREVIOUS_DAY_RAIN.getKeyText());
		final SpatialData poolSurfaceEv = poolManager.getSpatialDataPool(SpatialPool.SURFACE_EVAPORATION.getKeyText());
		
		// Read before SpatialData.reduceValue takes evaporation out of the same pool, so the
		// outlet log can show the outflow before and after.
		final double mmSurfaceLateralOutT1 = 
			gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW).getValueDbl(iCell, 0);
		
		final double irradiance = poolIrradiance.getValueDbl(iCell, 0);
		double elevation; // meters!
		double aveTemperature;
		double minTemperature;
		double recentRainfall;
		double airDensityByElev;
		double windSpeed;
		double dewPoint;
		double evapo;
		double actualEvapo;
		
		elevation = gS.getDemAt(iCell);
		// Elevation is in meters, as calAirDensityByElev expects.
		airDensityByElev = calAirDensityByElev(elevation);
		
		windSpeed = 1.0e-3;
		
		final double lambda = 0.67;
		
		aveTemperature = gS.getAirTemperature(iCell);
		
		minTemperature = // use local min temperature data if available, otherwise calculate min temperature using simple temperature difference
			gS.hasMinAirTemperatureData() ? gS.getMinAirTemperature(iCell) 
			: aveTemperature - temperatureDiff_AveTminusMinT.get(iDay).doubleValue();
		
		recentRainfall = poolPreviousRain.getValueDbl(iCell, 0);
		

		dewPoint = 0.0;
		if (recentRainfall > this.rainfallCutoff) {
			dewPoint = minTemperature;
		} else {
			dewPoint = minTemperature;
		}

		// This is the potential value; the cell may supply less, as handled below.
		evapo // potential surface evaporation (Eo)
			= calEo(aveTemperature, elevation, irradiance, airDensityByElev, 
						windSpeed, dewPoint);
		
		
		// Take the evaporated depth out of the cell's surface lateral outflow;
		// the amount actually removed may be less than the potential.
		actualEvapo = SpatialData.reduceValue(iCell, 0, 
				poolSufaceLateralOutflow, evapo);
		
		// Set outputs / daily totals.
		
		poolSurfaceEv.setValue(iCell, 0, actualEvapo); // cell pool
		// The global transfer total gets the amount actually removed, not the potential evapo.
		gS.addToCellWatershedTransferOut(iCell, actualEvapo); // update total global model cell transfers
		
		dailyDataManager.getTemporalData(Daily.SURFACE_EVAPORATION.getKeyText()) // daily per-cell-average total
		.addToValue(iDay, 0, actualEvapo);		// over simulation steps
		
		// Today's rain is stored only after recentRainfall was read above, so the next step sees
		// this step's rain. Moving this above that read would make recentRainfall today's rain
		// instead.
		poolPreviousRain.setValue(iCell, 0, gS.getRain(iCell)); // cell previous day total rain
		
		final int iOutlet = gS.getOutletI();
		// The header row is logged once, on step 0 at the outlet cell, before that cell's first
		// data row. Both rows go to the finest log level, so they appear only when that level is
		// enabled.
		if (clock.getStep() == 0 && iCell == iOutlet) {
			StringBuilder sb = new StringBuilder();
			sb.append("Loop");
			sb.append(",Step");
			sb.append(",Year");
			sb.append(",Jday");
			sb.append(",iCell");
			sb.append(",elevation");
			sb.append(",airDensityByElev");
			sb.append(",minTemperature");
			sb.append(",aveTemperature");
			sb.append(",irradiance");
			sb.append(",recentRainfall");
			sb.append(",todayRain");
			sb.append(",rainfallCutoff");
			sb.append(",dewPoint");

			sb.append(",T1_surfaceLateralOutFlow");
			sb.append(",evapo");
			sb.append(",actualEvapo");
			sb.append(",diff(evapo - actualEvapo)");
			sb.append(",T2_surfaceEvaporation");
			sb.append(",T2_surfaceLateralOutFlow");
			
			VelmaSimulatorEngine.anonLogger.finest(sb.toString());			
		}
		
		// One data row per step, for the outlet cell only. Its columns match the header order
		// above.
		if (iCell == iOutlet) {
			StringBuilder sb = new StringBuilder();
			sb.append(clock.getLoop());
			sb.append("," + clock.getStep());
			sb.append("," + clock.getYear());
			sb.append("," + clock.getDayOfYear());
			sb.append("," + iCell);
			sb.append("," + elevation);
			sb.append("," + airDensityByElev);
			sb.append("," + minTemperature);
			sb.append("," + aveTemperature);
			sb.append("," + irradiance);
			sb.append("," + recentRainfall);
			sb.append("," + gS.getRain(iCell));
			sb.append("," + rainfallCutoff);
			sb.append("," + dewPoint);

			sb.append("," + mmSurfaceLateralOutT1);
			sb.append("," + evapo);
			sb.append("," + actualEvapo);
			sb.append("," + (evapo - actualEvapo));
			sb.append("," + poolSurfaceEv.getValueDbl(iCell, 0));
			sb.append("," + poolSufaceLateralOutflow.getValueDbl(iCell, 0));
			
			VelmaSimulatorEngine.anonLogger.finest(sb.toString());			
		}
		
	} // evap
	
	
	@Override
	public void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine) {
		
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		int iDay = clock.getZeroBasedDayOfYear();
		
		// divide daily total surface evaporation by sub-watershed ID (sid) count, for sums per-cell average
		final double dSidCount = gS.getSidCount();
		
		TemporalData dailySurfaceEv = dailyDataManager.getTemporalData(Daily.SURFACE_EVAPORATION.getKeyText());
		// Runs after every cell has added its amount for this step, so the sum divided here is
		// complete. Example: a sum of 120 mm over a sid count of 40 gives 3 mm.
		dailySurfaceEv.divideValueBy(iDay, 0, dSidCount);
		
	} // end updateForSimulationStepEnd() method
	
	@Override
	public List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors() {
		return cellWriterBufferNames;
	}

	/**
	 * Calculates the potential soil surface evaporation.
	 * @param temperature (&deg;C).
	 * @param elevation
	 * @param irradiance (W/m^2).
	 * @param airDensityByElev
	 * @param windSpeed (m/s).
	 * @param dewPoint (&deg;C).
	 * @return (mm).
	 */
	public static double calEo(double temperature, double elevation, double irradiance,
			double airDensityByElev, double windSpeed, double dewPoint) {
		
		// Example: temperature 20, elevation 0, irradiance 200, airDensityByElev 1, windSpeed
		// 0.001, dewPoint 10. Factor (1) = 0.015 + 0.0084 = 0.0234. Factor (2) = 160 - 40 + 0.025
		// = 120.025. Eo ≈ 2.81. The result is not clamped: with small wind terms, irradiance below
		// 50 makes factor (2), and so Eo, negative.
		final double eo =
			(0.015 + (4.2e-4) * temperature + 1.0e-6 * elevation) // (1)
			 * 
			 (0.8 * irradiance - 40 + 2.5 * airDensityByElev 
					 * windSpeed * (temperature - dewPoint)); // (2)
		
		return eo;
	}

	
	/**
	 * Air Density by Elevation.
	 */
	
	public static double calAirDensityByElev(double z){
		// Linear in z (meters). Example: z = 1000 gives 1 - 0.087 = 0.913. The result reaches zero
		// near z = 11494 and is negative above that.
		double airDenByElev = 1.0-0.000087*z;
		return airDenByElev;
	}
	
	/**
	 * Dew Point Temperature estimate.
	 */
	
	public static double calDewPointTemp(double temperature, double precip, 
			double lambda){
		double a = 6.1121;
		double b = 18.678;
		double c = 257.14;
		double d = 234.5;
		double RH = calRH(temperature, precip);
		double gamma = Math.log((RH/100.0) * Math.exp((b - temperature/d) * (temperature/(c + temperature))));
		double tempDewPoint = (c*gamma)/(b - gamma);

		return tempDewPoint;
	}
	
	public static double calRH(double temperature, double dewPoint){
		// Saturation vapour pressure in hPa by the Tetens form. Example: temperature 20 gives
		// 17.269 * 20 / 257.3 ≈ 1.342, and esat ≈ 6.1078 * 3.828 ≈ 23.38. A temperature of exactly
		// -237.3 divides by zero.
		double expo = 17.269 * (temperature/(temperature+237.3));
		double esat = 6.1078 * Math.exp(expo);
		// The second argument is divided directly by esat, so the result is a percentage only when
		// that argument is in the same units as esat.
		double RH = 100.0 * dewPoint/esat;
		return RH;
	}
	
	/**
	 * MTCLIM-style temperature estimate from mean, minimum and maximum daily temperatures.
	 */
	
	public static double calMTCLIM(double Tmean, double Tn, double k, double Tx) {
		// Example: Tmean 15, Tx 25, Tn 5, k 0.5. Tday = 0.45 * 10 + 15 = 19.5, and the result = 5
		// - 0.5 * 14.5 = -2.25.
		double Tday = 0.45 * (Tx - Tmean) + Tmean;
		double tdMTCLIM = Tn - k * (Tday-Tn);
		return tdMTCLIM;
	}
	
	/**
	 * Indexed by the zero-based day of year (see doSurfaceEvaporationAtCell), giving average minus
	 * minimum air temperature for that day. A day index at or past the list size throws
	 * IndexOutOfBoundsException. Arrays.asList gives a fixed-size list: set works, but add or
	 * remove throws.
	 */
	protected static final List<Number> temperatureDiff_AveTminusMinT = Arrays.asList( 
			1.672727273, 2.586363636, 	2.290909091, 2.809090909, 2.836363636, 2.636363636,
			2.581818182, 2.75, 			3.136363636, 2.772727273, 2.554545455, 2.427272727,
			2.718181818,3.268181818,	2.663636364,3.304545455,3.390909091,3.963636364,
			3.6,3.509090909,3.240909091,3.386363636,3.272727273,3.454545455,3.845454545,
			4.3,4.136363636,4.154545455,4.331818182,4.195454545,3.777272727,3.704545455,
			3.013636364,3.85,3.354545455,3.45,3.295454545,3.25,3.454545455,3.804545455,
			3.881818182,3.531818182,3.845454545,4.404545455,4.463636364,3.95,4.086363636,
			3.277272727,4.136363636,2.831818182,2.840909091,2.940909091,3.177272727,
			3.190909091,2.945454545,3.563636364,2.972727273,3,3.2,3.309090909,3.977272727,
			3.831818182,3.368181818,4.718181818,4.704545455,4.368181818,4.304545455,
			3.954545455,4.845454545,5.331818182,5.113636364,5.504545455,5.118181818,
			4.931818182,4.972727273,4.686363636,4.359090909,5.686363636,6.227272727,
			6.231818182,4.740909091,4.045454545,4.790909091,5.472727273,4.336363636,
			4.290909091,4.995454545,4.881818182,5.336363636,6.045454545,6.090909091,
			5.513636364,4.959090909,6.190909091,5.704545455,4.545454545,5.459090909,
			6.436363636,6.472727273,7.727272727,7.881818182,6.277272727,6.595454545,
			5.395454545,5.540909091,5.963636364,6.818181818,7.090909091,8.854545455,
			8.322727273,8.204545455,8.113636364,8.518181818,7.977272727,7.704545455,
			7.622727273,7.845454545,6.8,6.627272727,7.272727273,8.431818182,8.945454545,
			9.640909091,10.15909091,9.809090909,8.345454545,8.659090909,9.727272727,
			10.85,10.43181818,10.18636364,9.559090909,10.15454545,10.48181818,10.55,
			9.177272727,8.145454545,8.922727273,8.890909091,9.204545455,9,8.313636364,
			8.395454545,8.404545455,8.663636364,8.427272727,8.686363636,9.409090909,
			10.11363636,10.5,10.64090909,10.87272727,10.91363636,11.30909091,10.84090909,
			11.65454545,12.39090909,11.67727273,11.28181818,11.26363636,9.954545455,
			9.659090909,10.78636364,11.29090909,9.75,10.41363636,9.840909091,9.75,
			10.72272727,11.1,10.56818182,10.95,12.04090909,13.07272727,12.13636364,
			12.64090909,12.05454545,12.59545455,12.56818182,12.53636364,12.18181818,
			13.42727273,13.11363636,12.70454545,13.23181818,13.08181818,13.74090909,
			14.04545455,14.00909091,14.46363636,13.53636364,13.33636364,12.87272727,
			13.56818182,12.99090909,14.54545455,14.78636364,13.82272727,13.24090909,
			13.37272727,13.10454545,13.96363636,13.79090909,14.58636364,13.89090909,
			14.67727273,14.74545455,14.90454545,14.74090909,15.09545455,15.9,15.83636364,
			15.57272727,15.00909091,14.58181818,14.45454545,14.97727273,15.35909091,
			14.64545455,14.17272727,13.92272727,13.76818182,13.61363636,13.74545455,
			14.35454545,14.20454545,14.13636364,14.5,15.42727273,15.35,15.8,15.24545455,
			14.71363636,14.09090909,13.41818182,13.82727273,13.64545455,13.95909091,
			14.05909091,14.63181818,14.25454545,13.05909091,11.30454545,12.32272727,
			12.88181818,13.24090909,13.22272727,13.29090909,13.13181818,13.10909091,
			13.16363636,12.91818182,12.47272727,13.12727273,13.60909091,13.11818182,
			12.63636364,12.39545455,11.04545455,10.65454545,10.43181818,10.05,10.76363636,
			10.70909091,11.27727273,9.731818182,9.881818182,10.26363636,10.13181818,
			10.72272727,10.97727273,11.64090909,10.9,10.08636364,9.609090909,9.459090909,
			8.7,9.131818182,9.509090909,9.863636364,8.972727273,8.95,8.918181818,
			9.022727273,7.595454545,8.018181818,8.340909091,8.259090909,8.504545455,
			8.659090909,8.05,8.527272727,7.977272727,7.795454545,7.477272727,7.395454545,
			7.318181818,7.454545455,6.745454545,5.709090909,6.418181818,6.240909091,
			6.731818182,6.604545455,5.836363636,5.927272727,6.177272727,5.563636364,
			5.518181818,5.954545455,5.790909091,5.309090909,5.031818182,4.827272727,
			4.795454545,4.85,4.413636364,4.590909091,4.522727273,3.85,4.186363636,
			4.25,4.05,3.981818182,3.822727273,3.863636364,3.954545455,3.963636364,
			3.068181818,3.495454545,3.659090909,3.522727273,3.122727273,3.359090909,
			2.677272727,2.840909091,2.536363636,2.436363636,2.377272727,3.018181818,
			2.404545455,2.795454545,3.55,3.622727273,2.9,3.086363636,2.422727273,
			2.595454545,2.713636364,1.595454545,2.445454545,2.713636364,2.031818182,
			2.172727273,2.359090909,2.431818182,2.581818182,2.031818182,1.954545455,
			2.095454545,1.659090909,1.75,2.095454545,2.231818182,1.813636364,1.55
			);
	
	/**
	 * Get a day-of-year based daily time series data object.
	 * @param keyText daily time series key name text.
	 * @return daily time series data object.
	 */
	@Override
	public TemporalData getTemporalData(final String keyText) {
		return dailyDataManager.getTemporalData(keyText);
	}

	@Override
	public int getNumberOfTemporalDataItems() {
		return dailyDataManager.getNumberOfTemporalDataItems();
	}
	
	@Override
	public List<String> getTemporalDataKeyNames() {return dailyDataManager.getTemporalDataKeyNames(); }
	
	/**
	 * Get results columns output by this submodel.
	 * @return the list of daily time series results columns.
	 */
	@Override
	public List<TemporalData> getTemporalDataResultsColumns() {
		return temporalDataResults;
	}
	
	// ISpatialDataSource methods

	// lists for spatial data placeholder objects to use when no pools or no results-file columns exist.
	private final static List<String> EMPTY_POOL_KEYNAMES_LIST = 			Collections.emptyList();
	/**
	 * Shared immutable empty list returned before pools exist.
	 */
	private final static List<SpatialData> EMPTY_POOL_OBJECTS_LIST = 	Collections.emptyList();
	
	/**
	 * Get data provider's pool data object.
	 * @param poolKeyText short identification key for data pool object to be retrieved.
	 * @return data pool object: allocated at time of initializeForRun(); null before then.
	 */
	@Override
	public SpatialData getSpatialDataPool(final String poolKeyText) {
		// Returns null before initializeForRun has created the pool manager.
		return poolManager == null ? null : poolManager.getSpatialDataPool(poolKeyText);
	}
	
	/** @return count of data provider's pool objects. */
	@Override
	public int getNumberOfSpatialDataPools() {
		// Reports zero pools before initializeForRun.
		return poolManager == null ? 0 : poolManager.getNumberOfSpatialDataPools();
	}
	
	
	/** @return names of the data provider's spatial grid data pools. */
	@Override
	public List<String> getSpatialDataPoolKeyNames() {
		// Before initializeForRun this returns a shared immutable empty list, so callers cannot
		// add to it.
		return poolManager == null ? EMPTY_POOL_KEYNAMES_LIST : poolManager.getSpatialDataPoolKeyNames();
	}
	
	/**
	 * Get results columns output by this data provider.
	 * @return list of data pools included in the results output.
	 */
	@Override
	public List<SpatialData> getSpatialDataResultsColumns() {
		return poolManager == null ? EMPTY_POOL_OBJECTS_LIST : poolManager.getSpatialDataResultsColumns();
	}

	
} // end DefaultSurfaceEvaporationModel class
