package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DefaultWeatherModel extends BaseWeatherModel {
	protected static List<String> weatherDriverKeyTexts;
	protected static List<GlobalState.Driver> weatherDriverKeys;

	static {
		// These five drivers are the only ones given storage; a driver missing here has no entry
		// in driverDataManager.
		GlobalState.Driver[] weatherDriverIds = new GlobalState.Driver[] {
				//keep only the ones that are required by the model - including derived ones
				GlobalState.Driver.AIR_TEMPERATURE, GlobalState.Driver.RAIN, GlobalState.Driver.SNOW,
				GlobalState.Driver.SNOW_DEPTH, GlobalState.Driver.SNOW_MELT, };
		// Both lists are filled in the same order, so index i of one matches index i of the other.
		weatherDriverKeyTexts = new ArrayList<String>(weatherDriverIds.length);
		weatherDriverKeys = new ArrayList<GlobalState.Driver>(weatherDriverIds.length);
		for (GlobalState.Driver weatherDriverId : weatherDriverIds) {
			weatherDriverKeyTexts.add(weatherDriverId.getColumnText());
			weatherDriverKeys.add(weatherDriverId);
		}
	}

	public DefaultWeatherModel() {
		this.driverDataManager = new TemporalDataManager();
	}

	@Override
	public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
		String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
		Properties weatherProps = simConfig.getProperties(propsKeyText);
		return initialize(weatherProps);
	}
	
	public boolean initialize(Properties weatherProps) {
		//sets the annotated fields of this object from the given properties;
		//the 2nd and 3rd parameters identify the fields that need to be examined
		boolean okInit = true;
		try {
			Utils.initializeObjectProperties(this, 
					Calibration.class, InitializationDefault.class, 
					weatherProps);
		} catch (Exception e) {
			// Any failure is logged and reported as false, not rethrown.
			okInit = false;
			GlobalState.anonLogger.severe("Weather Initialization FAILED");
			GlobalState.anonLogger.severe("Please check the status of file.");
			GlobalState.anonLogger.severe("Exception was:");
			GlobalState.anonLogger.severe(e.getMessage());
		}
		
		return okInit;
	}

	@Description("Precipitation (rain/snow) driver data file name.")
	@Calibration
	public String rainDriverDataFileName = "";

	@Description("Air Temperature driver data file name.")
	@Calibration
	public String airTemperatureDriverDataFileName = "";

	@Description("Snow model snow formation temperature: if temperature > Tsn, rain, else snow.")
	@InitializationDefault("-1.0")
	@Calibration
	protected float snowFormationTemperature = -1.0F;

	@Description("Snow model melt temperature: if temperature > Tmlt, snow melts.")
	@InitializationDefault("2.0")
	@Calibration
	protected float snowMeltTemperature = 2.0F;

	@Description("Snow model melt rate in mm of water per degree C above snow melt temperature.")
	@InitializationDefault("5.0")
	@Calibration
	protected float snowMeltRate = 5.0F;

	@Description("Snow model rain-on-snow effect on snow melt (unitless).")
	@InitializationDefault("0.5")
	@Calibration
	protected float rainOnSnowEffect = 0.5F;

	private TemporalDataManager driverDataManager;

	private float totalMeanRain;

	protected int oStep;

	protected int startDayOffset;
	
	@Override
	public void initializeForRun(GlobalState gS) throws Exception {
		//allocate one TemporalData object per weather driver, held by the TemporalDataManager.
		//
		//the daily data are cropped to the simulation timing: rows before the start day offset
		//are skipped and only as many rows as there are simulation steps are used.
		this.oStep = gS.getOstep();
		this.startDayOffset = gS.getStartDayOffset();

		for (GlobalState.Driver driverVal : weatherDriverKeys) {
			// One row per simulation step and a single column; the getters read column 0 whatever
			// iCell is given.
			TemporalData dataItem = new TemporalData(this.oStep, 1, 
					driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(),
					driverVal.getValueContext(), driverVal.getAvailabilityContext(),
					GlobalState.anonLogger);
			this.driverDataManager.put(dataItem.getKeyText(), dataItem);
		}
		
		//GlobalState knows how to resolve the full input file names
		this.rainDriverDataFileName = gS.getInputFullName(this.rainDriverDataFileName);
		this.airTemperatureDriverDataFileName = gS.getInputFullName(this.airTemperatureDriverDataFileName);

		initializeWeatherDriversFromFiles(rainDriverDataFileName, airTemperatureDriverDataFileName);
	}

	public void initializeWeatherDriversFromFiles(String rainFileFullName, String airtFileFullName) throws Exception {
		//this function assumes input data corresponding to the given start date and time step,
		//in the correct order, and the proper data type for each.
		//
		//a file with rainfall values in it:
		try (FileInputStream ifsRain = new FileInputStream(rainFileFullName);
				//and a file with Air Temperature values in it:
				FileInputStream ifsAirt = new FileInputStream(airtFileFullName)) {
			initializeWeatherDriversFromFiles(ifsRain, ifsAirt);
		}
	}
	
	/**
	 * Expects initializeForRun to have registered all five drivers and set oStep and
	 * startDayOffset. Every value goes into column 0, shared by all cells.
	 */
	public void initializeWeatherDriversFromFiles(InputStream inRain, InputStream inAirT) throws Exception {
		//values are only set for the first grid cell.
		TemporalData airTDriver = this.driverDataManager.get(GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
		TemporalData rainDriver = this.driverDataManager.get(GlobalState.Driver.RAIN.getKeyText());
		TemporalData snowDriver = this.driverDataManager.get(GlobalState.Driver.SNOW.getKeyText());
		TemporalData snowDepthDriver = this.driverDataManager.get(GlobalState.Driver.SNOW_DEPTH.getKeyText());
		TemporalData snowMeltDriver = this.driverDataManager.get(GlobalState.Driver.SNOW_MELT.getKeyText());

		BufferedReader rdrRain = null;
		BufferedReader rdrAirT = null;
		String rainLine = null;
		String airtLine = null;
		try {
			this.totalMeanRain = 0.0F;
			snowDepthDriver.setValue(0, 0, 0.0F);
			snowMeltDriver.setValue(0, 0, 0.0F);

			rdrRain = new BufferedReader(new InputStreamReader(inRain));
			rdrAirT = new BufferedReader(new InputStreamReader(inAirT));

			int startDay = this.startDayOffset;
			GlobalState.anonLogger.config("Per-day moisture Start Day=" + startDay);
			int iLine = 0;
			int iDay = 0;
			// Reading stops at the end of the shorter file; the rain line is read first, so when
			// the rain file ends no further air temperature line is consumed.
			while (((rainLine = rdrRain.readLine()) != null) && ((airtLine = rdrAirT.readLine()) != null)) {
				// read every line, but only use the ones we want.
				if ((iLine >= startDay) && (iDay < this.oStep)) {
					// A blank or non-numeric line throws NumberFormatException out of this method;
					// the finally block still closes both readers.
					float airT = Float.parseFloat(airtLine.trim());
					float rainVal = Float.parseFloat(rainLine.trim());

					airTDriver.setValue(iDay, 0, airT);

					// A temperature equal to snowFormationTemperature counts as rain; with the
					// default -1.0, a day at exactly -1.0 gives rain, and a day at -1.5 puts all
					// precipitation into snow.
					if (airT < this.snowFormationTemperature) {
						rainDriver.setValue(iDay, 0, 0.0F);
						snowDriver.setValue(iDay, 0, rainVal);
					} else {
						rainDriver.setValue(iDay, 0, rainVal);
						snowDriver.setValue(iDay, 0, 0.0F);
					}
					// Day 0 starts the pack with its own snowfall and keeps the zero melt set
					// before the loop; depth builds from day 1 on, using the previous day's depth.
					if (iDay > 0) {
						float newSnowDepth = snowDepthDriver.getValueFlt(iDay - 1, 0) + snowDriver.getValueFlt(iDay, 0);
						snowDepthDriver.setValue(iDay, 0, newSnowDepth);
						if (airT > this.snowMeltTemperature) {
							// With snowMeltRate 5.0, snowMeltTemperature 2.0, airT 4.0, rain 2.0
							// and rainOnSnowEffect 0.5, melt is 5*2 + 0.5*2 = 11 mm.
							float newSnowMelt = this.snowMeltRate * (airT - this.snowMeltTemperature)
									+ this.rainOnSnowEffect * rainDriver.getValueFlt(iDay, 0);
							// Melt is capped at the available depth, so depth after melt never
							// drops below zero while precipitation values are non-negative.
							if (newSnowMelt > newSnowDepth) {
								newSnowMelt = newSnowDepth;
							}
							snowMeltDriver.setValue(iDay, 0, newSnowMelt);
							snowDepthDriver.setValue(iDay, 0, newSnowDepth - newSnowMelt);
						} else {
							snowMeltDriver.setValue(iDay, 0, 0.0F);
						}
					} else {
						snowDepthDriver.setValue(0, 0, snowDriver.getValueFlt(0, 0));
					}
					// Rain plus snow equals the day's raw precipitation value, since one of the
					// two is always zero.
					this.totalMeanRain += (rainDriver.getValueFlt(iDay, 0) + snowDriver.getValueFlt(iDay, 0));
					iDay++;
				}
				iLine++;
			}
			// The divisor is oStep, not the number of days read; files shorter than startDay+oStep
			// give a lower mean, and oStep 0 gives 0/0, which is NaN.
			this.totalMeanRain /= (float) this.oStep;
		} finally {
			if (rdrRain != null) {
				rdrRain.close();
			}
			if (rdrAirT != null) {
				rdrAirT.close();
			}
		}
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
	public float getAirTemperature(int iCell, ISimulatorClock clock) {
		// The clock's loop step indexes the rows, so it must lie within 0 to oStep-1.
		int iNow = clock.getLoopStep();
		return this.driverDataManager.get(GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(iNow, 0);
	}

	@Override
	public float getRain(int iCell, ISimulatorClock clock) {
		int iNow = clock.getLoopStep();
		return this.driverDataManager.get(GlobalState.Driver.RAIN.getKeyText()).getValueFlt(iNow, 0);
	}

	@Override
	public float getSnow(int iCell, ISimulatorClock clock) {
		int iNow = clock.getLoopStep();
		return this.driverDataManager.get(GlobalState.Driver.SNOW.getKeyText()).getValueFlt(iNow, 0);
	}

	@Override
	public float getSnowDepth(int iCell, ISimulatorClock clock) {
		int iNow = clock.getLoopStep();
		return this.driverDataManager.get(GlobalState.Driver.SNOW_DEPTH.getKeyText()).getValueFlt(iNow, 0);
	}

	/**
	 * @return the day's snow melt (mm of snow water in snow that melts in 24 hours)
	 */
	@Override
	public float getSnowMelt(int iCell, ISimulatorClock clock) {
		int iNow = clock.getLoopStep();
		return this.driverDataManager.get(GlobalState.Driver.SNOW_MELT.getKeyText()).getValueFlt(iNow, 0);
	}
	
	/**
	 * spoofing the project inputs file - populate the values for use in model config
	 */
	public static String addDerivedDefaultWeatherParameters(ISimulatorConfiguration simConfig) {
		String modelName = DefaultWeatherModel.class.getSimpleName();
		
		String uniqueName = "Default Weather Model";
		String uniqueIdText = "1";
		
		String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		
		// Values come from the calibration group and are copied below into the weather group under
		// the field names of this class, so initialize(Properties) can set those fields by name.
		String inputFileRain = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_rain"));
		String inputFileAirT = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_at"));
		//Weather Snow Model calibration parameters
		//VELMA Snow model Snow formation temperature: if temperature > Tsn, rain, else snow
		String TsnText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tsn"));
		//VELMA Snow model Snow melt temperature: if temperature > Tmlt, snow melts
		String TmltText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tmlt"));
		//VELMA Snow model melt rate in mm of water per degree C above snow melt temperature
		String DDsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "DDs"));
		//VELMA Snow model rain-on-snow effect on snow melt
		String rosText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "ros"));

		
		String weatherGroupKeyText = ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText();
		String weatherSubKeyText = modelName;
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, weatherSubKeyText, uniqueName, uniqueIdText, modelName);
		
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "uniqueName"), uniqueName);
		
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainDriverDataFileName"), inputFileRain);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "airTemperatureDriverDataFileName"), inputFileAirT);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowFormationTemperature"), TsnText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltTemperature"), TmltText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltRate"), DDsText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainOnSnowEffect"), rosText);
		
		// This sub key is the class's simple name, and it is the subKeyText that
		// initialize(simConfig, subKeyText) needs.
		return weatherSubKeyText;
	}


}
