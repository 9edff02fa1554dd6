/*
 * Supplies daily weather for one location by reading a comma-separated driver file into five
 * series: air temperature, rain, snow, snow depth and snow melt. initialize sets the annotated
 * calibration fields from a Properties group. initializeForRun then creates one oStep-long
 * TemporalData per driver in driverDataManager and fills them from the file. Precipitation is
 * split into rain or snow by temperature, and a degree-day snow pack is run day by day. The
 * getters read the row at the clock's loop step, so initializeForRun must finish first, and
 * initialize should run before it so the snow thresholds are set.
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

public class SingleLocationWeatherModel extends gov.zenleza.velmasimulator.BaseWeatherModel
{
  /**
   * Column order matches what the parser expects: year, date, precipitation, air temperature.
   */
  public static final String DRIVER_CSV_HEADER_TEXT = "YEAR,DATE,PRECIP,AIR_T";

    /**
     * List of driver ID text names for drivers assumed to be in input file.
     */
    protected static List<String> weatherDriverKeyTexts;
    
    /**
     * List of driver IDs for drivers assumed to be in input file.
     */
    protected static List<GlobalState.Driver> weatherDriverKeys;

    /**
     * Data stored for all drivers.
     */
    private TemporalDataManager driverDataManager;  

  @Description("X-coordinate of the cell within the DEM grid where this weather station is located.")
  @Calibration
  protected int xLocation;
  

  @Description("Y-coordinate of the cell within the DEM grid where this weather station is located.")
  @Calibration
  protected int yLocation;
  

  @Description("Weather driver data file name.")
  @Calibration  
  protected String weatherDriverDataFileName = "";
  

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
  
  /**
   * After a read, this holds rain plus snow summed over the days read, divided by oStep, so days
   * missing from a short file count as zero.
   */
  private float totalMeanRain;

  // Loop length and start day offset used when reading the driver file.
  protected int oStep;
  /**
   * Number of data lines, after any leading non-numeric lines, skipped before the first stored
   * day.
   */
  protected int startDayOffset;    

    /**
     * Fills both lists from one array in the same order, so index i of the name list matches index
     * i of the key list; all instances share them.
     */
    static
    {
        // Assumed that the driver data file containes these data.
        // Specify driver ids and text names. n.b. Corresponding column header text can be queried from drivers.
        GlobalState.Driver[] weatherDriverIds = {GlobalState.Driver.AIR_TEMPERATURE, GlobalState.Driver.RAIN,
                GlobalState.Driver.SNOW, GlobalState.Driver.SNOW_DEPTH, GlobalState.Driver.SNOW_MELT};
        weatherDriverKeyTexts = new ArrayList<String>(weatherDriverIds.length);
        weatherDriverKeys = new ArrayList<GlobalState.Driver>(weatherDriverIds.length);
        for (GlobalState.Driver weatherDriverId: weatherDriverIds)
        {
            weatherDriverKeyTexts.add(weatherDriverId.getColumnText());
            weatherDriverKeys.add(weatherDriverId);
        } 
    }

  public SingleLocationWeatherModel()
  {
    super();
    // Starts empty; only initializeForRun fills it with the five driver series.
    driverDataManager = new TemporalDataManager();
  }  
  
  @Override
  public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText)
  {
      // The Properties group key is built from the weather model group key plus subKeyText.
      String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
      Properties weatherProps = simConfig.getProperties(propsKeyText);
      return initialize(weatherProps);
  }

  public boolean initialize(Properties weatherProps)
  {
        boolean okInit = true;           
        try
        {   
            // Any exception from property setting is logged and turned into a false return instead
            // of being thrown.
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, weatherProps);   
        } 
        catch (Exception e)
        {   
            okInit = false;
            GlobalState.anonLogger.severe("Weather Initialization FAILED");
            GlobalState.anonLogger.severe("Please check the status of file.");
            GlobalState.anonLogger.severe("Exception was:");
            GlobalState.anonLogger.severe(e.getMessage());
        }
      
      return okInit;
  }  

  
  @Override
  public void initializeForRun(GlobalState gS) throws Exception
  {
    // oStep is both the row count of every driver series and the cap on days read from the file.
    oStep = gS.getOstep();
    startDayOffset = gS.getStartDayOffset();
    
    // TODO Flexibility for some data to be Required (e.g., precipitation, etc.)?
    for (GlobalState.Driver driverVal: weatherDriverKeys)
    {
        // One column, oStep rows per driver; put is keyed by the driver's key text, so a rerun
        // replaces the previous series.
        TemporalData dataItem = new TemporalData(oStep, 1, 
                                                  driverVal.getKeyText(), driverVal.getColumnText(),
                                                  driverVal.getUnitsText(), 
                                                  driverVal.getValueContext(), driverVal.getAvailabilityContext(),
                                                  GlobalState.anonLogger);
        driverDataManager.put(dataItem.getKeyText(), dataItem);
    } 

    // The field is overwritten with the resolved full name, so a later call resolves the
    // already-resolved name.
    weatherDriverDataFileName = gS.getInputFullName(weatherDriverDataFileName); 
    initializeWeatherDriversFromFile(weatherDriverDataFileName);
    
  }
  
  /**
   * Same setup as the other initializeForRun, but oStep, the offset and an already open stream are
   * given directly instead of coming from GlobalState.
   */
  protected void initializeForRun(int oStep, int startDayOffset, InputStream insDriver) throws Exception
  {
    this.oStep = oStep;  
    this.startDayOffset = startDayOffset;
    
    for (GlobalState.Driver driverVal: weatherDriverKeys)
    {
        TemporalData dataItem = new TemporalData(oStep, 1, 
                                                  driverVal.getKeyText(), driverVal.getColumnText(),
                                                  driverVal.getUnitsText(), 
                                                  driverVal.getValueContext(), driverVal.getAvailabilityContext(),
                                                  GlobalState.anonLogger);
        driverDataManager.put(dataItem.getKeyText(), dataItem);
    } 

    initializeWeatherDriversFromFile(insDriver); 
    
  }
  
      protected void initializeWeatherDriversFromFile(String weatherDriverFileFullName) throws Exception
      {
        // The stream is closed together with its reader in initializeWeatherDriversFromFile(InputStream).
        FileInputStream ifsDriver = new FileInputStream(weatherDriverFileFullName);
        initializeWeatherDriversFromFile(ifsDriver);        
      }
  
  /**
    * Initialize the air temperature, rain, snow, snow depth and snow melt drivers
    * from comma-separated lines (year, date, precipitation, air temperature).
    * An optional first header line is skipped; lines before the start day offset
    * are ignored and at most oStep days are read.
    *
    * @param insDriver
    * @throws Exception 
    */
    protected void initializeWeatherDriversFromFile(InputStream insDriver) throws Exception
    {
     
        // These lookups depend on initializeForRun having put all five series; a missing one gives
        // a null that fails below and is logged and rethrown.
        TemporalData airTDriver = driverDataManager.get(GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
        TemporalData rainDriver = driverDataManager.get(GlobalState.Driver.RAIN.getKeyText());
        TemporalData snowDriver = driverDataManager.get(GlobalState.Driver.SNOW.getKeyText());
        TemporalData snowDepthDriver = driverDataManager.get(GlobalState.Driver.SNOW_DEPTH.getKeyText());
        TemporalData snowMeltDriver = driverDataManager.get(GlobalState.Driver.SNOW_MELT.getKeyText());

        BufferedReader rdrDriver = null;
        String driverLine = null;

        int startDay = startDayOffset; // should corr. to first 'wu' day
        int headerOffset = 0;
        int iLine = 0;
        int iDay = 0;
        
        //initialize 'cumulative running total'
        try
        {
          // Reset so repeated reads do not add to an earlier total.
          totalMeanRain = 0.0f;
          // initialize with first day of melt = 0, assuming initial snow depth = 0.
          snowDepthDriver.setValue(0, 0, 0.0f);
          snowMeltDriver.setValue(0, 0, 0.0f);

            rdrDriver = new BufferedReader(new InputStreamReader(insDriver));
            while ((driverLine = rdrDriver.readLine()) != null) 
            {
                // iLine is not advanced on a skip, so every leading line not starting with a digit
                // is skipped, blank lines included, and startDay counts only data lines.
                if (iLine == 0) 
                {
                    // Skip a header line that does not start with a digit.
                    if (!driverLine.matches("^[0-9].*")) 
                    {
                        headerOffset = 1;
                        continue;
                    }
                }
                if (iLine < startDay || iDay >= oStep) 
                {
                    ++iLine;
                    continue;
                }
                // A line with fewer than four fields or a non-numeric value throws here, and the
                // catch below logs it with the position and rethrows.
                String[] driverTokens = driverLine.trim().split(",");
                // Year and date are parsed only to validate the line.
                Integer.parseInt(driverTokens[0].trim());
                Integer.parseInt(driverTokens[1].trim());
                float rainVal = Float.parseFloat(driverTokens[2].trim());
                float airT = Float.parseFloat(driverTokens[3].trim());
                airTDriver.setValue(iDay, 0, airT);
                // warm-up offset on startIndex handled above
                if (airT < this.snowFormationTemperature) {
                    rainDriver.setValue(iDay, 0, 0.0f);
                    snowDriver.setValue(iDay, 0, rainVal);
                } else {
                    rainDriver.setValue(iDay, 0, rainVal);
                    snowDriver.setValue(iDay, 0, 0.0f);
                }
                // Day 0 keeps the melt of 0 set before the loop. Its snowfall starts the pack, and
                // no melt is computed for it.
                if (iDay > 0) {
                    // Today's snowfall adds to yesterday's depth before melt. Example: depth 10,
                    // snow 0, airT 4, melt temperature 2, rate 5, rain 2, effect 0.5 gives melt
                    // 5*2 + 0.5*2 = 11, capped to 10, leaving depth 0.
                    float newSnowDepth = snowDepthDriver.getValueFlt(iDay-1, 0) + snowDriver.getValueFlt(iDay, 0);
                    snowDepthDriver.setValue(iDay, 0, newSnowDepth);
                    if (airT > this.snowMeltTemperature) {
                        float newSnowMelt = this.snowMeltRate * (airT - this.snowMeltTemperature) + this.rainOnSnowEffect * rainDriver.getValueFlt(iDay,0) ;
                        // Capping keeps depth from going negative; melt can never exceed the snow
                        // present.
                        if (newSnowMelt > newSnowDepth) {
                            newSnowMelt = newSnowDepth;
                        }
                        snowMeltDriver.setValue(iDay, 0, newSnowMelt);
                        snowDepthDriver.setValue(iDay, 0, newSnowDepth-newSnowMelt);
                    } else {
                        // At or below the melt temperature the pack only grows or holds.
                        snowMeltDriver.setValue(iDay, 0, 0.0f);
                    }
                } else {
                    // Day 0 depth is just that day's snowfall, and its melt stays at the 0 set
                    // before the loop.
                    snowDepthDriver.setValue(0, 0, snowDriver.getValueFlt(0, 0));
                }
                // Both parts of precipitation are counted, so the total is the same whichever way
                // the temperature split went.
                totalMeanRain += rainDriver.getValueFlt(iDay,0) + snowDriver.getValueFlt(iDay,0);
                ++iDay;
                ++iLine;
            } // Loop over lines.

            // The divisor is oStep, not the days actually read; with oStep 0 no day is read and
            // this gives 0/0, which is NaN.
            totalMeanRain = totalMeanRain / ((float) oStep);
        }
        catch (Exception ex)
        {
            StringBuilder sb = new StringBuilder("FATAL: SingleLocationWeatherModel.initializeWeatherDriversFromFile");
            sb.append(new StringBuilder(" oStep=").append(oStep));
            sb.append(new StringBuilder(" startDay=").append(startDay));
            // Adds 1 when a header was skipped, so the reported number is closer to the file line;
            // further skipped leading lines are not counted.
            sb.append(new StringBuilder(" Last iLine=").append(iLine+headerOffset));
            sb.append(new StringBuilder(" Last iDay=").append(iDay));
            sb.append(new StringBuilder(" Exception: ").append(ex.toString()));
            GlobalState.anonLogger.severe(sb.toString());
            // The original exception propagates after logging, so callers of initializeForRun see
            // the failure.
            throw ex;
        }
        finally
        {
            if (rdrDriver != null)
            {
                // Closing the reader also closes the underlying stream, including the
                // FileInputStream opened by the file-name overload.
                rdrDriver.close();
            }
        }
    }
    
  
  /**
   * Grid column of the station, set only through calibration properties.
   */
  public int getXlocation()
  {
  	return xLocation;    	
  }
  
  /**
   * Grid row of the station, set only through calibration properties.
   */
  public int getYlocation()
  {
  	return yLocation;    	
  }  
  
  /**
   * Returns the uniqueName inherited from the base model.
   */
  @Override
  public String getUniqueName() {return uniqueName;};
  
  @Override
  public int getUniqueId() {return uniqueId;};
  

  @Override
  public float getAirTemperature(int iCell, ISimulatorClock clock)
  {
      // The loop step is used directly as the row index, so it must lie in 0 to oStep-1; iCell is
      // ignored because every cell gets this one location's value.
      int iNow = clock.getLoopStep();
      return driverDataManager.get(GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(iNow, 0);
  }
  

  @Override
  public float getRain(int iCell, ISimulatorClock clock)
  {
      int iNow = clock.getLoopStep();
      // Returns the precipitation stored as rain for the loop step; on cold days this is 0 and the
      // amount is in the snow series.
      return driverDataManager.get(GlobalState.Driver.RAIN.getKeyText()).getValueFlt(iNow, 0);
  }
  
  @Override
  public float getSnow(int iCell, ISimulatorClock clock)
  {
      int iNow = clock.getLoopStep();
      // Returns the snowfall for the loop step, which is the full precipitation on days below the
      // formation temperature and 0 otherwise.
      return driverDataManager.get(GlobalState.Driver.SNOW.getKeyText()).getValueFlt(iNow, 0);
  }
  
  @Override
  public float getSnowDepth(int iCell, ISimulatorClock clock)
  {
      int iNow = clock.getLoopStep();
      // Returns the pack depth at the loop step after that day's snowfall and melt.
      return driverDataManager.get(GlobalState.Driver.SNOW_DEPTH.getKeyText()).getValueFlt(iNow, 0);
  }
   
  @Override
  public float getSnowMelt(int iCell, ISimulatorClock clock)
  {
      int iNow = clock.getLoopStep();
      // Returns the melt computed for the loop step; day 0 always reads 0.
      return driverDataManager.get(GlobalState.Driver.SNOW_MELT.getKeyText()).getValueFlt(iNow, 0);
  }
  
}
