/*
 * Schedules disturbances that overwrite one layer of one named spatial data pool from a map file.
 * When apply is called and the step phase, one-based loop, year and day of year all match the
 * configured values, apply resolves a relative file name against the model directory. It then
 * appends a dated SetSpatialDataByMapDisturbance to the caller's list. The constructor passes the
 * properties to Utils.initializeObjectProperties and records the model directory. The three number
 * sets must be initialized before apply, since isActiveNow reads all of them.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Model that sets one layer of a spatial data pool from an external map file on configured loops/years/Jdays.
 * The data is set at the start or end of simulation steps in eligible loops/years/days-of-year.
 */
public class SetSpatialDataByMapDisturbanceModel implements IDisturbanceModel {

  @Description(
          {"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
            "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
            "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
            "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"}
  )
  @Calibration
  public void initializeActiveLoops(String propertyText) {
    // The set is created on first use and cleared before parsing, so a repeated call replaces the
    // earlier loop list rather than merging with it.
    if (activeLoops == null)
      activeLoops = new TreeSet<Integer>();
    activeLoops.clear();
    // Lower bound 1 matches the one-based loop number isActiveNow derives from the clock.
    Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
  }

  @Description(
          {"The comma-separated list of Year in which the spatial data pool is set.",
            "Entries in the list may be either single years or start-end (dash-separated) ranges.",
            "A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
            "For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005"}
  )
  @Calibration
  public void initializeActiveYears(String propertyText) {
    if (activeYears == null)
      activeYears = new TreeSet<Integer>();
    activeYears.clear();
    // Years allow 0 as a lower bound and are compared directly with clock.getYear().
    Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
  }

  @Description(
          {"The comma-separated list of Julian days on which the spatial data pool is set.",
            "Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
            "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
            "For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"}
  )
  @Calibration
  public void initializeActiveJdays(String propertyText) {
    if (activeJdays == null)
      activeJdays = new TreeSet<Integer>();
    activeJdays.clear();
    // Day-of-year entries are bounded to 1 through 366.
    Utils.parseNumberSet(activeJdays, propertyText, 1, 366);
  }

  /**
   * Null until the matching initialize method runs; contains is called on each in isActiveNow.
   */
  protected Set<Integer> activeLoops;
  protected Set<Integer> activeYears;
  protected Set<Integer> activeJdays;

  /**
   * Compared with apply's isStepStart, so scheduling happens in only one phase of each step.
   */
  @Description({"Boolean flag that specifies whether the spatial data pool is set at the start or end of applicable simulation steps.",
            "When \"true\", the specified spatial data is set at the start.  ",
            "When \"false\" (default) the specified spatial data is set at the end."
          })
  @InitializationDefault("false")
  @Calibration
  protected boolean occursAtStepStart = false;

  /**
   * May be absolute or relative; apply resolves a relative name against modelDirectory before
   * handing it on.
   */
  @Description("The fully-qualified (e.g. \"C:/full_path/name.ext\") name of the file containing the data values to set.")
  @Calibration
  private String spatialDataFileFullName = "";

  /**
   * Passed unchanged to the disturbance, which looks the pool up by this key in the global state.
   */
  @Description(
          {"The key-name of the spatial data pool that this disturbance affects."
          }
  )
  @Calibration
  private String spatialDataName = "";

  /**
   * One-based: the disturbance subtracts one before loading, so the default 1 targets layer index
   * 0 of the pool.
   */
  @Description("The layer (in the range [1, 4]) of the spatial data pool that this disturbance affects.")
  @InitializationDefault("1")
  @Calibration
  private int spatialDataLayer;
  /**
   * Used by apply only to resolve relative file names.
   */
  private File modelDirectory;

  /**
   * Constructor using the given model-scoped properties for initialization.
   */
  public SetSpatialDataByMapDisturbanceModel(File modelDirectory, Properties modelProps) {
    try {
      
      Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
      // Assigned after the properties are applied, so it is set only when initialization did not
      // throw.
      this.modelDirectory = modelDirectory;

    } catch (IllegalArgumentException ex) {
      // Argument errors keep their cause; other failures are printed and turned into a bare
      // IllegalArgumentException.
      throw new IllegalArgumentException(ex);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new IllegalArgumentException();
    }
  }

  @Override
  public String getShortDetailsText() {
    return "Set Spatial Data By Map Disturbance Model";
  }

  @Override
  public String getDetailsText() {
    StringBuilder sb = new StringBuilder();
    sb.append(getShortDetailsText());
    sb.append(new StringBuilder().append(" for ").append(spatialDataName).toString());
    sb.append(new StringBuilder().append(" at Layer=").append(spatialDataLayer).toString());
    sb.append(new StringBuilder().append(" in Loops: ").append(Utils.makeString(activeLoops)).toString());
    sb.append(new StringBuilder().append(" in Years: ").append(Utils.makeString(activeYears)).toString());
    sb.append(new StringBuilder().append(" on Jdays: ").append(Utils.makeString(activeJdays)).toString());
    sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
    return sb.toString();
  }

  @Override
  public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, List<IDisturbance> distList) {

    if (isActiveNow(isStepStart, clock)) {
      // Cloned so the disturbance does not hold the clock's own Calendar.
      Calendar nowDate = (Calendar) clock.getNow().clone();
      // Relative file names are resolved against the model directory:
      File spatialDataFullFile = new File(this.spatialDataFileFullName);
      // Example: with modelDirectory /runs/m1 and the name data/x.asc, the disturbance receives
      // /runs/m1/data/x.asc; an absolute name is passed through unchanged.
      if (!spatialDataFullFile.isAbsolute())
        spatialDataFullFile = new File(this.modelDirectory, this.spatialDataFileFullName);
      // Name, layer and resolved path are copied into the disturbance when it is scheduled, so
      // disturbances already in distList keep the values they were given.
      IDisturbance iDisturbance = new SetSpatialDataByMapDisturbance(nowDate, spatialDataFullFile.getPath(), this.spatialDataName, this.spatialDataLayer);
      distList.add(iDisturbance);
      GlobalState.anonLogger.info(new StringBuilder().append("Scheduled at ")
              .append(DisturbanceModelManager.getStepPhaseText(isStepStart))
              .append(" ")
              .append(iDisturbance.getDetailsText())
              .toString());
    }
  }

  private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
    // Check for times that are suitable:
    boolean isCorrectStepPhase = (occursAtStepStart == isStepStart);
    // Plus one converts the clock's loop value to the numbering of activeLoops, so a clock loop of
    // 0 matches entry 1.
    int iLoop = clock.getLoop() + 1;
    int iYear = clock.getYear();
    int jDay = clock.getDayOfYear();

    // All four tests must hold. For example, a model set for step end, loops {1}, years {2005} and
    // day {100} matches only the step-end call of clock loop 0 on day 100 of 2005.
    if (isCorrectStepPhase
            && activeLoops.contains(iLoop)
            && activeYears.contains(iYear)
            && activeJdays.contains(jDay)) {
      return true;
    }

    return false;
  }

  /**
   * Return the configured pool key and one-based layer, the same values copied into each scheduled
   * disturbance.
   */
  public String getSpatialDataName() {
    return spatialDataName;
  }

  public int getSpatialDataLayer() {
    return spatialDataLayer;
  }
}
