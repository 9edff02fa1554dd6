package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.Properties;

/**
 * Basic tidal model which occurs once per day and affects all eligible cells equivalently.
 * Its parameters are the class's Calibration properties, which are set while configuring the parent simulation run.
 */
public class SimpleTidewaterModel extends BaseTidewaterModel {

  @Description("Maximum additional tidewater (in mm) per cell per day due to annual tidal variation")
  @Calibration
  protected float maxAdditionalTidewaterAmount;
  @Description("Minimum additional tidewater (in mm) per cell per day due to annual tidal variation")
  @Calibration
  protected float minAdditionalTidewaterAmount;
  @Description("Basic amount of tidewater (in mm) received by each eligible cell each day.")
  @Calibration
  protected float dailyTidewaterAmount;
  @Description("Elevation (in mmm) above which no tidewater ever occurs.")
  @Calibration
  protected float maxIntertidalElevation;

  protected int jday;
  protected double dailyTidwaterVariationAddition;

  /**
   * Properties come from the tidewater group selected by subKeyText.
   */
  @Override
  public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
    String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText(), subKeyText);
    Properties tidewaterProps = simConfig.getProperties(propsKeyText);
    return initialize(tidewaterProps);
  }

  /**
   * Initialize this tidewater model from the model-scoped properties provided.
   *
   * @return true if initialization succeeded.
   */
  protected boolean initialize(Properties tidewaterProps) {
    boolean okInit = true;
    try {

      Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, tidewaterProps);

    } catch (Exception e) {
      // Failure is reported through the return value and the log rather than thrown.
      okInit = false;
      GlobalState.anonLogger.severe("Tidewater Model Initialization FAILED");
      GlobalState.anonLogger.severe("Please check the status of file.");
      GlobalState.anonLogger.severe("Exception was:");
      GlobalState.anonLogger.severe(e.getMessage());
    }
    return okInit;
  }

  /**
   * No per-run preparation is needed.
   */
  @Override
  public void initializeForRun(GlobalState gS) throws Exception {
  }

  @Override
  public void updateForSimulationStepStart(ISimulatorClock clock) {
    jday = clock.getDayOfYear();

    // Truncate the day-of-year to at most 360 so that it maps onto a 360 degree cycle:
    double truncatedJday = jday < 360 ? jday : 360;
    // The sine function must be in radians, so let's convert here:
    // E.g. 90 degrees == PI/2 radians
    double dayAsRadians = (truncatedJday * Math.PI / 180.0);
    // Shift by a quarter cycle so the function has zero value on Julian days 90 and 270.
    double dayAsRadiansShifted = dayAsRadians + (Math.PI / 2.0);
    // The shift makes this cos(jday degrees): about 1 on day 1, 0 on day 90, -1 on day 180, 0 on
    // day 270 and 1 on day 360.
    double sineTidewaterAmount = Math.sin(dayAsRadiansShifted);
    // With min 2 and max 10: day 1 gives about 10, day 90 gives 6 and day 180 gives 2. The result
    // therefore spans min to max.
    dailyTidwaterVariationAddition = minAdditionalTidewaterAmount
            + (((sineTidewaterAmount + 1.0) / 2.0) * (maxAdditionalTidewaterAmount - minAdditionalTidewaterAmount));
  }

  /**
   * The tidewater amount of each eligible cell is determined by the cell elevation relative to the maximum intertidal elevation
   * and the basic daily amount of tidewater, plus the day's annual variation.
   *
   * @param gS the global state holding the cell elevations.
   * @param iCell index into the global state simulation cell matrix.
   * @param iLayer the layer index (not used by this model).
   * @return the amount of tide water in mm deposited at the cell; zero above the maximum intertidal elevation.
   */
  @Override
  public double getTidewaterAt(GlobalState gS, int iCell, int iLayer) {
    double waterVal = 0.0;
    // The DEM is in meters, whereas elevations of this model are in mm:
    double mmElevation = gS.getDemAt(iCell) * 1000.0;

    // Cells at exactly the maximum elevation still receive water. Only higher cells get zero.
    if (mmElevation <= maxIntertidalElevation) {
      // The amount of tide water decreases toward the basic amount as elevation rises, and the day's annual variation is added:
      double tideWaterFraction = (maxIntertidalElevation - mmElevation) / maxIntertidalElevation;
      waterVal = (dailyTidewaterAmount * tideWaterFraction) + dailyTidewaterAmount + dailyTidwaterVariationAddition;
    }
    return waterVal;
  }
}
