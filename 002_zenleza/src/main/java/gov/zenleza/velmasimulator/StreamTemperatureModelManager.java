package gov.zenleza.velmasimulator;

/**
 * This class controls which stream temperature model option is used for the
 * current simulation run.
 */
public class StreamTemperatureModelManager {

    /**
     * The selected option decides whether a StreamTemperatureModel is created at all.
     */
    public enum ModelOption {
        /**
         * This is the linear regression model.
         */
        BASELINE_LINEAR,

        /**
         * The USFS-derived model.
         */
        USFS_DERIVED
    }

    /**
     * Code retrieved from the user model selection.
     */
    protected ModelOption currentModelOption;

    /**
     * Created only by initializeForRun under USFS_DERIVED. The blending and update calls for that
     * option rely on it being non-null.
     */
    protected StreamTemperatureModel streamTmodel = null;

    public StreamTemperatureModelManager(ModelOption modelOption) {
        this.currentModelOption = modelOption;
    }

    /**
     * Defaults to BASELINE_LINEAR, which needs no model instance.
     */
    public StreamTemperatureModelManager() {
        this(ModelOption.BASELINE_LINEAR);
    }

    /**
     * Initialize the cell properties as specified by things defined here.
     *
     * @param gS
     */
    public void initializeForRun(GlobalState gS) {
        // An existing instance is reused; its initializeForRun clears the running maximum runoff.
        if (this.currentModelOption == ModelOption.USFS_DERIVED) {
            if (this.streamTmodel == null) {
                this.streamTmodel = new StreamTemperatureModel();
            }
        	this.streamTmodel.initializeForRun(gS);
        }
        VelmaSimulatorEngine.anonLogger.config("Stream Temperature Option = " + this.currentModelOption);
    }

    public void resetBlendingTerms() {
        if (this.currentModelOption == ModelOption.USFS_DERIVED) {
        	this.streamTmodel.resetBlendingTerms();
        }
    }
    
    public void gatherBlendingTerms(int iCell, int iAdjacent, double qin, VelmaSimulatorEngine simEngine) {
        if (this.currentModelOption == ModelOption.USFS_DERIVED) {
        	this.streamTmodel.gatherBlendingTerms(iCell, iAdjacent, qin, simEngine);
        }
    }
    
    public void computeFinalBlending(int iCell, VelmaSimulatorEngine simEngine){
        if (this.currentModelOption == ModelOption.USFS_DERIVED) {
        	this.streamTmodel.computeFinalBlending(iCell, simEngine);
        }
    }
    
    /**
     * Update the stream temperature of the given cell with the selected model.
     * @param iCell the cell being updated.
     * @param clock the simulation clock for the current simulation.
     * @param simEngine 
     */
    public void updateStreamTemperature(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
        if (this.currentModelOption == ModelOption.USFS_DERIVED) {
            // Checked IOException and any runtime exception are wrapped together with the option
            // name, so callers need no throws clause.
            try {
            	this.streamTmodel.updateStreamTemperature(iCell, clock, simEngine);
            } catch (Exception ex) {
                throw new RuntimeException("FAIL: Stream Temperature Model=" + ModelOption.USFS_DERIVED, ex);
            }
        } else {
            // The linear model is static and keeps no per-run state here.
            StreamTemperatureLinearRegressionModel.updateStreamTemperature(iCell, clock, simEngine);
        }
    }
}
