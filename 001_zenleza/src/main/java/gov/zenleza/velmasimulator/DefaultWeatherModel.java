/*
 * Builds daily weather driver series for a run: it reads a rain file and an air-temperature file
 * line by line in step, splits each day's precipitation into rain or snow at a threshold
 * temperature, and runs a degree-day snowpack that yields depth and melt. The five series live in
 * a TemporalDataManager keyed by each driver's key text, and the getters return the row for the
 * clock's loop step. initialize sets the annotated fields from properties; initializeForRun must
 * follow, since it creates the series that the file reader fills.
 * addDerivedDefaultWeatherParameters copies calibration settings into the weather group under this
 * class's simple name, which is where initialize(simConfig, subKey) looks.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * General description: Implementation of a standard weather model.
 * 
 */
public class DefaultWeatherModel extends BaseWeatherModel 
{
	/**
	 * Parallel to weatherDriverKeys: entry i is the column text of driver i, and both lists are
	 * filled once in the static block below.
	 */
	protected static List<String>          weatherDriverKeyTexts;
	protected static List<GlobalState.Driver> weatherDriverKeys;

	static {
		// The five drivers this model produces; their order is the order in which initializeForRun
		// creates the series.
		GlobalState.Driver[] weatherDriverIds = {
				GlobalState.Driver.AIR_TEMPERATURE,
				GlobalState.Driver.RAIN, 
				GlobalState.Driver.SNOW, 
				GlobalState.Driver.SNOW_DEPTH, 
				GlobalState.Driver.SNOW_MELT
            };
	        weatherDriverKeyTexts = new ArrayList<>(weatherDriverIds.length);
	        weatherDriverKeys     = new ArrayList<>(weatherDriverIds.length);
	        
	        for ( GlobalState.Driver weatherDriverId : weatherDriverIds ) {
			weatherDriverKeyTexts.add(weatherDriverId.getColumnText());
			weatherDriverKeys.add(weatherDriverId);
	        }
	}
	
	//-------------------------------------------  
    //                Instance fields 
	//-------------------------------------------  
//--Calibration parameters:
    @Description(	"Precipitation (rain/snow) driver data file name."	)
    @Calibration   
    public    String rainDriverDataFileName = "";

    /**
     * Like the rain file name above, it is replaced by gS.getInputFullName's result in
     * initializeForRun, so it holds the resolved name only after that call.
     */
    @Description(	"Air Temperature driver data file name."	)
    @Calibration   
    public    String airTemperatureDriverDataFileName = "";

    /**
     * The test is strict: a day at exactly -1.0 counts as rain; at -1.5, the whole parsed value
     * goes to snow and rain is zero.
     */
    @Description( "Snow model snow formation temperature: if temperature > Tsn, rain, else snow."	)
    @InitializationDefault( "-1.0" )
    @Calibration
    protected float snowFormationTemperature = (float) -1.0;

    /**
     * Melt is computed only when air temperature is strictly above this value and only from day 1
     * on.
     */
    @Description( "Snow model melt temperature: if temperature > Tmlt, snow melts."	)
    @InitializationDefault( "2.0" )
    @Calibration
    protected float snowMeltTemperature = (float) 2.0;

    /**
     * Melt = rate * (airT - Tmlt) + rainOnSnowEffect * rain; with the defaults, airT 4.0 and rain
     * 10 give 5*2 + 0.5*10 = 15 mm, capped at the snow depth.
     */
    @Description( "Snow model melt rate in mm of water per degree C above snow melt"
    		+ " temperature."	)
    @InitializationDefault( "5.0" )
    @Calibration
    protected float snowMeltRate = (float) 5.0;

    /**
     * Multiplies that day's rain series, which is zero on days classed as snow.
     */
    @Description( "Snow model rain-on-snow effect on snow melt (unitless)."	)
    @InitializationDefault( "0.5" )
    @Calibration
    protected float rainOnSnowEffect = (float) 0.5;

//--Model Parameters, Variables and Outputs
    private TemporalDataManager driverDataManager;
    
