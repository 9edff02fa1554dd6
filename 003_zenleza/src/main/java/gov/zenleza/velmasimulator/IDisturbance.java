package gov.zenleza.velmasimulator;

import java.util.Calendar;

/**
 * One dated change to the simulator state, scheduled by an IDisturbanceModel and applied by the
 * engine at a step phase. A disturbance implements one of the two apply forms: the engine's form,
 * or the global state form, which the engine's form hands on to.
 */
public interface IDisturbance {

	/**
	 * The form the engine calls. Unless overridden, it applies the disturbance to the engine's
	 * global state.
	 */
	default void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine,
			CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		apply(clock, simEngine.getGlobalState(), cdwMgr, sdwMgr);
	}

	/**
	 * The form for disturbances that need only the global state.
	 */
	default void apply(ISimulatorClock clock, GlobalState gS,
			CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		throw new UnsupportedOperationException(getClass().getName() + " is applied with the simulator engine");
	}

	/**
	 * Set this disturbance from the tokens of one text record.
	 */
	default void parseData(String[] tokens) {
		throw new UnsupportedOperationException(getClass().getName() + " is not read from text records");
	}

	String getDetailsText();

	/**
	 * @return true if this disturbance occurs on the year, month and day of the given date
	 */
	boolean isSameDate(Calendar other);

	Calendar getWhen();
}
