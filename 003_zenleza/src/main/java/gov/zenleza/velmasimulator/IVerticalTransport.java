package gov.zenleza.velmasimulator;

/**
 * A process that moves its chemical pools vertically, between the layers of a delineated cell,
 * during each simulation step. The engine calls verticalFlowStart once, verticalFlow once for each
 * delineated cell (after that cell's lateral flow) and verticalFlowEnd once at the end of the step.
 * <p>
 * A process either implements these methods itself, or it implements the form that takes the
 * clock as argument; the methods above then run it.
 */
public interface IVerticalTransport {

	// -- form called by the engine

	default void verticalFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		verticalFlowStart(stepState, simEngine.getGlobalState().getClock(), simEngine);
	}

	default void verticalFlow(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		verticalFlow(iCell, stepState, simEngine.getGlobalState().getClock(), simEngine);
	}

	default void verticalFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		verticalFlowEnd(stepState, simEngine.getGlobalState().getClock(), simEngine);
	}

	// -- clock form; a process that implements the form above leaves these as they are

	default void verticalFlowStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void verticalFlow(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void verticalFlowEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}
}
