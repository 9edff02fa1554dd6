package gov.zenleza.velmasimulator;

/**
 * A chemical process of the soil column, run once per step over every delineated cell and each of
 * its layers. The engine calls, in this order:
 * <ul>
 * <li>doStepStart once at the start of the step;</li>
 * <li>for each delineated cell, doCellStart, then doCellLayer for each layer, then doCellEnd;</li>
 * <li>doStepEnd once at the end of the step.</li>
 * </ul>
 * A process either implements these step methods itself, or it implements the data-instance form
 * (newDataInstance, newSummaryDataInstance and the process... methods) and the step methods run it:
 * one summary data instance per step and one data instance per cell, both kept in the step state.
 */
public interface IChemicalProcess {

	// -- step form, called by the engine

	default void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		IChemicalProcessSummaryData summaryData = newSummaryDataInstance();
		stepState.setChemicalProcessSummaryData(this, summaryData);
		processStart(stepState, simEngine.getGlobalState().getClock(), simEngine, summaryData);
	}

	/**
	 * Starts a cell with a new data instance: processCellStart, then processBeforeLayers.
	 */
	default void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		ISimulatorClock clock = simEngine.getGlobalState().getClock();
		IChemicalProcessSummaryData summaryData = stepState.getChemicalProcessSummaryData(this);
		IChemicalProcessData data = newDataInstance();
		stepState.setChemicalProcessData(this, data);
		processCellStart(iCell, stepState, clock, simEngine, data, summaryData);
		processBeforeLayers(iCell, stepState, clock, simEngine, data, summaryData);
	}

	default void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		processLayer(iCell, iLayer, stepState, simEngine.getGlobalState().getClock(), simEngine,
				stepState.getChemicalProcessData(this), stepState.getChemicalProcessSummaryData(this));
	}

	default void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		processAfterLayers(iCell, stepState, simEngine.getGlobalState().getClock(), simEngine,
				stepState.getChemicalProcessData(this), stepState.getChemicalProcessSummaryData(this));
	}

	default void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		processEnd(stepState, simEngine.getGlobalState().getClock(), simEngine, stepState.getChemicalProcessSummaryData(this));
	}

	// -- data-instance form; a process that implements the step form leaves these as they are

	default IChemicalProcessData newDataInstance() {
		return null;
	}

	default IChemicalProcessSummaryData newSummaryDataInstance() {
		return null;
	}

	default void processStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessSummaryData summaryData) {
	}

	default void processCellStart(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
	}

	default void processBeforeLayers(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
	}

	default void processLayer(int iCell, int iLayer, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
	}

	default void processAfterLayers(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
	}

	default void processEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessSummaryData summaryData) {
	}
}