    /**
     * Sum of rain plus snow over the days read, divided by oStep at the end of the file read.
     */
    private float totalMeanRain;
    
//--Model Parameters, Variables and Outputs
    protected int     oStep;
    /**
     * Count of leading file lines skipped before day 0 of the run is stored.
     */
    protected int     startDayOffset;

    //-------------------------------------------  
    //                Constructor 
	//-------------------------------------------  
    public DefaultWeatherModel(){
	// Empty until initializeForRun puts the five series; every getter and the file reader look
	// series up here.
	driverDataManager = new TemporalDataManager();

    }
	//----------------------------------------------------  
    //                 initialize()
    //    Set configured parameters for this run.
	//----------------------------------------------------  
    /** {@inheritDoc} */
    @Override // IComponent
	public boolean initialize(
		ISimulatorConfiguration simConfig, 
		String componentSubKeyText    ) 
    {
	// Builds the key from the weather-model group and the sub key, the same pair
	// addDerivedDefaultWeatherParameters writes under.
	String propsKeyText = simConfig.getKeyText( 
		ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(),
		componentSubKeyText
            );
	Properties  weatherProps = simConfig.getProperties(propsKeyText);
	
	// Delegates, so both entry points share the same failure handling.
	return initialize(weatherProps);
    }
    
	//----------------------------------------------------  
    //                 initialize(props)
    //    Set configured parameters for this run.
	//----------------------------------------------------  
	public boolean initialize(	Properties weatherProps) 
    {
	// A failure is reported through the return value and the log, not thrown, so callers must
	// check the result.
	boolean okInit = true;

	try {
	    Utils.initializeObjectProperties(
		    this, Calibration.class, InitializationDefault.class, weatherProps
	    );
	} catch (Exception e) {
	    // Only the exception message is logged; the stack trace is dropped.
	    okInit = false;
	    GlobalState.anonLogger.severe(
		    "Weather Initialization FAILED");
	    GlobalState.anonLogger.severe(
		    "Please check the status of file.");
	    GlobalState.anonLogger.severe(
		    "Exception was:");
	    GlobalState.anonLogger.severe(
		    e.getMessage());
	}
	
	return okInit;
    }

    //-------------------------------------------  
    //            initializeForRun()
    //    RE-set configured parameters for this run.
	//-------------------------------------------  
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception
    {
	GlobalState gS = simEngine.getGlobalState();
	// oStep is the number of daily rows each series gets and the number of days the reader stores.
	oStep = gS.getOstep();	
	this.startDayOffset = gS.getStartDayOffset();
		
	// define weather data needed
	for (GlobalState.Driver driverVal:weatherDriverKeys) {

		   // One value column per day; the key text set here is the lookup key used by the reader
		   // and getters.
		   TemporalData dataItem =
		            new TemporalData( oStep, 1,
		                driverVal.getKeyText(),
		                driverVal.getColumnText(),
		                driverVal.getUnitsText(),
		                driverVal.getValueContext(),
		                driverVal.getAvailabilityContext(),
		                GlobalState.anonLogger );
		    // Keyed by the driver's key text, so an entry from an earlier run with the same key is
		    // replaced.
		    driverDataManager.put(dataItem.getKeyText(), dataItem);
		    
		}

	// initialize weather driver data
	this.rainDriverDataFileName = 
		gS.getInputFullName(this.rainDriverDataFileName);
	// Both names are resolved before opening, so the configured values may be relative to the
	// input location that GlobalState knows.
	this.airTemperatureDriverDataFileName = 
		gS.getInputFullName(this.airTemperatureDriverDataFileName);
	// Must run after the loop above, since the reader fetches the five series from
	// driverDataManager.
	this.initializeWeatherDriversFromFiles(
		this.rainDriverDataFileName, this.airTemperatureDriverDataFileName);
	
    }
    
	//----------------------------------------------------  
    //                 initializeWeatherDriversFromFiles()
	//----------------------------------------------------  
    public void initializeWeatherDriversFromFiles(
	    String rainFileFullName, String airtFileFullName
	) throws Exception
    {
	// try-with-resources closes both file streams even when the reader throws.
	try (FileInputStream ifsRain = new FileInputStream(rainFileFullName); 
	     FileInputStream ifsAirt = new FileInputStream(airtFileFullName)) {
	    initializeWeatherDriversFromFiles(ifsRain, ifsAirt);
	}
	
    }

