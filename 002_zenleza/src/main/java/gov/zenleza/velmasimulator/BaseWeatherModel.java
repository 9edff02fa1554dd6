package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

/**
 * The base class implementing the contract for all weather models.
 *
 */
public abstract class BaseWeatherModel implements IWeatherModel {
  
  @Description("The weather model's actual Java class name.")
  @Calibration
  protected String modelClass="";
  
  /**
   * The empty default marks the model as not yet initialized.
   */
  @Description({
    "Unique Name for this weather model.",
    "WARNING: uniqueName's value must be unique among all weather models used in a given simulation's data.",
    "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."
  })
  @Calibration
  protected String uniqueName="";
  
  /**
   * The default of -1 marks the model as not yet initialized; any value below zero means the same.
   */
  @Description({
    "Unique identification index number for this weather model.",
    "WARNING: uniqueId's value must be unique among all weather models used in a given simulation's data.",
    "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to VELMA Simulator."
  })
  @Calibration
  protected int uniqueId=-1;

  @Override
  public String getUniqueName() {
    return uniqueName;
  }

  @Override
  public int getUniqueId() {
    return uniqueId;
  }

  /**
   * Subclasses override this only when they need per-step work.
   */
  @Override
  public void updateForSimulationStepStart(ISimulatorClock clock) {
    // default implemented to do nothing
  }
  
  @Override
  abstract public boolean initialize(ISimulatorConfiguration configuration, String modelName);

  @Override
  abstract public void initializeForRun(VelmaSimulatorEngine simulatorEngine) throws Exception ;

  @Override
  abstract public float getAirTemperature(int iCell, ISimulatorClock clock) ;
  
  @Override
  public float getMinAirTemperature(int iCell, ISimulatorClock clock) {
    // NaN here pairs with hasMinAirTemperatureData returning false. Every comparison with NaN is
    // false, so callers check the has... method before using the value.
    return Float.NaN;
  };
  
  @Override
  public float getMaxAirTemperature(int iCell, ISimulatorClock clock) {
    return Float.NaN;
  };

  @Override
  public boolean hasMinAirTemperatureData() {
    return false;
  };
  
  @Override
  public boolean hasMaxAirTemperatureData() {
    return false;
  };
  
  @Override
  abstract public float getRain(int iCell, ISimulatorClock clock) ;
  
  @Override
  abstract public float getSnow(int iCell, ISimulatorClock clock) ;

  @Override
  abstract public float getSnowDepth(int iCell, ISimulatorClock clock) ;
  
  @Override
  abstract public float getSnowMelt(int iCell, ISimulatorClock clock) ;
  
  /**
   * Compute if it is snowing at the given air temperature.
   * 
   * @param airT the air temperature
   * @param snowFormationT the threshold temperature below which snow forms
   * @return true if snow will (does) form, else false
   */
  public static boolean isSnowing(double airT, double snowFormationT) {
    // The comparison is strict: at exactly the threshold it is not snowing.
    if ( airT < snowFormationT ) {
      return true;
    }    
    return false;
  }
  
  /**
   * Compute cell's current snowmelt depth (amount). Snowmelt is positive 
   * and governed by warm temperatures.
   * 
   * @param airT the air temperature
   * @param snowMeltT the threshold warming temperature for slow melt
   * @param snowMeltRate the coefficient for slow melt
   * @param rainOnSnowEffect the coefficient describing precipitation-accelerated snowmelt due to heavy rainfall on snow
   * @param precipitation the cell's precipitation
   * @return the snowmelt depth (amount)
   */
  public static float computeSnowMelt(float airT, float snowMeltT, float snowMeltRate, float rainOnSnowEffect, float precipitation) {
    float snowMelt=0.0f;
    // The comparison is strict: at or below the threshold there is no melt, and rain adds nothing
    // either. Example: rate 2, airT 5, threshold 0, effect 0.1, precipitation 10 gives 2 × 5 + 0.1
    // × 10 = 11.
    if ( airT > snowMeltT ) {
      snowMelt = (snowMeltRate * (airT-snowMeltT)) + (rainOnSnowEffect * precipitation );
    }
    return snowMelt;
  }

  /**
   * Compute cell's current snowmelt depth (amount). Snowmelt is positive 
   * and governed by warm temperatures.
   * 
   * @param airT the air temperature
   * @param snowMeltT the threshold warming temperature for slow melt
   * @param snowMeltRate the coefficient for slow melt
   * @param rainOnSnowEffect the coefficient describing precipitation-accelerated snowmelt due to heavy rainfall on snow
   * @param precipitation the cell's precipitation
   * @return the snowmelt depth (amount)
   */
  public static double computeSnowMelt(double airT, float snowMeltT, float snowMeltRate, float rainOnSnowEffect, double precipitation) {
    // Same rule as the float version; the float coefficients are widened to double during the
    // computation.
    double snowMelt=0.0f;
    if ( airT > snowMeltT ) {
      snowMelt = (snowMeltRate * (airT-snowMeltT)) + (rainOnSnowEffect * precipitation );
    }
    return snowMelt;
  }
  
  /**
   * Assert that the proposed snow depth is not negative, with abbreviated reporting.
   * 
   * @param iCell the cell index assigned this value
   * @param clock the simulator clock to pull clock times from
   * @param value the proposed snow depth value
   * @throws IllegalArgumentException if the value is below zero
   */
  static public void assertSnowDepthValueIsOK(int iCell, ISimulatorClock clock, float value ) {
    // Zero passes. NaN also passes, because comparing NaN with zero is false.
    if (value < 0 ) {
      // The message reports the clock's step so the failing step and cell can be located.
      String failMsg = String.format("FAIL! setting subzero snow depth prohibited: iStep=%1$s iCell=%2$s value=%3$s",clock.getStep(), iCell, value);
      throw new IllegalArgumentException(failMsg );
    }
  }
  
}
