/*
 * Loads one weather station's daily drivers from a CSV stream into per-driver TemporalData
 * holders, then at each step splits precipitation into rain or snow and tracks a running snowpack.
 * initialize sets the calibrated fields from properties. initializeForRun then creates the
 * holders, each sized to oStep rows, and fills them from the file, with rain, snow, snow depth and
 * melt set to zero. updateForSimulationStepStart must run for a loop step before the rain, snow,
 * depth and melt getters return computed values for that step. lastSnowDepth carries the snowpack
 * from one step to the next, and setSnowDepth can overwrite it, but only for the station's own
 * cell.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SingleLocationWeatherModel extends BaseWeatherModel
{
// ----------------------------- Static Class Members--------------------------------------

    public static final String DRIVER_CSV_HEADER_TEXT = "YEAR,DATE,PRECIP,AIR_T,MIN_AIR_T,MAX_AIR_T";
    /**
     * Filled in the static block in the same order as weatherDriverKeys, so index i of both lists
     * refers to the same driver.
     */
    protected static List<String> weatherDriverKeyTexts;
    protected static List<GlobalState.Driver> weatherDriverKeys;
    
    static {
        // These seven drivers are the holders that both initializeForRun overloads create in
        // driverDataManager. Any driver looked up later by key must appear in this array.
        GlobalState.Driver[] weatherDriverIds = {
            GlobalState.Driver.AIR_TEMPERATURE
            ,GlobalState.Driver.MIN_AIR_TEMPERATURE
            ,GlobalState.Driver.MAX_AIR_TEMPERATURE
            ,GlobalState.Driver.RAIN
            ,GlobalState.Driver.SNOW
            ,GlobalState.Driver.SNOW_DEPTH
            ,GlobalState.Driver.SNOW_MELT
        };

        weatherDriverKeyTexts = new ArrayList<>(weatherDriverIds.length);
        weatherDriverKeys = new ArrayList<>(weatherDriverIds.length);
        for (GlobalState.Driver weatherDriverId : weatherDriverIds) {
            // Column text and driver are appended together, which keeps the two lists the same
            // length and aligned.
            weatherDriverKeyTexts.add(weatherDriverId.getColumnText());
            weatherDriverKeys.add(weatherDriverId);
        }
    }

