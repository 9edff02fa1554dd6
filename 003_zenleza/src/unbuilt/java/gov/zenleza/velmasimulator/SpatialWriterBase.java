/*
 * Holds the shared schedule and options of spatial output writers and decides when a subclass
 * should write. The constructor runs a reflective pass that calls each annotated initializer with
 * its property text. That pass fills the loop, year and day sets, the subclass's pool list and the
 * two boolean options. isActiveNow tests the clock against all three sets. Subclasses implement
 * writeSpatialData, the file extension and the source text that getDetailsText reports.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public abstract class SpatialWriterBase
{

    /**
     * This is an int constant; getNoDataValue returns it as a float, and subclasses may override
     * that method.
     */
    public static final int DEFAULT_NO_DATA_VALUE = -9999;

    //<editor-fold defaultstate="collapsed" desc="Calibration: modelClass">
    @Description("The disturbance model's actual Java class name.")
    @Calibration
    protected String modelClass = "";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: activeLoops">
    protected Set<Integer> activeLoops;

    @Description({"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data source is output.",
        "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
        "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"
    })
    @Calibration
    public void initializeActiveLoops(final String propertyText)
    {
        // The set is created on first use and cleared on each call, so a repeated initialization
        // replaces the loop set instead of merging into it; the bounds passed are 1 and
        // Integer.MAX_VALUE.
        if (activeLoops == null)
        {
            activeLoops = new TreeSet<>();
        }
        activeLoops.clear();
        Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
        return;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: activeYears">
    protected Set<Integer> activeYears;

    @Description({"The comma-separated list of Year in which the spatial data source is output.",
        "Entries in the list may be either single years or start-end (dash-separated) ranges.",
        "A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
        "For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005"
    })
    @Calibration
    public void initializeActiveYears(final String propertyText)
    {
        // This uses the same create-and-clear pattern, but the lower bound passed here is 0 rather
        // than 1.
        if (activeYears == null)
        {
            activeYears = new TreeSet<>();
        }
        activeYears.clear();
        Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
        return;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Property: activeJdays">
    protected Set<Integer> activeJdays;

    @Description({"The comma-separated list of Julian days on which the spatial data source is output.",
        "Entries in the list may be either single Julian days, "
        + "or start-end (dash-separated) ranges.",
        "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
        "For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"
    })
    @Calibration
    public void initializeActiveJdays(final String propertyText)
    {
        // Days are bounded to 1 through 366; the clock's day of year must match an entry exactly,
        // so day 366 fires only when the clock reports it.
        if (activeJdays == null)
        {
            activeJdays = new TreeSet<>();
        }
        activeJdays.clear();
        Utils.parseNumberSet(activeJdays, propertyText, 1, 366);
        return;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Calibration: activeDataSources">
    @Calibration
    public abstract void initializeSpatialDataSources(final String propertyText);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Calibration: trimOutputToWatershedBoundary">
    @Description({"When set true, dimensions of the output file are set to bounding box of current watershed.",
        "When set false, dimensions of the output file match dimensions of original DEM grid ascii file.",
        "Default == false (i.e. output to the full DEM grid dimensions."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean trimOutputToWatershedBoundary = false;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Calibration: allowNonWatershedCellValues">
    @Description({"When set true, the actual values of cells outside the watershed are written to the output file.",
        "When set false (default) a NoData value (-9999) is written to the output file for any cell outside the watershed."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean allowNonWatershedCellValues = false;
    //</editor-fold>

    protected GlobalState gS;

    protected final List<String> writerSpatialPoolKeyText;
    protected final Object[] writerGetMethodSources;

    public SpatialWriterBase(GlobalState gS, Object[] writerSources, Properties props)
    {
        this.gS = gS;
        // Both references are stored at construction, and the pool key names are read from the
        // global state before the property pass runs.
        this.writerGetMethodSources = writerSources;
        this.writerSpatialPoolKeyText = gS.getSpatialDataPoolKeyNames();
        try
        {
            // The three emptiness checks below need this pass to have invoked all three
            // initializers. If a set stays null, the resulting NullPointerException is caught by
            // the generic handler and rethrown as IllegalArgumentException.
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);
            StringBuilder sbWarn = new StringBuilder();
            if (activeLoops.isEmpty())
            {
                sbWarn.append(" Loops=NONE");
            }
            if (activeYears.isEmpty())
            {
                sbWarn.append(" Years=NONE");
            }
            if (activeJdays.isEmpty())
            {
                sbWarn.append(" Jdays=NONE");
            }
            // An empty set in any of the three dimensions means isActiveNow can never be true;
            // construction still succeeds, with only a warning logged.
            if (sbWarn.length() > 0)
            {
                sbWarn.insert(0,"Spatial Writer is missing configuration data and will never output data.");
                GlobalState.anonLogger.warning(sbWarn.toString());
            }
        }
        catch (IllegalArgumentException ex)
        {
            // Both handlers end in IllegalArgumentException, so callers see one exception type for
            // any configuration failure; only the generic path prints a stack trace.
            throw new IllegalArgumentException(ex);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }
    }

    public String getDetailsText()
    {
        // Builds a one-line summary of the class name, the three schedule sets and the subclass's
        // data source text.
        StringBuilder sb = new StringBuilder("Spatial Writer");
        sb.append(new StringBuilder(" type=\"").append(modelClass).append("\"").toString());
        sb.append(new StringBuilder(" in loops: ").append(Utils.makeString(activeLoops)).toString());
        sb.append(new StringBuilder(" in years: ").append(Utils.makeString(activeYears)).toString());
        sb.append(new StringBuilder(" on jdays: ").append(Utils.makeString(activeJdays)).toString());
        sb.append(new StringBuilder(" for: ").append(this.getDataSourceText()).toString());
        return sb.toString();
    }

    public abstract String getDataSourceText();

    public abstract String getFileExt();

    public float getNoDataValue()
    {
        return DEFAULT_NO_DATA_VALUE;
    }

    public boolean isActiveNow(final ISimulatorClock clock)
    {
        // The clock loop is zero-based while activeLoops holds one-based numbers. For example,
        // clock loop 0 on day 45 fires only if activeLoops holds 1, activeJdays holds 45 and
        // activeYears holds the clock's year.
        int iLoop = clock.getLoop() + 1;
        int iYear = clock.getYear();
        int jDay = clock.getDayOfYear();
        if (activeLoops.contains(iLoop) && activeYears.contains(iYear) && activeJdays.contains(jDay))
        {
            return true;
        }
        return false;
    }

    public abstract void writeSpatialData(final ISimulatorClock clock);

    public String getDataSourceName()
    {
        return "";
    }

    /**
     * This is a default for subclasses; the base reports that no data buffer is needed.
     */
    public boolean needsDataBuffer()
    {
        return false;
    }

}
