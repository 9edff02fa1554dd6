package gov.zenleza.velmasimulator;

/**
 * A process that moves its chemical pools laterally, from a cell to its lower neighbours, during
 * each simulation step. The engine calls lateralFlowStart once, then for each contributor cell
 * (isDependencyCell = true) and each delineated cell (isDependencyCell = false)
 * lateralFlowCellStart, lateralFlow for each of the 8 neighbour directions and
 * lateralFlowCellEnd, and lateralFlowEnd once at the end of the step.
 * <p>
 * A process either implements these methods itself, or it implements the split form, which has
 * separate ...Dependent... methods for the contributor cells and takes the clock as argument; the
 * methods above then run it.
 */
public interface ILateralTransport {

	// -- form called by the engine

	/**
	 * Runs lateralFlowStart, then lateralFlowDependentStart: both come before any cell.
	 */
	default void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		ISimulatorClock clock = simEngine.getGlobalState().getClock();
		lateralFlowStart(stepState, clock, simEngine);
		lateralFlowDependentStart(stepState, clock, simEngine);
	}

	default void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		ISimulatorClock clock = simEngine.getGlobalState().getClock();
		if (isDependencyCell) {
			lateralFlowDependentCellStart(iCell, stepState, clock, simEngine);
		} else {
			lateralFlowCellStart(iCell, stepState, clock, simEngine);
		}
	}

	default void lateralFlow(int iCell, int adjacentDirection, double ww, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		ISimulatorClock clock = simEngine.getGlobalState().getClock();
		if (isDependencyCell) {
			lateralFlowDependent(iCell, adjacentDirection, ww, stepState, clock, simEngine);
		} else {
			lateralFlow(iCell, adjacentDirection, ww, stepState, clock, simEngine);
		}
	}

	default void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		ISimulatorClock clock = simEngine.getGlobalState().getClock();
		if (isDependencyCell) {
			lateralFlowDependentCellEnd(iCell, stepState, clock, simEngine);
		} else {
			lateralFlowCellEnd(iCell, stepState, clock, simEngine);
		}
	}

	default void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		ISimulatorClock clock = simEngine.getGlobalState().getClock();
		lateralFlowDependentEnd(stepState, clock, simEngine);
		lateralFlowEnd(stepState, clock, simEngine);
	}

	// -- split form; a process that implements the form above leaves these as they are

	default void lateralFlowStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowDependentStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowCellStart(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowDependentCellStart(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlow(int iCell, int adjDirection, double ww, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowDependent(int iCell, int adjDirection, double ww, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowCellEnd(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowDependentCellEnd(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowDependentEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}

	default void lateralFlowEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}
}
