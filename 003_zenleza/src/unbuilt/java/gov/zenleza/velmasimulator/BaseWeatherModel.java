/*
 * Provides a partial weather model: it holds the calibrated class name, unique name and unique id,
 * and answers the identity getters from them. Subclasses implement setup from the configuration,
 * per-run preparation with the global state, and the air temperature, rain, snow, snow depth and
 * snowmelt for a given subbasin at the clock's current time. updateForSimulationStepStart is an
 * empty hook for models that need work at each step's start.
 */
package gov.zenleza.velmasimulator;

/**
 * An abstract base implementation of an IWeatherModel.
 *
 * @see IWeatherModel
 */
public abstract class BaseWeatherModel implements IWeatherModel {

    @Calibration
    @Description("The weather model's actual Java class name.")
    protected String modelClass = "";

    @Calibration
    @Description({
        "Unique Name for this weather model.",
        "WARNING: uniqueName's value must be unique among all weather models used in a given simulation's data.",
        "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."
    })
    protected String uniqueName = "";

    /**
     * Unique identification index number for this weather model.
     *
     */
    @Calibration
    @Description({
        "Unique identification index number for this weather model.",
        "WARNING: uniqueId's value must be unique among all weather models used in a given simulation's data.",
        "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to VELMA Simulator."
    })
    protected int uniqueId = -1;

    @Override
    public String getUniqueName() {
        return uniqueName;
    }
    
    @Override
    public int getUniqueId(){
        return uniqueId;
    }

    @Override
    public abstract boolean initialize( ISimulatorConfiguration cfgPlugin, String uniqueName);

    @Override
    public abstract void initializeForRun(GlobalState gS) throws Exception;

    /**
     * Empty by default, so a subclass that computes every value on demand from the clock need not
     * override it.
     */
    @Override
    public void updateForSimulationStepStart(ISimulatorClock clock) { }

    /**
     * Each query receives the clock, so a model can answer from the current simulation time
     * without tracking the date itself.
     */
    @Override
    public abstract float getAirTemperature(int subbasin, ISimulatorClock clock);

    @Override
    public abstract float getRain(int subbasin, ISimulatorClock clock);
    
    @Override
    public abstract float getSnow(int subbasin, ISimulatorClock clock);
    
    @Override
    public abstract float getSnowDepth(int subbasin, ISimulatorClock clock);
    
    @Override
    public abstract float getSnowMelt(int subbasin, ISimulatorClock clock);
}
