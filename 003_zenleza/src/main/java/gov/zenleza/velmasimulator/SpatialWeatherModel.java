package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SimulationDataFltLineLoader;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The <code>SpatialWeatherModel</code> class implements a spatial-based
 * weather model for the VELMA ecohydrologic model. Air temperature and rain
 * are computed per-cell, using the elevation, heat index, and flow accumulation
 * of each cell as well as per-month coefficients, adjusted by the daily drivers
 * observed at a primary cell. Snow accumulation and snow melt are then derived
 * from the per-cell air temperature and precipitation.
 */
public class SpatialWeatherModel extends BaseWeatherModel {

	// The physical driver properties required for this model.
	protected static List<GlobalState.Driver> weatherDriverKeys = new ArrayList<GlobalState.Driver>();
	static {
		// Each listed driver gets one TemporalData item in initializeForRun.
		weatherDriverKeys.add(GlobalState.Driver.AIR_TEMPERATURE);
		weatherDriverKeys.add(GlobalState.Driver.RAIN);
	}

	// The spatial data pools output by this model.
	protected static List<IWeatherModel.SpatialPool> weatherPoolKeys = new ArrayList<IWeatherModel.SpatialPool>();
	static {
		// HEAT_INDEX is listed here so its pool exists before loadHeadIndexMapData writes into it.
		weatherPoolKeys.add(IWeatherModel.SpatialPool.HEAT_INDEX);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.AIR_TEMPERATURE);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.RAIN);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW_MELT);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW_DEPTH);
	}

	// Input file names (string values).
	@Description("Precipitation (rain/snow) driver data file name.")
	@Calibration
	public String rainDriverDataFileName = "";

	@Description("Air Temperature driver data file name.")
	@Calibration
	public String  airTemperatureDriverDataFileName = "";

	// Snow model properties.

	@Description("Snow model snow formation temperature: if temperature > Tsn, rain, else snow.")
	@InitializationDefault("-1.0")
	@Calibration
	protected float snowFormationTemperature = -1.0f;

	@Description("Snow model melt temperature: if temperature > Tmlt, snow melts.")
	@InitializationDefault("2.0")
	@Calibration
	protected float snowMeltTemperature = 2.0f;

	@Description("Snow model melt rate in mm of water per degree C above snow melt temperature.")
	@InitializationDefault("5.0")
	@Calibration
	protected float snowMeltRate = 5.0f;

	@Description("Snow model rain-on-snow effect on snow melt (unitless).")
	@InitializationDefault("0.5")
	@Calibration
	protected float rainOnSnowEffect = 0.5f;

	// Spatial model properties.

	@Description("X-coordinate of the primary driver data cell.  I.e. the cell where air temperature and rain daily drivers were recorded.")
	@Calibration
	protected int xPrimeCell;

	@Description("Y-coordinate of the primary driver data cell.  I.e. the cell where air temperature and rain daily drivers were recorded.")
	@Calibration
	protected int yPrimeCell;

	@Calibration
	protected String airTemperatureCoefficientsDataFileName = "";

	@Calibration
	protected String rainCoefficientDataFileName = "";

	@Calibration
	protected String heatIndexMapFileName = "";

	// The map value types.
	// Map<row=monthIndex,
	//     Map<col=coeffIndex, coeffValue> >
	protected Map<Integer, Map<AirTemperatureCoefficient, Double>> airtCoeffs = new TreeMap<Integer, Map<AirTemperatureCoefficient,Double>>();
	protected Map<Integer, Map<RainCoefficient, Double>> rainCoeffs = new TreeMap<Integer, Map<RainCoefficient,Double>>();

	/**
	 * The primary cell's attributes are cached once per run and reused for every cell on every
	 * step.
	 */
	protected int iPrimeCell;
	protected double primeCellElevation;
	protected double primeCellHeatIndex;
	protected double primeCellFlowAccumulation;

	// The temporal data manager that manages input driver data.
	private TemporalDataManager driverDataManager = new TemporalDataManager();

	// The spatial data manager that manages spatial output pools.
	private SpatialPoolManager poolManager = null;

	// The model state
	private GlobalState gS;

	// Initialized from GlobalState.
	protected int oStep;
	protected int startDayOffset;

	/**
	 * How each constant is used is set by getExpectedAirTemperature. X is the elevation split
	 * point, B/G multiply elevation, C/H multiply heat index, D/I multiply flow accumulation, and
	 * E/J are constants.
	 */
	public enum AirTemperatureCoefficient {
		B,
		C,
		D,
		E,
		G,
		H,
		I,
		J,
		X
	}

	/**
	 * In getExpectedRain, A is the constant, B multiplies elevation, C multiplies elevation
	 * squared, D multiplies heat index, and E multiplies log10 of flow accumulation.
	 */
	public enum RainCoefficient {
		A,
		B,
		C,
		D,
		E
	}

	/**
	 * Constructs a <code>SpatialWeatherModel</code> object.
	 */
	public SpatialWeatherModel() {
	}

	/* (non-Javadoc)
	 * @see gov.zenleza.velmasimulator.IWeatherModel#initialize(gov.zenleza.velmasimulator.ISimulatorConfiguration, java.lang.String)
	 */
	@Override
	public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
		String propsKeyText = simConfig.getKeyText(
				ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(),
				subKeyText);
		Properties weatherProps = simConfig.getProperties(propsKeyText);
		return initialize(weatherProps);
	}

	// This initialize allows direct construction of a weather model from a
	// Java Properties object.
	public boolean initialize(Properties weatherProps) {
		boolean okInit = true;
		// Failures while setting properties are logged and reported as false instead of being
		// thrown to the caller.
		try {
			Utils.initializeObjectProperties(this, Calibration.class,
					InitializationDefault.class, weatherProps);
		}
		catch (Exception e) {
			okInit = false;
			GlobalState.anonLogger.severe("Weather Initialization FAILED");
			GlobalState.anonLogger.severe("Please check the status of file.");
			GlobalState.anonLogger.severe("Exception was:");
			GlobalState.anonLogger.severe(e.getMessage());
		}
		return okInit;
	}

	/* (non-Javadoc)
	 * @see gov.zenleza.velmasimulator.IWeatherModel#initializeForRun(gov.zenleza.velmasimulator.GlobalState)
	 */
	@Override
	public void initializeForRun(VelmaSimulatorEngine simEngine)
	throws Exception
	{
		GlobalState gS = simEngine.getGlobalState();
		// oStep caps how many driver days are loaded.
		oStep = gS.getOstep();
		startDayOffset = gS.getStartDayOffset();

		// Create the driver data items managed by this model.
		for (GlobalState.Driver driverVal : weatherDriverKeys) {
			TemporalData dataItem = new TemporalData(oStep, 1,
					driverVal.getKeyText(), driverVal.getColumnText(),
					driverVal.getUnitsText(), driverVal.getValueContext(),
					driverVal.getAvailabilityContext(),
					GlobalState.anonLogger);
			driverDataManager.put(dataItem.getKeyText(),  dataItem);
		}

		// Load the driver data files.
		rainDriverDataFileName = gS.getInputFullName(rainDriverDataFileName);
		airTemperatureDriverDataFileName = gS.getInputFullName(airTemperatureDriverDataFileName);
		// The driver TemporalData items must already be in driverDataManager, because the loader
		// looks them up by key.
		initializeWeatherDriversFromFiles(rainDriverDataFileName, airTemperatureDriverDataFileName);

		// Create the output spatial data pools for this model
		poolManager = new SpatialPoolManager(gS.getDemCols(), gS.getDemRows(), gS.getLayerCount());
		for (IWeatherModel.SpatialPool poolInfo : weatherPoolKeys) {
			poolManager.createSpatialDataPool(poolInfo.getKeyText(),
					poolInfo.isLayered(), poolInfo.getColumnText(), poolInfo.getUnitsText(),
					poolInfo.getAvailabilityContext());
		}

		// Read the coefficient and heat index map data for spatial estimation.
		airTemperatureCoefficientsDataFileName = gS.getInputFullName(airTemperatureCoefficientsDataFileName);
		rainCoefficientDataFileName = gS.getInputFullName(rainCoefficientDataFileName);
		heatIndexMapFileName = gS.getInputFullName(heatIndexMapFileName);
		loadAirTemperatureCoefficients(airTemperatureCoefficientsDataFileName);
		loadRainCoefficients(rainCoefficientDataFileName);
		// The pool manager must exist first, because this fills its HEAT_INDEX pool.
		loadHeadIndexMapData(heatIndexMapFileName);

		// Compute the primary driver cell data.
		iPrimeCell = gS.getCellIndex(xPrimeCell, yPrimeCell);
		primeCellElevation = gS.getDemAsFloatAt(iPrimeCell);
		// Requires the heat index map to be loaded above.
		primeCellHeatIndex = getHeatIndex(iPrimeCell);
		primeCellFlowAccumulation = gS.facc[iPrimeCell];

		// Save references needed during the simulation.
		this.gS = gS;

	}

	/* (non-Javadoc)
	 * @see gov.zenleza.velmasimulator.IWeatherModel#updateForSimulationStepStart(gov.zenleza.velmasimulator.ISimulatorClock)
	 */
	@Override
	public void updateForSimulationStepStart(ISimulatorClock clock)
	{
		SpatialData airtPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.AIR_TEMPERATURE.getKeyText());
		SpatialData rainPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.RAIN.getKeyText());
		SpatialData snowPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW.getKeyText());
		SpatialData snowMeltPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_MELT.getKeyText());
		SpatialData snowDepthPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText());

		// Only cells in superSid are updated. Other cells keep their previous pool values.
		for (int i=0; i<gS.superSid.size(); i++) {
			int iCell = gS.superSid.get(i);

			// Air temperature
			double airT = getSpatialAirTemperature(iCell, clock);
			airtPool.setValue(iCell, 0, airT);

			// Rain and snow
			double precipitation = getSpatialRain(iCell, clock);
			double rainAmount = 0;
			double snowAmount = 0;
			// Strict comparison: at exactly snowFormationTemperature the precipitation counts as
			// rain. Each cell's precipitation goes wholly to rain or wholly to snow, never split.
			if (airT < snowFormationTemperature)
				snowAmount = precipitation;
			else
				rainAmount = precipitation;
			rainPool.setValue(iCell, 0, rainAmount);
			snowPool.setValue(iCell, 0, snowAmount);

			// Snow pack.
			if (clock.getStep() > 0) {
				// The pack first gains today's snow and is only then melted, so fresh snow can
				// melt on the day it falls.
				double newSnowDepth = snowDepthPool.getValueFlt(iCell, 0) + snowAmount;
				snowDepthPool.setValue(iCell, 0, newSnowDepth);
				// Strict comparison: at exactly snowMeltTemperature there is no melt.
				if (airT > snowMeltTemperature) {
					// Melt is degree-days above the melt temperature plus a share of the rain. For
					// example, rate 5, airT 4, melt temperature 2, rain 3 and rain-on-snow 0.5
					// give 5*2 + 0.5*3 = 11.5 mm.
					double newSnowMelt = snowMeltRate * (airT - snowMeltTemperature) + rainOnSnowEffect * rainAmount;
					// Melt is capped at the available pack, so depth never drops below zero. With
					// a depth of 8 and a computed melt of 11.5, melt becomes 8 and depth becomes
					// 0.
					if (newSnowMelt > newSnowDepth) {
						newSnowMelt = newSnowDepth;
					}
					snowMeltPool.setValue(iCell, 0, newSnowMelt);
					snowDepthPool.setValue(iCell, 0, newSnowDepth - newSnowMelt);
				} else {
					snowMeltPool.setValue(iCell, 0, 0.0);
				}
			} else {
				snowMeltPool.setValue(iCell, 0, 0.0);
				snowDepthPool.setValue(iCell, 0, snowAmount);
			}
		}
	}

	/**
	 * Getters return the values computed by updateForSimulationStepStart; the clock argument is
	 * not used.
	 */
	@Override
	public float getAirTemperature(int iCell, ISimulatorClock clock) {
		return poolManager.getValueAt(IWeatherModel.SpatialPool.AIR_TEMPERATURE.getKeyText(), iCell, 0);
	}

	@Override
	public float getRain(int iCell, ISimulatorClock clock) {
		return poolManager.getValueAt(IWeatherModel.SpatialPool.RAIN.getKeyText(), iCell, 0);
	}

	@Override
	public float getSnow(int iCell, ISimulatorClock clock) {
		return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW.getKeyText(), iCell, 0);
	}

	@Override
	public float getSnowDepth(int iCell, ISimulatorClock clock) {
		return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText(), iCell, 0);
	}

	@Override
	public float getSnowMelt(int iCell, ISimulatorClock clock) {
		return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW_MELT.getKeyText(), iCell, 0);
	}

	/**
	 * Returns the estimated air temperature for the specified cell and the
	 * current month, computed from the monthly coefficients and adjusted by the
	 * difference between the observed and expected air temperature at the
	 * primary driver cell.
	 * @param iCell the 2-D linear array index of the cell of interest.
	 * @param clock the simulation clock
	 * @return the estimated air temperature for the specified cell.
	 */
	private float getSpatialAirTemperature(int iCell, ISimulatorClock clock) {
		// Get the data for the current step.
		int iMonth = clock.getMonth();

		// Compute the primary driver cell delta using observations and monthly coefficients.
		double primeCellObservedAirT   = getDriverAirTemperature(iPrimeCell, clock);
		double primeCellExpectedAirT   = getExpectedAirTemperature(iMonth, primeCellElevation, primeCellHeatIndex, primeCellFlowAccumulation);
		// The primary cell's observed-minus-expected difference is added to every cell's expected
		// value. For example, observed 10 and expected 8 at the primary cell give a delta of 2, so
		// a cell expected at 5 gets 7. The delta depends only on the month and the primary cell,
		// so it is the same for every cell within a step.
		double deltaAirT        = primeCellObservedAirT - primeCellExpectedAirT;

		// Compute the air temperature for the considered cell.
		double actualAirT = getExpectedAirTemperature(iMonth, iCell) + deltaAirT;

		return (float) actualAirT;
	}
	private double getDriverAirTemperature(int iCell, ISimulatorClock clock) {
		int iNow = clock.getLoopStep();
		// Driver data is indexed by loop step, not calendar day, because day 0 of the driver
		// arrays is already the file line at startDayOffset. The iCell argument is not used: every
		// cell reads the single primary-cell series.
		return driverDataManager.get(GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(iNow, 0);
	}
	private double getExpectedAirTemperature(int iMonth, int iCell) {
		double elevation = gS.getDemAsFloatAt(iCell);
		double heatIndex = getHeatIndex(iCell);
		double flowAccumulation = gS.facc[iCell];
		return getExpectedAirTemperature(iMonth, elevation, heatIndex, flowAccumulation);
	}
	// Computes the expected air temperature from the monthly coefficients and the cell attributes.
	private double getExpectedAirTemperature(int iMonth, double elevation, double heatIndex, double flowAccumulation) {
		double x = getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.X);
		double elevCoeff = elevation < x ?
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.B) :
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.G);
		double heatCoeff = elevation < x ?
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.C) :
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.H);
		double faccCoeff = elevation < x ?
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.D) :
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.I);
		double constCoeff = elevation < x ?
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.E) :
				getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.J);
		double expectedAirT =
				elevCoeff * elevation
				+ heatCoeff * heatIndex
				+ faccCoeff * flowAccumulation
				+ constCoeff;
		return expectedAirT;
	}

	/**
	 * Returns the estimated daily rain mass in mm water for the specified cell
	 * and the current month, computed from the monthly coefficients and adjusted
	 * by the difference between the observed and expected daily rain at the
	 * primary driver cell.
	 * @param iCell the 2-D linear array index of the cell of interest.
	 * @param clock the simulation clock
	 * @return the estimated daily rain mass in mm water, never below zero.
	 */
	private float getSpatialRain(int iCell, ISimulatorClock clock) {
		// Get the data for the current step.
		int iMonth = clock.getMonth();
		double daysInMonth = clock.getDaysInMonth();

		// Compute the primary driver cell delta using observations and monthly coefficients.
		double primeCellObservedRain   = getDriverRain(iPrimeCell, clock);
		// The rain coefficients give a monthly amount, which is divided by days in month to get a
		// daily one. For example, 93 mm expected in a 31-day month gives 3 mm per day.
		double primeCellExpectedRain   = getExpectedRain(iMonth, primeCellElevation, primeCellHeatIndex, primeCellFlowAccumulation) / daysInMonth;
		double deltaRain        = primeCellObservedRain - primeCellExpectedRain;

		// Compute the rain for the considered cell. If below zero, then set to zero.
		double actualRain = (getExpectedRain(iMonth, iCell) / daysInMonth) + deltaRain;
		// A negative delta can push a dry cell below zero, so the result is clamped at zero.
		if (actualRain < 0) actualRain = 0.0;

		return (float) actualRain;
	}
	private double getDriverRain(int iCell, ISimulatorClock clock) {
		int iNow = clock.getLoopStep();
		return driverDataManager.get(GlobalState.Driver.RAIN.getKeyText()).getValueFlt(iNow, 0);
	}
	private double getExpectedRain(int iMonth, int iCell) {
		double elevation = gS.getDemAsFloatAt(iCell);
		double heatIndex = getHeatIndex(iCell);
		double flowAccumulation = gS.facc[iCell];
		return getExpectedRain(iMonth, elevation, heatIndex, flowAccumulation);
	}
	// Computes the expected monthly rain from the monthly coefficients and the cell attributes.
	private double getExpectedRain(int iMonth, double elevation, double heatIndex, double flowAccumulation) {
		double aCoeff = getRainCoefficientValue(iMonth, RainCoefficient.A);
		double bCoeff = getRainCoefficientValue(iMonth, RainCoefficient.B);
		double cCoeff = getRainCoefficientValue(iMonth, RainCoefficient.C);
		double dCoeff = getRainCoefficientValue(iMonth, RainCoefficient.D);
		double eCoeff = getRainCoefficientValue(iMonth, RainCoefficient.E);
		double expectedRain =
				aCoeff
				+ bCoeff * elevation
				+ cCoeff * (elevation * elevation)
				+ dCoeff * heatIndex
				+ eCoeff * Math.log10(flowAccumulation);
		return expectedRain;
	}

	/**
	 * Reads the heat index map file and sets the heat index value in the spatial
	 * data pool from the specified map file contents.
	 * @param fileFullName the map file full name.
	 * @throws Exception if the heat index file cannot be read or if any data cell could not be set.
	 */
	protected void loadHeadIndexMapData(String fileFullName)
	throws Exception
	{
		SpatialData heatData = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.HEAT_INDEX.getKeyText());
		SimulationDataFltLineLoader sdLoader = new SimulationDataFltLineLoader(heatData, 0);
		IoUtils.loadSpatialArray(fileFullName, sdLoader);
	}

	/**
	 * Returns the heat index value for the specified cell.
	 * @param iCell the cell of interest.
	 * @return the heat index value for the specified cell.
	 */
	protected double getHeatIndex(int iCell)
	{
		// Heat index is stored as float and widened to double.
		float heatIndex = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.HEAT_INDEX.getKeyText())
				.getValueFlt(iCell, 0);
		return heatIndex;
	}

	protected void initializeWeatherDriversFromFiles(String rainFileFullName, String airtFileFullName)
			throws Exception
	{
		try (FileInputStream ifsRain = new FileInputStream(rainFileFullName);
				FileInputStream ifsAirt = new FileInputStream(airtFileFullName)) {
			initializeWeatherDriversFromFiles(ifsRain, ifsAirt);
		}
	}

	protected void initializeWeatherDriversFromFiles(InputStream inRain, InputStream inAirT)
			throws Exception
	{
		TemporalData airTDriver = driverDataManager.get(GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
		TemporalData rainDriver = driverDataManager.get(GlobalState.Driver.RAIN.getKeyText());
		BufferedReader rdrRain = null;
		BufferedReader rdrAirT = null;
		String rainLine = null;
		String airtLine = null;
		try {
			rdrRain = new BufferedReader(new InputStreamReader(inRain));
			rdrAirT = new BufferedReader(new InputStreamReader(inAirT));
			int startDay = startDayOffset;
			GlobalState.anonLogger.config(new StringBuilder()
			.append("Per-day moisture Start Day=")
			.append(startDay)
			.toString());
			int iLine = 0;
			int iDay = 0;
			// Both files are read line by line in lockstep, so loading stops at the end of the
			// shorter file. Lines before startDayOffset are skipped, and at most oStep days are
			// stored, starting at day index 0. For example, with startDayOffset=3 and oStep=5,
			// file lines 3 to 7 become days 0 to 4.
			while ((rainLine = rdrRain.readLine()) != null && (airtLine = rdrAirT.readLine()) != null) {
				if (iLine >= startDay && iDay < oStep) {
					float airT = Float.parseFloat(airtLine.trim());
					float rain = Float.parseFloat(rainLine.trim());
					airTDriver.setValue(iDay, 0, airT);
					rainDriver.setValue(iDay, 0, rain);
					iDay++;
				}
				iLine++;
			}
		} finally {
			// Closing each reader also closes the stream it wraps.
			if (rdrRain != null) rdrRain.close();
			if (rdrAirT != null) rdrAirT.close();
		}
	}

	/**
	 * Reads the coefficients csv file and loads the coefficient values.
	 * @param fileFullName the full name of the csv file containing the coefficient values.
	 * @throws Exception if an error is encountered reading the file or if the file contents
	 * are invalid.
	 */
	protected void loadAirTemperatureCoefficients(String fileFullName)
			throws Exception {
		FileInputStream ifsAirtCoeffs = new FileInputStream(fileFullName);
		loadAirTemperatureCoefficients(ifsAirtCoeffs);
	}

	protected void loadAirTemperatureCoefficients(InputStream inAirtCoeffs)
			throws Exception
	{
		loadCoefficients(inAirtCoeffs, AirTemperatureCoefficient.class, this.airtCoeffs);
	}

	/**
	 * Reads the coefficients csv file and loads the coefficient values.
	 * @param fileFullName the full name of the csv file containing the coefficient values.
	 * @throws Exception if an error is encountered reading the file or if the file contents
	 * are invalid.
	 */
	protected void loadRainCoefficients(String fileFullName)
			throws Exception {
		FileInputStream ifsRainCoeffs = new FileInputStream(fileFullName);
		loadRainCoefficients(ifsRainCoeffs);
	}

	protected void loadRainCoefficients(InputStream inRainCoeffs)
			throws Exception
	{
		loadCoefficients(inRainCoeffs, RainCoefficient.class, this.rainCoeffs);
	}

	private static final String COEFFS_TABLE_MONTH_NAME = "month";
	protected <E extends Enum<E>> void loadCoefficients(
			InputStream inCoeffs, Class<E> coeffsEnum, Map<Integer, Map<E, Double>> coeffsTable)
					throws Exception
					{
		if (coeffsTable == null)
			throw new RuntimeException("Coefficients map table is NULL");

		// Any previous table contents are discarded first. If loading throws partway, the table
		// keeps only the months read so far.
		coeffsTable.clear();

		// Open the csv file for reading.
		BufferedReader rdrTable = null;
		String rowText = null;
		try {
			rdrTable = new BufferedReader(new InputStreamReader(inCoeffs));

			// Maintain a record of months that have not been loaded.
			Set<Integer> pendingMonths = new HashSet<Integer>();
			// Months are numbered 1 to 12, and all twelve must have a row by end of file.
			for (int i=1; i<13; i++) {
				pendingMonths.add(i);
			}

			// Read the header.
			Map<Integer, E> colToCoeff = new HashMap<Integer, E>();
			boolean headerProcessed = false;
			while ( (rowText = rdrTable.readLine()) != null) {
				// Split on the comma.
				String[] fieldTokens = rowText.split(",");
				if (!headerProcessed) {
					// The first row is the header.
					// Validate that the first column is called COEFFS_TABLE_MONTH_NAME (case-insensitive).
					String monthText = fieldTokens[0].trim().toLowerCase();
					if (!monthText.equals(COEFFS_TABLE_MONTH_NAME))
						throw new RuntimeException(new StringBuilder()
						.append("Coefficients csv file: first column header text expected=\"month\" actual=\"")
						.append(monthText)
						.append("\"")
						.toString());

					// Look for the coefficient labels as the column headers.
					Set<E> pendingCoeffs = new HashSet<E>(
							Arrays.asList(coeffsEnum.getEnumConstants())
							);
					// Header labels are matched case-insensitively by upper-casing them. Column 0
					// is the month and is not checked here.
					for (int iCol=1; iCol<fieldTokens.length; iCol++) {
						// Convert the value to an enum value.  Ignore any column that does
						// not match the enum value.

						String coeffText = fieldTokens[iCol].trim().toUpperCase();
						try {
							// Enum.valueOf throws IllegalArgumentException for any header that is
							// not a constant name; only that exception is caught, so the
							// duplicate-column RuntimeException below still propagates.
							E colCoeff = Enum.valueOf(coeffsEnum, coeffText);
							// Save the coefficient token for the table location.
							if (!pendingCoeffs.contains(colCoeff)) {
								throw new RuntimeException(new StringBuilder()
								.append("Duplicate column of data for coefficient \"")
								.append(colCoeff)
								.append("\" at column=")
								.append(iCol)
								.toString());
							}
							colToCoeff.put(iCol, colCoeff);
							pendingCoeffs.remove(colCoeff);
						}
						catch (IllegalArgumentException e) {
							// Ignore this column since it is not an enum value.
						}
					}
					// Every enum constant must appear as a header column, or loading fails before
					// any data row is read.
					if (!pendingCoeffs.isEmpty()) {
						String coeffPlural = pendingCoeffs.size() > 1 ? "coefficients" : "coefficient";
						StringBuilder sbPendingCoeffs = new StringBuilder();
						for (E colCoeff : pendingCoeffs) {
							if (sbPendingCoeffs.length() > 0)
								sbPendingCoeffs.append(", ");
							sbPendingCoeffs.append(colCoeff);
						}
						throw new RuntimeException(new StringBuilder()
						.append("Missing data columns for ")
						.append(coeffPlural)
						.append(": ")
						.append(sbPendingCoeffs.toString())
						.toString());
					}

					headerProcessed = true;
				} else {
					// Process a data row: look for an integer month in the first column,
					// then read the entire row of coefficients.
					String monthText = fieldTokens[0].trim();
					// Only rows whose first field is a month from 1 to 12 are loaded; any other
					// row is skipped without error.
					int iMonth = Utils.tryParse(monthText, 13);
					if (iMonth > 0 && iMonth < 13) {
						// Make sure that this is not a duplicate month value.
						if (pendingMonths.contains(iMonth)) {
							// A new month is in the first field.
							// Create a map to store the coefficients for this month.
							coeffsTable.put(iMonth, new TreeMap<E, Double>());

							// Maintain a record of coefficients not loaded for this month.
							Set<E> pendingCoeffs = new HashSet<E>(
									Arrays.asList(coeffsEnum.getEnumConstants())
									);

							// Read the specific coefficient value for each column that holds
							// a coefficient.
							for (int iCol=1; iCol<fieldTokens.length; iCol++) {
								// Read the value if this column holds a coefficient value.
								if (colToCoeff.containsKey(iCol)) {
									String coeffText = fieldTokens[iCol].trim();
									E colCoeff = colToCoeff.get(iCol);
									// A value that is not a finite number is rejected. The NaN
									// default also catches fields that fail to parse.
									double coeffValue = Utils.tryParse(coeffText, Double.NaN);
									if (Double.isNaN(coeffValue) || Double.isInfinite(coeffValue))
										throw new RuntimeException(new StringBuilder()
										.append("Invalid coefficient: month=")
										.append(iMonth)
										.append(" coeffCol=\"")
										.append(colCoeff)
										.append(" value=")
										.append(coeffValue)
										.toString());
									coeffsTable.get(iMonth).put(colCoeff, coeffValue);
									pendingCoeffs.remove(colCoeff);
								}
							}

							// Update the pending months list.
							pendingMonths.remove(iMonth);

							// Make sure that a value was loaded for each coefficient.
							if (!pendingCoeffs.isEmpty()) {
								String coeffPlural = pendingCoeffs.size() > 1 ? "coefficients" : "coefficient";
								StringBuilder sbPendingCoeffs = new StringBuilder();
								for (E colCoeff : pendingCoeffs) {
									if (sbPendingCoeffs.length() > 0)
										sbPendingCoeffs.append(", ");
									sbPendingCoeffs.append(colCoeff);
								}
								throw new RuntimeException(new StringBuilder()
								.append("Missing data columns for ")
								.append(coeffPlural)
								.append(": ")
								.append(sbPendingCoeffs.toString())
								.toString());
							}
						} else {
							// Each month may appear only once; a second row for the same month is
							// an error.
							throw new RuntimeException(new StringBuilder()
							.append("Duplicate row of data for month \"")
							.append(iMonth)
							.toString());
						}
					} else {
						// The first field is not a month.  Skip this row.
					}
				}
			}

			// Make sure a record was loaded for all months.
			if (!pendingMonths.isEmpty()) {
				String monthPlural = pendingMonths.size() > 1 ? "months" : "month";
				throw new RuntimeException(new StringBuilder()
				.append("Missing data row for ")
				.append(monthPlural).append(": ")
				.append(Utils.makeString(pendingMonths))
				.toString());
			}
		} finally {
			if (rdrTable != null) rdrTable.close();
		}
					}

	/**
	 * Returns the value of the specified air temperature coefficient for the specified month.
	 * @param rowMonth the row (a month number).
	 * @param colCoeff the coefficient column.
	 * @return the value of the coefficient for the specified month.
	 */
	protected double getAirTemperatureCoefficientValue(int rowMonth, AirTemperatureCoefficient colCoeff) {
		return getCoefficientValue(rowMonth, colCoeff, airtCoeffs);
	}

	/**
	 * Returns the value of the specified rain coefficient for the specified month.
	 * @param rowMonth the row (a month number).
	 * @param colCoeff the coefficient column.
	 * @return the value of the coefficient for the specified month.
	 */
	protected double getRainCoefficientValue(int rowMonth, RainCoefficient colCoeff) {
		return getCoefficientValue(rowMonth, colCoeff, rainCoeffs);
	}

	/**
	 * Returns the value of the specified coefficient for the specified month.
	 * @param rowMonth the row (a month number).
	 * @param colCoeff the coefficient column.
	 * @param coeffsTable the months/coefficients data table.
	 * @return the value of the coefficient for the specified month.
	 */
	protected <E extends Enum<E>> double getCoefficientValue(int rowMonth, E colCoeff, Map<Integer, Map<E, Double>> coeffsTable) {
		// rowMonth must be a loaded month (1 to 12 after a successful load). Otherwise get returns
		// null, and unboxing to double throws NullPointerException.
		return coeffsTable.get(rowMonth).get(colCoeff);
	}

	/**
	 * Returns a string representation of the air temperature coefficients months/coeffs data table.
	 * @return a string representation of the air temperature coefficients months/coeffs data table.
	 */
	public String getAirTemperatureCoefficientsTableAsText() {
		return getCoefficientsTableAsText(AirTemperatureCoefficient.class, airtCoeffs);
	}

	/**
	 * Returns a string representation of the rain coefficients months/coeffs data table.
	 * @return a string representation of the rain coefficients months/coeffs data table.
	 */
	public String getRainCoefficientsTableAsText() {
		return getCoefficientsTableAsText(RainCoefficient.class, rainCoeffs);
	}

	static final private String NEWLINE = System.getProperty("line.separator");
	/**
	 * Returns a string representation of the specified coefficients months/coeffs data table.
	 * @return a string representation of the specified coefficients months/coeffs data table.
	 */
	protected <E extends Enum<E>> String getCoefficientsTableAsText(Class<E> coeffsEnum, Map<Integer, Map<E, Double>> coeffsTable) {
		StringBuilder sb = new StringBuilder();

		// Write the header.
		sb.append(COEFFS_TABLE_MONTH_NAME);
		for (E colCoeff : coeffsEnum.getEnumConstants())
			sb.append(new StringBuilder().append(",").append(colCoeff).toString());
		sb.append(NEWLINE);

		// Write the rows of data, one per month.
		for (int iMonth : coeffsTable.keySet()) {
			sb.append(iMonth);
			for (E colCoeff : coeffsTable.get(iMonth).keySet()) {
				sb.append(new StringBuilder().append(",").append(getCoefficientValue(iMonth, colCoeff, coeffsTable)).toString());
			}
			sb.append(NEWLINE);
		}

		return sb.toString();
	}

	/**
	 * Adds the default properties of this weather model to the specified simulation
	 * configuration, deriving them from the existing calibration properties.
	 * @param simConfig the simulation configuration.
	 * @return the sub-key text by which this model was added.
	 */
	public static String addDerivedDefaultWeatherParameters(
			ISimulatorConfiguration simConfig
			) {
		String modelName = SpatialWeatherModel.class.getSimpleName();
		String uniqueName = "Spatial Weather Model";
		String uniqueIdText = "1";

		// Get data needed for this model from the existing calibration file.
		final String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		String inputFileRain = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_rain"));
		String inputFileAirT = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_at"));
		String TsnText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tsn"));
		String TmltText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tmlt"));
		String DDsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "DDs"));
		String rosText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "ros"));

		// Add all of the general model properties to the simulation state configuration.
		final String weatherGroupKeyText = ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText();
		String weatherSubKeyText = modelName;
		// The sub-key is the class's simple name. Each property key below names a field of this
		// class.
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, weatherSubKeyText, uniqueIdText, modelName);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "uniqueName"), uniqueName);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainDriverDataFileName"), inputFileRain);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "airTemperatureDriverDataFileName"), inputFileAirT);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowFormationTemperature"), TsnText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltTemperature"), TmltText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltRate"), DDsText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainOnSnowEffect"), rosText);

		return weatherSubKeyText;
	}
}
