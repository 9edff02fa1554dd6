package gov.zenleza.velmasimulator;

/**
 * A process that acts on the soil surface of the cells during each simulation step. The engine
 * calls doSurfaceStepStart once at the start of the step, doSurfaceCell once for each contributor
 * cell (isDependencyCell = true) and each delineated cell (isDependencyCell = false), and
 * doSurfaceStepEnd once at the end of the step.
 * <p>
 * A process with no surface work at one of these points leaves that method as it is: it does
 * nothing.
 */
public interface ISurfaceProcess {

	default void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
	}

	default void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
	}

	default void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
	}
}
