package gov.zenleza.velmasimulator;

/**
 * The contract of a tidewater model: the tide water (mm) added to the low-lying cells each day,
 * and the nitrogen that infiltrates with it.
 * <p>
 * A model implements getTidewaterAt(GlobalState, int, int) and updateForSimulationStepStart(ISimulatorClock);
 * the cell-only and global-state forms run those unless the model implements them itself.
 */
public interface ITidewaterModel {

	String getUniqueName();

	int getUniqueId();

	/**
	 * Sets the model's parameters from its configuration group.
	 *
	 * @return true when the model was initialized, false otherwise
	 */
	boolean initialize(ISimulatorConfiguration simConfig, String subKeyText);

	void initializeForRun(GlobalState gS) throws Exception;

	void updateForSimulationStepStart(ISimulatorClock clock);

	default void updateForSimulationStepStart(ISimulatorClock clock, GlobalState gS) {
		updateForSimulationStepStart(clock);
	}

	/**
	 * @return the tide water (mm) added to the cell on the current day
	 */
	double getTidewaterAt(GlobalState gS, int iCell, int iLayer);

	/**
	 * Tide water enters a cell at its surface, i.e. its top layer.
	 */
	default double getTidewaterAt(GlobalState gS, int iCell) {
		return getTidewaterAt(gS, iCell, 0);
	}

	/**
	 * A model without tidal nitrogen concentrations adds no nitrogen with its tide water.
	 */
	default double getNo3InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount) {
		return 0.0;
	}

	default double getNh4InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount) {
		return 0.0;
	}

	default double getDonInfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount) {
		return 0.0;
	}
}
