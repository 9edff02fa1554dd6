/*
 * Holds a spatial writer's output schedule and output options, and decides when the writer should
 * write. The constructor stores the global state and data providers, then passes the properties to
 * Utils.initializeObjectProperties along with the Calibration and InitializationDefault annotation
 * types. It then checks the schedule that results. isActiveNow tests one clock step, and
 * isActiveEver tests whether the run can produce any output at all. Subclasses supply the data
 * sources, the activity flag, the file extension and the writing itself.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base class for writers that output spatially resolved data from one or
 * more spatial data providers.  Output timing is controlled either by a
 * step interval or by the combination of active loops, years and Julian days.
 */
public abstract class SpatialWriterBase
    {
    /**
     * Returned as a float by getNoDataValue, so subclasses that write outside cells receive
     * -9999.0.
     */
    public static final int DEFAULT_NO_DATA_VALUE = -9999;

    @Description("The spatial writer model's actual Java class name.")
    @Calibration
    protected String modelClass = "";
    
    /**
     * TreeSets, so membership checks are direct and the compact text in getDetailsText lists
     * values in ascending order.
     */
    protected Set<Integer> activeLoops, activeYears;
    protected List<IntegerRange> activeJdays;
    /**
     * The value -1 means no interval; the schedule then depends on loops, years and Julian days.
     */
    protected int   activeInterval;
    
    @Description(
      { "The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data source is output.",
        "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
        "For example, in a simulation run for 10 loops, this text triggers " +
        "output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10" 
      })
    @Calibration
    public void initializeActiveLoops (String propertyText)
      {
      // Reuses an existing set and clears it, so a second initialization replaces the earlier
      // loops instead of merging with them.
      if (activeLoops == null)
        activeLoops = new TreeSet<Integer>();
      activeLoops.clear();
      // Loops are numbered from 1 here, while isActiveNow adds 1 to the clock's loop before
      // looking it up.
      Utils.parseNumberSet (activeLoops, propertyText, 1, Integer.MAX_VALUE);      
      }
    
    @Description(
      { "The comma-separated list of Year in which the spatial data source is output.",
        "Entries in the list may be either single years or start-end (dash-separated) ranges.",
        "A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
        "For example in a simulation run between 1995 and 2010, this text triggers " +
        "output in 2000 through 2005, inclusive: 2000-2005" 
      })
    @Calibration
    public void initializeActiveYears (String propertyText)
      {
      if (activeYears == null)
        activeYears = new TreeSet<Integer>();
      activeYears.clear();
      // The lower bound is 0 for years, unlike the bound of 1 used for loops.
      Utils.parseNumberSet (activeYears, propertyText, 0, Integer.MAX_VALUE);      
      }    

    @Description(
      { "The comma-separated list of Julian days on which the spatial data source is output.",
        "Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
        "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
        "For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"
      })
    @Calibration
    public void initializeActiveJdays (String propertyText)
      {
      if (activeJdays == null)
        activeJdays = new ArrayList<IntegerRange>();
      activeJdays.clear();
      // Stores ranges rather than single days, so a range such as 30-90 stays one entry;
      // IntegerRange.isInRange checks days against these entries.
      Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
      }
    
    @Description(
      { "The integer interval for which the spatial data source is output.  If the interval evenly divides the current", 
        "step then the data source is output" 
      })
    @InitializationDefault("")
    @Calibration
    public void initializeActiveInterval (String propertyText)
      {
      // A blank value selects schedule mode with -1; non-numeric text makes Integer.parseInt throw
      // NumberFormatException.
      if (propertyText == null || propertyText.equals(""))
        activeInterval = -1;
      else
        activeInterval = Integer.parseInt(propertyText);
      }
    
    @Description (
      { "When set true, dimensions of the output file are set to bounding box of current watershed.", 
        "When set false, dimensions of the output file match dimensions of original DEM grid ascii file.", 
        "Default == false (i.e. output to the full DEM grid dimensions)." 
      })
    @InitializationDefault ("false")
    @Calibration
    protected boolean trimOutputToWatershedBoundary = false;
    
    @Description(
      { "When set true, the actual values of cells outside the watershed are written to the output file.",  
        "When set false (default) a NoData value (-9999) is written to the output file for any cell outside the watershed." 
      })
    @InitializationDefault ("false")
    @Calibration
    protected boolean allowNonWatershedCellValues = false;
      
    
    @Description(
      { "Specifies the location where this spatial writer will create its output files.",
        "If the location specified is a partial path, that path is assumed to be relative",
        "to the simulation run's primary results location.",
        "When left blank (its default value) results are written to the simulation run's primary results location.",
        "If the location specified already exists, the spatial writer assumes it may overwrite existing files."
      })
    @InitializationDefault ("")
    @Calibration
    public void initializeResultsLocation (String propertyText)
      {
      if(Utils.isNullOrEmpty(propertyText))
        {
        // Null tells callers of getResultsLocation to use the run's primary results location.
        resultsLocation = null;
        }
      else
        {
        resultsLocation = new File(propertyText);
        if (!resultsLocation.isAbsolute())
          {
          try
            {
            // Resolves a relative path through the global state, which the constructor assigns
            // before initialization runs. If that step fails, the warning is logged and the
            // relative File is kept.
            resultsLocation = new File(gS.getOutputFullName(resultsLocation.getPath(), false));
            }
          catch (Exception e)
            {
            VelmaSimulatorEngine.anonLogger.warning("FAIL: Spatial Writer cannot initialize results location with value = \"" 
                + propertyText + "\"");
            }
          }
        }
      }

    public abstract void initializeSpatialDataSources (String propertyText);
    
    protected File resultsLocation = null;
    protected GlobalState gS;
    /**
     * Taken from the global state's pool names, not derived from the providers passed to this
     * writer.
     */
    protected final List<String> writerSpatialPoolKeyText;  // key names of the spatial data pools
    protected final List<ISpatialDataProvider> writerGetMethodSources;
    
    
    
    /**
     * Creates the writer and initializes its properties from the given
     * name=value properties.
     * 
     * @param gS is the application-wide global state
     * @param writerSources are the spatial data providers this writer outputs
     * @param props are the external name=value properties this writer
     * is initialized from
     */
    public SpatialWriterBase (GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props)
      {
      this.gS = gS;
      writerGetMethodSources = writerSources;
      // This assignment must come before initializeObjectProperties, because
      // initializeResultsLocation reads gS.
      writerSpatialPoolKeyText = gS.getSpatialDataPoolKeyNames();
      try
        {
        Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);

        // without an interval, output needs loops, years and jdays to be configured
        StringBuilder sbWarn = new StringBuilder();
        // The missing-configuration warning applies only in schedule mode. In interval mode the
        // loop, year and day lists are never consulted by isActiveNow.
        if (activeInterval == -1)
          {
          if (activeLoops.isEmpty())
            sbWarn.append(" Loops=NONE");
          if (activeYears.isEmpty())
            sbWarn.append(" Years=NONE");
          if (activeJdays.isEmpty())
            sbWarn.append(" Jdays=NONE");
          if (sbWarn.length() > 0)
            {
            sbWarn.insert(0, "Spatial Writer is missing configuration data and will never output data.");
            VelmaSimulatorEngine.anonLogger.warning(sbWarn.toString());
            }
          }
        }
      catch (IllegalArgumentException ex)
        {
        // Rewraps the exception so every initialization failure reaches the caller as an
        // IllegalArgumentException, keeping the original as the cause.
        throw new IllegalArgumentException(ex);
        }
      catch (Exception ex)
        {
        // Any other failure has its stack trace printed before it is wrapped the same way.
        ex.printStackTrace();
        throw new IllegalArgumentException(ex);
        }
      }
    
    /**
     * Builds a one-line summary for logs. It calls the subclass's isActive and getDataSourceText,
     * so those must work once construction is complete.
     */
    public String getDetailsText()
      {
      StringBuilder sb = new StringBuilder("Spatial Writer");
      sb.append(" type=\"" + modelClass + "\"");
      sb.append(" active=" + isActive());
      sb.append(" in loops: " + Utils.makeCompactString(activeLoops));
      sb.append(" in years: " + Utils.makeCompactString(activeYears));
      sb.append(" on jdays: " + IntegerRange.makeCompactString(activeJdays));
      sb.append(" for: " + getDataSourceText());
      sb.append(" resultsLocation=\"" + resultsLocation + "\"");
      return sb.toString();
      }
    
    public abstract boolean isActive();
    public abstract String getDataSourceText();
    public abstract String getFileExt();
       
    public boolean isActiveNow (ISimulatorClock clock)
      {
      // The clock counts loops from 0, while activeLoops counts from 1, so clock loop 0 is looked
      // up as loop 1.
      int iLoop = clock.getLoop() + 1;
      int iYear = clock.getYear();
      int jDay = clock.getDayOfYear();
      // With a positive interval, only steps divisible by it are active, and the schedule lists
      // are ignored. For example, an interval of 10 makes steps 0, 10 and 20 active, but not step
      // 15.
      if (activeInterval > 0)
        if(clock.getStep() % activeInterval != 0)
          return false;
        else
          return true;

      // All three conditions must hold together. For example, loop 1, year 2003 and day 45 are
      // active for loops "1", years "2000-2005" and days "30-90", but day 100 is not.
      if (!activeLoops.contains(iLoop))
        return false;
      if (!activeYears.contains(iYear))
        return false;
      if (!IntegerRange.isInRange(activeJdays, jDay))
        return false;
      
      return true;
      }
    
    /**
     * Determine if this writer can output data at least once during the run.
     * 
     * @param clock describes the range of time of the run
     * @return true if this writer has at least one data writing step;
     * false if writes are impossible.
     */
    public boolean isActiveEver (ISimulatorClock clock)
      {
      if (clock == null)
        return false;
      
      // In interval mode the writer is considered able to write only when the interval is smaller
      // than the clock's total count across all loops. For example, an interval of 500 against a
      // total of 365 returns false.
      if (activeInterval >= 0)
        if (activeInterval >= clock.getTotalAllLoopsCount())
          return false;
        else
          return true;
      
      // Only configured loops between 1 and the run's loop count can ever match.
      boolean loopActive = activeLoops.stream().anyMatch(iLoop -> 
        iLoop >= 1 && iLoop <= clock.getNumberOfLoops());
      if(!loopActive)
        return false;
      
      // At least one configured year must fall between the run's start and end years inclusive.
      boolean yearActive = activeYears.stream().anyMatch(iYear ->
        iYear >= clock.getStartYear() && iYear <= clock.getEndYear());
      if(!yearActive)
        return false;
      
      // If any configured year is a leap year, day 366 is treated as reachable. For example, with
      // year 2001 alone and days "366", maxDay is 365, the range minimum of 366 exceeds it, and
      // the method returns false.
      boolean hasLeapYear = activeYears.stream().anyMatch(iYear -> Year.isLeap(iYear));
      int maxDay = hasLeapYear ? 366 : 365;
      boolean jdayActive = activeJdays.stream().anyMatch(iRange -> 
        iRange.getMin() <= maxDay && iRange.getMax() >= 1);
      if(!jdayActive)
        return false;
    
      return true;
      }
          
    /**
     * Defaults to an empty name; subclasses may override it.
     */
    public String  getDataSourceName()
      {
      return "";
      }
 
    /**
     * Returns false by default; subclasses that need a data buffer override it.
     */
    public boolean needsDataBuffer()
      {
      return false;
      }

    public float getNoDataValue()
      {
      return DEFAULT_NO_DATA_VALUE;
      }
      
    /**
     * This is null when no location was configured, and may still hold the relative path if
     * resolving it failed.
     */
    public File getResultsLocation()
      {
      return resultsLocation;
      }
  
    /**
     * Write the data managed by this writer.
     * 
     * @param clock is the simulation clock
     */
    public abstract void writeSpatialData (ISimulatorClock clock);
    }
