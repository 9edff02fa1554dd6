/*
 * Provides a partial tidewater model: it holds the calibrated class name, unique name and unique
 * id, and answers the identity getters from those fields. Subclasses supply setup through
 * initialize, per-run preparation through initializeForRun with the run's global state, and the
 * tidewater value for a grid row and column. updateForSimulationStepStart is an empty hook that a
 * subclass may override for work at the start of each step.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

/**
 * Base class for tidewater models.
 *
 * NOTE: Derived classes must implement:
 * <ul>
 * <li> {@link #initialize(ISimulatorConfiguration, java.lang.String)}</li>
 * <li> {@link #initializeForRun(GlobalState)}</li>
 * <li> {@link #getTidewaterAt(GlobalState, int, int)}</li>
 * <li> {@link #updateForSimulationStepStart(ISimulatorClock)} (optional)</li>
 * </ul>
 */
public abstract class BaseTidewaterModel implements ITidewaterModel {

    @Calibration
    @Description("The tidewater model's actual Java class name.")
    protected String modelClass = "";

    @Calibration
    @Description({
        "Unique Name for this tidewater model.",
        "WARNING: uniqueName's value must be unique among all tidewater models used in a given simulation's data.",
        "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."
    })
    protected String uniqueName = "";

    /**
     * Unique identification index number for this tidewater model.
     *
     */
    @Calibration
    @Description({
        "Unique identification index number for this tidewater model.",
        "WARNING: uniqueId's value must be unique among all tidewater models used in a given simulation's data.",
        "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator."
    })
    protected int uniqueId = -1;

    @Override
    public String getUniqueName() {
        return uniqueName;
    }
    
    /**
     * Yields -1 until calibration or a subclass assigns an id, so a negative result marks a model
     * that was never set up.
     */
    @Override
    public int getUniqueId(){ 
        return uniqueId;
    } 

    @Override
    public abstract boolean initialize(ISimulatorConfiguration cfgPlugin, String uniqueName);

    @Override
    public abstract void initializeForRun(GlobalState gS) throws Exception;

    /**
     * Does nothing by default, so a model whose values do not change from step to step need not
     * override it.
     */
    @Override
    public void updateForSimulationStepStart(ISimulatorClock clock) { }

    @Override
    public abstract double getTidewaterAt(GlobalState gS, int row, int column);

}