	//----------------------------------------------------  
    //                 initializeWeatherDriversFromFiles()
	//----------------------------------------------------  
    public void initializeWeatherDriversFromFiles( 
	    InputStream inRain,  InputStream inAirT
	) throws Exception
    {
	// These lookups depend on initializeForRun having already put the five series.
	TemporalData airTDriver  = driverDataManager.get(
		GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
	TemporalData rainDriver  = driverDataManager.get(
		GlobalState.Driver.RAIN.getKeyText());
	TemporalData snowDriver  = driverDataManager.get(
		GlobalState.Driver.SNOW.getKeyText());

	TemporalData snowDepthDriver = driverDataManager.get(
		GlobalState.Driver.SNOW_DEPTH.getKeyText());
	TemporalData snowMeltDriver  = driverDataManager.get(
		GlobalState.Driver.SNOW_MELT.getKeyText());

	BufferedReader rdrRain        = null;
	BufferedReader rdrAirT        = null;
	String         rainLine       = null;
	String         airtLine       = null;

	// Number of file lines to skip before storing day 0.
	int startDay = startDayOffset;
	 
	// iLine counts every line read from both files together, skipped or not; iDay counts only
	// stored days.
	int    iLine    = 0;  // start with file line zero

	int    iDay     = 0;  // start with Day zero
	
	try {
	    // Reset so a second read does not add to the previous total.
	    totalMeanRain = 0F;

	    // Start snow depth and melt at zero on day 0
	    snowDepthDriver.setValue(0, 0, 0F);
	    // Day 0 melt stays zero because the day-0 branch below never writes melt.
	    snowMeltDriver.setValue( 0, 0, 0F);
	   
	    rdrRain = new BufferedReader( new InputStreamReader(inRain) );
	    rdrAirT = new BufferedReader( new InputStreamReader(inAirT) );
	    
	    GlobalState.anonLogger.config(
		    "Per-day moisture Start Day=" + startDay);
	    
	    // Reads one line from each file per pass and stops at the end of the shorter file, so line
	    // n of both files must describe the same day; days after that end are never written.
	    while ( 
		    ((rainLine = rdrRain.readLine() ) != null )
		     &&
		    ((airtLine = rdrAirT.readLine() ) != null )
		) 
	    {
		String[] airtTokens = null;
		String[] rainTokens = null;
	    	
		// skip any lines before the given start day and
		// ONLY read/parse as many Days as we need for the rest of the run
		if (iLine >= startDay && iDay < this.oStep) {
		    
		    // valid day and time to read/parse Line
		    airtTokens = airtLine.trim().split("\\s*,\\s*");
		    // Splits on commas with any surrounding whitespace, so "2001 , 1, 3.5" gives three
		    // tokens.
		    rainTokens = rainLine.trim().split("\\s*,\\s*");
		    

		    // Select data column: the only column of a single-value line,
		    // otherwise the third column.
		    int airtValueIndex = (airtTokens.length < 2) ? 0 : 2;
		    // One token means a bare value; otherwise the third token is used, so a line with
		    // exactly two tokens has no index 2 and ends the read with an exception.
		    int rainValueIndex = (rainTokens.length < 2) ? 0 : 2;
		    
		    // Only lines inside the read window are parsed, so a header line can sit before
		    // startDay but not after it.
		    float airT = 
			    Float.parseFloat(airtTokens[airtValueIndex].trim());
		    float rain = 
			    Float.parseFloat(rainTokens[rainValueIndex].trim());
		   
		    airTDriver.setValue(iDay, 0, airT);
		    // Example: airT -3 and value 8 store rain 0, snow 8; airT 1 stores rain 8, snow 0.
		    if (airT < this.snowFormationTemperature) {
			rainDriver.setValue(iDay, 0, 0F);
			snowDriver.setValue(iDay, 0, rain);
		    } else {
			rainDriver.setValue(iDay, 0, rain);
			snowDriver.setValue(iDay, 0, 0F);			
		    }
		    // Day 0 has no pack from day -1: its depth is the day's snowfall, and nothing melts.
		    if (iDay > 0) {
			// Depth is yesterday's remaining depth plus today's snowfall.
			float newSnowDepth = 
			   snowDepthDriver.getValueFlt(iDay-1,0) +
			   snowDriver.getValueFlt(iDay,0);
			// Depth is stored before melt so the melt step below can cap against it.
			snowDepthDriver.setValue(iDay, 0, newSnowDepth);
			if (airT > this.snowMeltTemperature) {
			    // Uses the stored rain value, which is already zero when the day was classed as
			    // snow.
			    float newSnowMelt = this.snowMeltRate * 
			       (airT - this.snowMeltTemperature) +
			       this.rainOnSnowEffect * rainDriver.getValueFlt(iDay, 0);
			    // The cap keeps depth from going negative: depth 6 and melt 15 give melt 6 and
			    // depth 0.
			    if (newSnowMelt > newSnowDepth) newSnowMelt = newSnowDepth;
			    snowMeltDriver.setValue(iDay, 0, newSnowMelt);
			    snowDepthDriver.setValue(iDay, 0, newSnowDepth -
				    newSnowMelt);
			} else {
			    // Melt is stored as zero on cold days, and depth keeps the full accumulated pack.
			    snowMeltDriver.setValue(iDay, 0, 0F);
			}
		    } else {
			snowDepthDriver.setValue(0, 0, snowDriver.getValueFlt(0, 0));
		    }
		    
		    // One of the two terms is always zero, so this adds the parsed precipitation value for
		    // the day.
		    totalMeanRain += 
			    rainDriver.getValueFlt(iDay, 0) +
			    snowDriver.getValueFlt(iDay, 0);
		    
		    // Bump the day
		    iDay++;
		    
		}
		// Counted for every line, so the startDay test and the error message refer to file lines.
		iLine++;
	    }

	    // Divides by oStep, not by days read; an oStep of 0 makes this float division give NaN or
	    // infinity, with no exception.
	    totalMeanRain /= this.oStep;
	    
	} catch (Exception ex) {
		
		// Logs the run settings and the last line and day reached, then rethrows so the caller
		// sees the original exception.
		StringBuilder sb = new StringBuilder(
			"FATAL: DefaultWeather.initializeWeatherDriversFromFiles");
		sb.append(new StringBuilder(" oStep=" + this.oStep).toString());
		sb.append(new StringBuilder(" startDay=" + startDay).toString());
		sb.append(new StringBuilder(" Last iLine=" + iLine).toString());
		sb.append(new StringBuilder(" Last iDay=" + iDay).toString());
		sb.append(new StringBuilder(" Exception: " + ex.toString()).toString());
		GlobalState.anonLogger.severe(sb.toString());
		
		throw ex;
	} finally {
	    // Closing each reader also closes the stream it wraps.
	    if (rdrRain != null)  rdrRain.close();
	    if (rdrAirT != null)  rdrAirT.close();
	}

    }
    
    /** {@inheritDoc} */
    @Override // IComponent
    public String getUniqueName() {
	// Returns the name field held by the base class.
	return this.uniqueName;
    }
    
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public int getUniqueId() {
	// Returns the id field held by the base class.
	return this.uniqueId;
    }
    
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public float getAirTemperature(int iCell, ISimulatorClock clock) {
	// iCell is not used: every cell gets the same value, taken from the row equal to the clock's
	// loop step, which counts from the run's day 0.
	int iNow  = clock.getLoopStep();
	return driverDataManager.get(
		GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(
			iNow, 0);
    }
    
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public float getRain(int iCell, ISimulatorClock clock) {
	int iNow  = clock.getLoopStep();
	// Same row lookup as air temperature; on snow days this is zero.
	return driverDataManager.get(
		GlobalState.Driver.RAIN.getKeyText()).getValueFlt(
			iNow, 0);	
    }
    
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public float getSnow(int iCell, ISimulatorClock clock) {
	int iNow  = clock.getLoopStep();
	// The day's precipitation when it fell below the snow formation temperature, else zero.
	return driverDataManager.get(
		GlobalState.Driver.SNOW.getKeyText()).getValueFlt(
			iNow, 0);		
    }
    
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public float getSnowDepth(int iCell, ISimulatorClock clock) {
	int iNow  = clock.getLoopStep();
	// Depth left after that day's melt.
	return driverDataManager.get(
		GlobalState.Driver.SNOW_DEPTH.getKeyText()).getValueFlt(
			iNow, 0);			
    }
    
    /** {@inheritDoc} */
    @Override // IWeatherModel
    public float getSnowMelt(int iCell, ISimulatorClock clock) {
	int iNow  = clock.getLoopStep();
	// Zero on day 0 and on every day at or below the melt temperature.
	return driverDataManager.get(
		GlobalState.Driver.SNOW_MELT.getKeyText()).getValueFlt(
			iNow, 0);		
    }
    
	//-------------------------------------------------------------  
    //          addDerivedDefaultWeatherParameters(simConfig)
	//-------------------------------------------------------------  
	//  Move calibration parameters to Weather-relevant file and group
    /**
     * Transfer parameters needed by this model into its input
     * 
     * @param simConfig
     */
    public static String addDerivedDefaultWeatherParameters(
	    ISimulatorConfiguration simConfig      ) 
    {
	// The simple class name becomes the weather sub key, so initialize must be called with this
	// same text to find the values.
	final String modelName = DefaultWeatherModel.class.getSimpleName(); 

	final String uniqueName = "Default Weather Model";
	final String uniqueIdText =  "1";

	// Get inputs from the default calibration
	final String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();

	// File names come from the VelmaInputs.properties part of the calibration group, the
	// parameters below from VelmaCalibration.properties.
	String inputFileRain = simConfig.getProperty( 
		simConfig.getKeyText(
			calibrationGroupKeyText,
			"VelmaInputs.properties",
			"input_rain"                      ) 	);

	String inputFileAirT = simConfig.getProperty( 
		simConfig.getKeyText(
			calibrationGroupKeyText,
			"VelmaInputs.properties",
			"input_at"                      ) 	);

	String TsnText = simConfig.getProperty( 
		simConfig.getKeyText(
			calibrationGroupKeyText,
			"VelmaCalibration.properties",
			"Tsn"                      ) 	);

	String TmltText = simConfig.getProperty( 
		simConfig.getKeyText(
			calibrationGroupKeyText,
			"VelmaCalibration.properties",
			"Tmlt"                      ) 	);

	String DDsText = simConfig.getProperty( 
		simConfig.getKeyText(
			calibrationGroupKeyText,
			"VelmaCalibration.properties",
			"DDs"                      ) 	);

	String rosText = simConfig.getProperty( 
		simConfig.getKeyText(
			calibrationGroupKeyText,
			"VelmaCalibration.properties",
			"ros"                      ) 	);

	// Build the weather sections and keys for placing the values
	final String weatherGroupKeyText = ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText();
	final String weatherSubKeyText = modelName;

	// Registers the weather group entry before its properties are written under the same sub key.
	simConfig.addGroupData( 
		ISimulatorConfiguration.GroupKey.WEATHER_MODEL, weatherSubKeyText,  
		uniqueName, uniqueIdText, modelName                        );

	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"uniqueName"
			),
		uniqueName
	    );

	// Each key is the name of an annotated field of this class, pairing the calibration keys with
	// fields: input_rain, input_at, Tsn, Tmlt, DDs and ros.
	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"rainDriverDataFileName"
			),
		inputFileRain
	    );

	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"airTemperatureDriverDataFileName"
			),
		inputFileAirT
	    );

	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"snowFormationTemperature"
			),
		TsnText
	    );

	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"snowMeltTemperature"
			),
		TmltText
	    );

	// DDs is written under snowMeltRate.
	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"snowMeltRate"
			),
		DDsText
	    );

	simConfig.setProperty(
		simConfig.getKeyText( 
			weatherGroupKeyText,  weatherSubKeyText, 
		    	"rainOnSnowEffect"
			),
		rosText
	    );

	// Callers pass this sub key to initialize(simConfig, subKey) to read back the values written
	// here.
	return weatherSubKeyText;

    }

}
