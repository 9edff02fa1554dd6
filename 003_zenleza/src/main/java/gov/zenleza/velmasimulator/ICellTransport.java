package gov.zenleza.velmasimulator;

/**
 * A process that moves its chemical pools laterally and vertically in one pass per cell (the
 * engine's LV_COMBINED transport). The engine calls doTransportStepStart once, then for each
 * contributor cell (isDependencyCell = true) and each delineated cell (isDependencyCell = false)
 * doTransportCellStart, doTransportCell and doTransportCellEnd, and doTransportStepEnd once at the
 * end of the step.
 * <p>
 * A process that does not implement these methods itself is transported by its own lateral and
 * vertical flows, in the order of the engine's LV_SEQUENTIAL transport: the cell's lateral flow
 * to all 8 neighbour directions, then, for a delineated cell, its vertical flow.
 */
public interface ICellTransport extends ILateralTransport, IVerticalTransport {

	default void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		lateralFlowStart(simEngine, stepState);
		verticalFlowStart(simEngine, stepState);
	}

	default void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		lateralFlowCellStart(iCell, simEngine, stepState, isDependencyCell);
	}

	/**
	 * Uses the cell's Ww held in stepState.cellWw.
	 */
	default void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		for (int k = 1; k <= 8; k++) {  // each of the 8 neighbor directions
			lateralFlow(iCell, k, stepState.cellWw, simEngine, stepState, isDependencyCell);
		}
	}

	/**
	 * Contributor cells have no vertical flow.
	 */
	default void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		lateralFlowCellEnd(iCell, simEngine, stepState, isDependencyCell);
		if (!isDependencyCell) {
			verticalFlow(iCell, simEngine, stepState);
		}
	}

	default void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		lateralFlowEnd(simEngine, stepState);
		verticalFlowEnd(simEngine, stepState);
	}
}
