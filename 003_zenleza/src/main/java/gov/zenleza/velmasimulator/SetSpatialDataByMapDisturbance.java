package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SimulationDataFltLineLoader;

import java.io.File;
import java.util.Calendar;

/**
 * Disturbance that loads spatial pool data (one pool and one layer from a single array file) into one of the data pools of the simulator spatial array.
 */
public class SetSpatialDataByMapDisturbance implements IDisturbance {

  protected Calendar when;
  private String spatialDataFileFullName;
  /** Key text that identifies the spatial data pool to be set. */
  private String spatialDataName;
  private int spatialDataLayer;

   /**
    * Construct a disturbance for the given event date.
    * @param when provides the year, month and day of month of this disturbance regardless of time-of-day.
    * @param spatialDataFileFullName the fully-qualified name of the file from which to load the array of data to apply.
    * @param spatialDataName the key text that identifies a single pool of the global state
    * @param spatialDataLayer the one-based index of the single layer of the named pool that receives the map data
    */
   public SetSpatialDataByMapDisturbance(
           Calendar when, String spatialDataFileFullName, String spatialDataName, 
           int spatialDataLayer) {

    if (when == null)
      throw new IllegalArgumentException("Calendar argument is null.");

    // Only the date fields are copied. The time-of-day of the new instance is that of
    // construction, which isSameDate ignores.
    int year = when.get(Calendar.YEAR);
    int month = when.get(Calendar.MONTH);
    int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
    this.when = Calendar.getInstance();
    this.when.set(year, month, dayOfMonth);

    this.spatialDataFileFullName = spatialDataFileFullName;
    this.spatialDataName = spatialDataName;
    this.spatialDataLayer = spatialDataLayer;
  }

  public String getDisturbanceNameText() {
    return "Set Spatial Data By Map Disturbance";
  }

  @Override
  public String getDetailsText() {
    StringBuilder sb = new StringBuilder();
    sb.append(getDisturbanceNameText());
    sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
    sb.append(String.format(" for pool %1$s", spatialDataName));
    sb.append(String.format(" at layer %1$s", spatialDataLayer));
    sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
    return sb.toString();
  }

  @Override
  public void apply(ISimulatorClock clock, GlobalState gS,
          CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {

    try {
      // A name that does not exist as given is retried relative to the input data location
      // directory.
      File spatialDataFile = new File(spatialDataFileFullName);
      if (!spatialDataFile.exists())
        spatialDataFile = new File(gS.getInputDataLocationDir(), spatialDataFileFullName);

      SpatialData spatialData = gS.getSpatialDataPool(this.spatialDataName);
      // The configured layer is one-based, but the loader takes a zero-based index. For example,
      // layer 1 becomes index 0.
      int iLayer = this.spatialDataLayer - 1;
      SimulationDataFltLineLoader sdLoader = new SimulationDataFltLineLoader(spatialData, iLayer);
      IoUtils.loadSpatialArray(spatialDataFile, sdLoader);

    } catch (Exception e) {
      // Failures are printed and go to the run's log as a warning, as in the other set-by-map
      // disturbances; the run continues.
      System.out.println(new StringBuilder().append(getDisturbanceNameText()).append(" FAILED with exception ").append(e.getMessage()).toString());
      e.printStackTrace();
      VelmaSimulatorEngine.anonLogger.warning(new StringBuilder().append("FAIL! ").append(getDetailsText()).append(" exception=").append(e.toString()).toString());
    } 
  }

  @Override
  public void parseData(String[] tokens) {
    throw new Error(new StringBuilder().append(getDisturbanceNameText()).append(" parseData NOT IMPLEMENTED").toString());
  }

  /**
   * Check to see if the given calendar is equivalent to the date of this disturbance. Only years, months and days are considered; time-of-day
   * is ignored.
   *
   * @param other the date to compare.
   * @return true if this event occurs at the date supplied.
   */
  @Override
  public boolean isSameDate(Calendar other) {
    boolean sameDate = false;
    if (other != null) {

      int year = when.get(Calendar.YEAR);
      int otherYear = other.get(Calendar.YEAR);
      int month = when.get(Calendar.MONTH);
      int otherMonth = other.get(Calendar.MONTH);
      int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
      int otherDayOfMonth = other.get(Calendar.DAY_OF_MONTH);

      sameDate = (year == otherYear) && (month == otherMonth) && (dayOfMonth == otherDayOfMonth);
    }
    return sameDate;
  }

  @Override
  public Calendar getWhen() {
    return this.when;
  }
}