// ----------------------------- Class Members--------------------------------------
    private TemporalDataManager driverDataManager;
    
    @Description({
        "X-coordinate of the cell within the DEM grid where this weather station is located."
    })
    @Calibration
    protected int xLocation;
    @Description({
        "Y-coordinate of the cell within the DEM grid where this weather station is located."
    })
    @Calibration
    protected int yLocation;
    
    /**
     * initializeForRun replaces this with the full name from gS.getInputFullName. The loader
     * parses only column index 2 (precipitation) and index 3 (air temperature), plus optional
     * index 4 (minimum) and index 5 (maximum). The first two columns are never parsed.
     */
    @Description({
        "Specifies the .csv file containing weather driver data values.",
        "The file can be specified by a full or partial path + file name, or by a file name alone.",
        "If a partial path or only a file name is provided, the file's location is assumed",
        "relative to the specified inputDataLocationRootName/inputDataLocationDirName.",
        "The file must contain one simulation step's weather data per line, and it must have",
        "one line for every simulation step from the first day of the forcing_start year through",
        "the last day of the forcing_end year parameter values.",
        "The file must contain 4 comma-separated values per line:",
        "Year, Jday, Precipitation, AirTemperature",
        "Where:",
        "Year is a four-digit integer value.",
        "Jday is an integer value in the range [1, 366] (366 should only appear for leap years)",
        "Precipitation is a floating-point value in millimeters.",
        "AirTemperature is a floating-point value in degrees Centigrade.",
        "The file can contain a text header line as its first line -- it is ignored if present."
    })
    @Calibration
    protected String weatherDriverDataFileName = "";
    
    /**
     * Passed with each step's air temperature to BaseWeatherModel.isSnowing, which decides whether
     * that step's precipitation is stored as snow or as rain.
     */
    @Description({"Snow model snow formation temperature: if temperature > Tsn, rain, else snow."})
    @InitializationDefault("-1.0")
    @Calibration
    protected float snowFormationTemperature = (float)-1.;

    /**
     * Passed to BaseWeatherModel.computeSnowMelt each step, together with the melt rate, the
     * rain-on-snow effect and that step's rain amount.
     */
    @Description({"Snow model melt temperature: if temperature > Tmlt, snow melts."})
    @InitializationDefault("2.0")
    @Calibration
    protected float snowMeltTemperature = (float)2.;

    @Description({"Snow model melt rate in mm of water per degree C above snow melt temperature."})
    @InitializationDefault("5.0")
    @Calibration
    protected float snowMeltRate = (float)5.;

    @Description({"Snow model rain-on-snow effect on snow melt (unitless)."})
    @InitializationDefault("0.5")
    @Calibration
    protected float rainOnSnowEffect = (float)0.5;


    /**
     * Snowpack carried between steps. It starts at zero, is set at the end of each
     * updateForSimulationStepStart, and setSnowDepth can overwrite it.
     */
    private float lastSnowDepth = (float)0.0;

    /**
     * Holds the raw precipitation per step. It is kept outside driverDataManager, so lookups by
     * driver key never find it. Only getPrecipitation and the step update read it.
     */
    private TemporalData precipDriver;
    /**
     * Number of steps. It sizes every holder and caps how many data rows the loader stores.
     */
    protected int oStep;
    /**
     * Number of data rows skipped before the first stored row. The loader adds one to its local
     * copy when it skips a header line.
     */
    protected int startDayOffset;
    /**
     * Set only after a full successful load. It becomes false if any stored row lacked a minimum
     * temperature value.
     */
    protected boolean hasMinAirT = false;
    protected boolean hasMaxAirT = false;
    
    /**
     * Only the empty manager is created here. The driver holders are added in initializeForRun, so
     * getters called before that have nothing to read.
     */
    public SingleLocationWeatherModel()
    {
        driverDataManager = new TemporalDataManager();
    }


    /**
     * Builds the properties key from the WEATHER_MODEL group key and subKeyText, then delegates to
     * initialize(Properties).
     */
    @Override
    public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) 
    {
        String propsKeyText = simConfig.getKeyText(
            ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText
        );
        Properties weatherProps = simConfig.getProperties(propsKeyText);
        return initialize( weatherProps );
    }
    
    /**
     * Any exception from setting the fields is logged and turned into a false return, so callers
     * must check the result rather than catch.
     */
    public boolean initialize( Properties weatherProps )
    {   
        boolean okInit = true;
        
        try {
            Utils.initializeObjectProperties(
                this
                ,Calibration.class
                ,InitializationDefault.class
                ,weatherProps
            );
        } catch (Exception e) {
            okInit = false;
            VelmaSimulatorEngine.anonLogger.severe("Weather Initialization FAILED");
            VelmaSimulatorEngine.anonLogger.severe("Please check the status of file.");
            VelmaSimulatorEngine.anonLogger.severe("Exception was:");
            VelmaSimulatorEngine.anonLogger.severe(e.getMessage());
        } 
        
        return okInit;
    }
    

    /**
     * Takes oStep and startDayOffset from the global state. It should run after initialize,
     * because it resolves and reads weatherDriverDataFileName.
     */
    @Override
    public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception
    {
        GlobalState gS = simEngine.getGlobalState();
        
        oStep = gS.getOstep();
        startDayOffset = gS.getStartDayOffset();
        
        // Initialize the driver data storage
        for (GlobalState.Driver driverVal : SingleLocationWeatherModel.weatherDriverKeys) {
            // Each holder has oStep rows and one column and is stored under the driver's key text.
            // The loader and the getters look it up by that same key.
            TemporalData dataItem = new TemporalData(
                oStep
                ,1
                ,driverVal.getKeyText()
                ,driverVal.getColumnText()
                ,driverVal.getUnitsText()
                ,driverVal.getValueContext()
                ,driverVal.getAvailabilityContext()
                ,VelmaSimulatorEngine.anonLogger
            );
            driverDataManager.put(dataItem.getKeyText(),dataItem );
        }
                
        // Resolve the driver file name to its full path
        weatherDriverDataFileName = gS.getInputFullName(weatherDriverDataFileName);
                
        // Uses the resolved full name that was just stored back into the field.
        initializeWeatherDriversFromFile(
            weatherDriverDataFileName
        );
    }
    
    /**
     * Initialize weather from a stream of driver data.
     * @param oStep The number of time steps of weather data to load
     * @param startDayOffset Count of data rows, a header line left out, before the first day to load
     * @param insDriver Stream containing driver input data
     */
    protected void initializeForRun(
        int oStep
        ,int startDayOffset
        ,InputStream insDriver
        ) throws Exception
    {
        // Stored in fields because the loader reads oStep and startDayOffset from the fields, not
        // from parameters.
        this.oStep = oStep;
        this.startDayOffset = startDayOffset;
        
        // Initialize the driver data storage
        for (GlobalState.Driver driverVal : SingleLocationWeatherModel.weatherDriverKeys) {
            TemporalData dataItem = new TemporalData(
                oStep
                ,1
                ,driverVal.getKeyText()
                ,driverVal.getColumnText()
                ,driverVal.getUnitsText()
                ,driverVal.getValueContext()
                ,driverVal.getAvailabilityContext()
                ,VelmaSimulatorEngine.anonLogger
            );
            driverDataManager.put(dataItem.getKeyText(),dataItem );
        }

        initializeWeatherDriversFromFile(insDriver);
    }
    
    /**
     * try-with-resources closes the file stream once loading ends, whether it succeeds or throws.
     */
    private void initializeWeatherDriversFromFile(
            String weatherDriverFileFullName
    ) throws Exception
    {

        // Open the driver file and load the whole thing
        try( FileInputStream ifsDriver = new FileInputStream( weatherDriverFileFullName ) ) {
            initializeWeatherDriversFromFile(ifsDriver);
        } 
    }

    /**
     * The holders for all seven drivers must already be in driverDataManager. Rain's units and
     * contexts are read from them to build precipDriver.
     */
    private void initializeWeatherDriversFromFile(
            InputStream insDriver
    ) throws Exception
    {
        // Initialize the data read from the weather driver file
        TemporalData airTDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.AIR_TEMPERATURE.getKeyText()
        );
        TemporalData minAirTDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.MIN_AIR_TEMPERATURE.getKeyText()
        );
        TemporalData maxAirTDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.MAX_AIR_TEMPERATURE.getKeyText()
        );          
        TemporalData rainDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.RAIN.getKeyText()
        );   
        TemporalData snowDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW.getKeyText()
        );   
        TemporalData snowDepthDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW_DEPTH.getKeyText()
        );   
        TemporalData snowMeltDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW_MELT.getKeyText()
        );   

        // Since precipitation data are input but converted to snow, rain, and snow depth,
        // we'll hold precipitation for processing in a "private" driver
        precipDriver = new TemporalData(
            oStep
            ,1
            ,"PRECIPITATION"
            ,"Precipitation"
            ,rainDriver.getUnitsText() // Defer to rain values for units
            ,rainDriver.getValueContext()  // Defer to rain values for value context
            ,rainDriver.getAvailabilityContext()  // Defer to rain values for data availability context
            ,VelmaSimulatorEngine.anonLogger
        );
        
                
        // Read the driver stream and load the whole thing
        String driverLine = null;
        // startDay is compared with the raw file line index; a header line moves it one line on,
        // so an offset of 3 starts at the fourth data row with or without a header.
        int startDay = startDayOffset;
        // iLine counts every line read, including a skipped header. iDay counts the rows actually
        // stored and is the holder row index.
        int iLine = 0;
        int iDay = 0;
        // These flags stick. After one stored row lacks a value, later rows no longer parse that
        // column and store NaN for it.
        boolean missingMinAirT = false;
        boolean missingMaxAirT = false;
        try( BufferedReader rdrDriver = new BufferedReader(new InputStreamReader(insDriver)) ) {
            while ((driverLine = rdrDriver.readLine()) != null) {
                // The BOM removal and header check apply only to the first line. A non-numeric
                // line later in the file reaches parseFloat and fails.
                if (iLine == 0) {
                    // Remove the UTF-8 Byte Order Mark if present.
                    driverLine = UtfBom.bomRemover(driverLine);
                    
                    // Skip a non-number in first line (assume it is a csv header)
                    if (!Utils.startsWithNumber(driverLine)) {
                        iLine++;
                        startDay++;
                        continue;
                    }                    
                }
                // Rows before startDay are read and dropped. Once oStep rows are stored, any
                // further lines are still read but ignored.
                if (iLine >= startDay && iDay < oStep) {
                    // Trailing empty fields are dropped by split, so a row with a blank sixth
                    // field yields five tokens. A row with fewer than four tokens throws and goes
                    // to the catch below.
                    String[] driverTokens = driverLine.trim().split(",");
                    float precipitation = Float.parseFloat(driverTokens[2].trim());
                    float airT = Float.parseFloat(driverTokens[3].trim());

                    float minAirT = Float.NaN;
                    // For example, if the first stored row has six fields and the second has four,
                    // the second row sets missingMinAirT. Every later row then stores NaN for the
                    // minimum even when the value is present, and hasMinAirT ends false.
                    if (!missingMinAirT && (driverTokens.length > 4)) {
                        String textMinAirT = driverTokens[4].trim();
                        if ( textMinAirT.isEmpty() ){
                            missingMinAirT = true;
                        } else {
                            minAirT = Float.parseFloat(textMinAirT);
                        }
                    } else {
                        missingMinAirT = true;
                    }
 
                    float maxAirT = Float.NaN;
                    if (!missingMaxAirT && (driverTokens.length > 5)) {
                        String textMaxAirT = driverTokens[5].trim();
                        if ( textMaxAirT.isEmpty() ){
                            missingMaxAirT = true;
                        } else {
                            maxAirT = Float.parseFloat(textMaxAirT);
                        }
                    } else {
                        missingMaxAirT = true;
                    }

                    // Ignore the CSV file Julian day
                    airTDriver.setValue(iDay, 0, airT);
                    // NaN is stored for a missing minimum or maximum. The getters avoid exposing
                    // it by checking the has flags.
                    minAirTDriver.setValue(iDay, 0, minAirT);
                    maxAirTDriver.setValue(iDay, 0, maxAirT);
                    precipDriver.setValue(iDay, 0, precipitation);
                    // Rain, snow, depth and melt start at zero here. updateForSimulationStepStart
                    // overwrites them for each loop step it processes.
                    rainDriver.setValue(iDay, 0, (float)0.);
                    
                    snowDriver.setValue(iDay, 0, (float)0.);
                    snowDepthDriver.setValue(iDay, 0, (float)0.);
                    snowMeltDriver.setValue(iDay, 0, (float)0.);
                    iDay++;
                }
                iLine++;
            }
            // Reached only if the whole stream was read without an exception.
            hasMinAirT = !missingMinAirT;
            hasMaxAirT = !missingMaxAirT;
        } catch (Exception ex) {
            // On any read or parse failure, both flags are cleared and the position reached is
            // logged. The exception is then rethrown, so initializeForRun fails too.
            hasMinAirT = false;
            hasMaxAirT = false;

            StringBuilder sb = new StringBuilder("FAIL! SingleLocationWeatherModel.initializeWeatherDriversFromFile");
            sb.append(new StringBuilder(" oStep=").append(oStep).toString() );
            sb.append(new StringBuilder(" startDay=").append(startDay).toString() );
            sb.append(new StringBuilder(" Last iLine=").append(iLine).toString() );
            sb.append(new StringBuilder(" Last iDay=").append(iDay).toString() );
            sb.append(new StringBuilder(" Exception: ").append(ex.toString()).toString() );
            VelmaSimulatorEngine.anonLogger.severe( sb.toString() );

            throw ex;
        }
    }
    

    
    /**
     * The clock's loop step indexes every holder, so it must lie in [0, oStep). Steps should be
     * processed in order, because each one builds on lastSnowDepth from the previous step.
     */
    @Override
    public void updateForSimulationStepStart(ISimulatorClock clock)
    {
        int iLoopStep = clock.getLoopStep();
        
        // Get the driver data holders
        TemporalData 
            airTDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.AIR_TEMPERATURE.getKeyText()
            )
            ,rainDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.RAIN.getKeyText()
            )
            ,snowDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW.getKeyText()
            )
            ,snowDepthDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW_DEPTH.getKeyText()
            )
            ,snowMeltDriver = driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW_MELT.getKeyText()
            )
        ;
                
        // Handle the snow driver(s) 
                
        // Get the air temperature for this step
        float airT = airTDriver.getValueFlt(iLoopStep, 0);

        // Partition the input precipitation into rain and snow
        float precipitation = precipDriver.getValueFlt(iLoopStep, 0);
        float rainAmount = (float)0.;
        float snowAmount = (float)0.;
        // All of the step's precipitation goes to exactly one of snow or rain, and the other stays
        // zero.
        if (BaseWeatherModel.isSnowing(airT, snowFormationTemperature)){
            snowAmount = precipitation;
        } else {
            rainAmount = precipitation;
        }
        // Stored before the melt computation so getRain and getSnow reflect the partition for this
        // step.
        rainDriver.setValue(iLoopStep, 0, rainAmount);
        snowDriver.setValue(iLoopStep, 0, snowAmount);

        // Add the new snow to the existing snow
        double newSnowDepth = lastSnowDepth + snowAmount;
                
        // Apply the melt factor for the current snow depth
        double newSnowMelt = BaseWeatherModel.computeSnowMelt(
            airT
            ,snowMeltTemperature
            ,snowMeltRate
            ,rainOnSnowEffect
            ,rainAmount
        );
        // Melt is capped at the snow available. For example, a previous depth of 3, new snow of 2
        // and a computed melt of 8 give a melt of 5 and a depth of 0.
        if (newSnowMelt > newSnowDepth)
            newSnowMelt = newSnowDepth;
                
        // Derive the current snow depth
        newSnowDepth -= newSnowMelt;
        // Carried into the next step's accumulation, narrowed from double to float.
        lastSnowDepth = (float)newSnowDepth;

        // Store the computed values
        snowDepthDriver.setValue(iLoopStep, 0, newSnowDepth);
        // The stored melt is the capped amount, not the raw computeSnowMelt result.
        snowMeltDriver.setValue(iLoopStep, 0, newSnowMelt);                
    }

    /**
     * setSnowDepth uses this to test whether a cell is the station's cell.
     */
    public
    int getXlocation() {
        return xLocation;
    }

    
    public
    int getYlocation() {
        return yLocation;
    }
    
    /**
     * iCell is not used, so every cell gets the station's raw precipitation for the step.
     */
    public float getPrecipitation(
        int iCell, ISimulatorClock clock
    ) 
    {
        int iNow = clock.getLoopStep();
        return precipDriver.getValueFlt(iNow, 0);
    }
    
    /**
     * iCell is not used. The value is the loaded air temperature for the clock's loop step.
     */
    @Override
    public float getAirTemperature(
        int iCell, ISimulatorClock clock
    ) 
    {
        int iNow = clock.getLoopStep();
        return 
            driverDataManager.getTemporalData(
                GlobalState.Driver.AIR_TEMPERATURE.getKeyText()
            ).getValueFlt(iNow, 0);
    }
    
    /**
     * Returns NaN when any stored row lacked a minimum temperature, even for steps whose own row
     * had one.
     */
    @Override
    public float getMinAirTemperature(
            int iCell, ISimulatorClock clock
    ) 
    {
        if (hasMinAirT) {
            int iNow = clock.getLoopStep();
            return
                    driverDataManager.getTemporalData(
                            GlobalState.Driver.MIN_AIR_TEMPERATURE.getKeyText()
                    ).getValueFlt(iNow, 0);
        } else {
            return Float.NaN;
        }
    }        
    
    /**
     * Same rule as the minimum, using hasMaxAirT.
     */
    @Override
    public float getMaxAirTemperature(
            int iCell, ISimulatorClock clock
    ) 
    {
        if (hasMaxAirT) {
            int iNow = clock.getLoopStep();
            return
                    driverDataManager.getTemporalData(
                            GlobalState.Driver.MAX_AIR_TEMPERATURE.getKeyText()
                    ).getValueFlt(iNow, 0);
        } else {
            return Float.NaN;
        }
    }        

    /**
     * Reports the flag set at the end of a successful load. It is false before loading and after a
     * failed load.
     */
    @Override
    public boolean hasMinAirTemperatureData() {
        return hasMinAirT;
    }

    @Override
    public boolean hasMaxAirTemperatureData() {
        return hasMaxAirT;
    }


    /**
     * Returns zero for a step until updateForSimulationStepStart has run for it, because the
     * loader stores zero rain.
     */
    @Override
    public float getRain(
        int iCell, ISimulatorClock clock
    ) 
    {
        int iNow = clock.getLoopStep();
        return 
            driverDataManager.getTemporalData(
                GlobalState.Driver.RAIN.getKeyText()
             ).getValueFlt(iNow, 0);
    }
    
    /**
     * Equal to the step's precipitation when isSnowing held, otherwise zero.
     */
    @Override
    public float getSnow(
        int iCell, ISimulatorClock clock
    )
    {
        int iNow = clock.getLoopStep();
        return 
            driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW.getKeyText()
        ).getValueFlt(iNow, 0);
    }
    
    /**
     * Depth after this step's new snow and capped melt, or a value written by setSnowDepth for
     * this step.
     */
    @Override
    public float getSnowDepth(
        int iCell, ISimulatorClock clock
    ) 
    {
        int iNow = clock.getLoopStep();
        return 
            driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW_DEPTH.getKeyText()
            ).getValueFlt(iNow, 0);
    }

    /**
     * The capped melt computed for the clock's loop step.
     */
    @Override
    public float getSnowMelt(
        int iCell, ISimulatorClock clock
    ) 
    {
        int iNow = clock.getLoopStep();
        return 
            driverDataManager.getTemporalData(
                GlobalState.Driver.SNOW_MELT.getKeyText()
            ).getValueFlt(iNow, 0);
    }
    
    /**
     * Writes only when the cell's column and row match xLocation and yLocation, and silently
     * ignores other cells. The value is checked first, then stored for the current loop step and
     * copied into lastSnowDepth, so the next step accumulates from it.
     */
    @Override
    public void setSnowDepth(GlobalState gS, int iCell, float value){
        if ((gS.getColIndex(iCell) == this.getXlocation())
                && (gS.getRowIndex(iCell) == this.getYlocation())) {
            ISimulatorClock clock = gS.getClock();
            assertSnowDepthValueIsOK(iCell, clock, value );
            int iNow = clock.getLoopStep();
            driverDataManager.setElementValue(
                    GlobalState.Driver.SNOW_DEPTH.getKeyText(), iNow, value);
            lastSnowDepth = value;
        }
    }
        
}
