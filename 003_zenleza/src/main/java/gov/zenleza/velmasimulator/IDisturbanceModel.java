package gov.zenleza.velmasimulator;

import java.util.List;

/**
 * A model read from a "disturbance" configuration group. At each step phase it appends the
 * disturbances due to the given list. A model implements one of the two apply forms: the engine's
 * form, which DisturbanceModelManager calls, or the global state form, which the engine's form
 * hands on to.
 */
public interface IDisturbanceModel {

	/**
	 * The form DisturbanceModelManager calls. Unless overridden, it schedules from the engine's
	 * global state.
	 */
	default void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {
		apply(isStepStart, clock, simEngine.getGlobalState(), distList);
	}

	/**
	 * The form for models that need only the global state.
	 */
	default void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, List<IDisturbance> distList) {
		throw new UnsupportedOperationException(getClass().getName() + " is applied with the simulator engine");
	}

	String getDetailsText();

	String getShortDetailsText();
}
