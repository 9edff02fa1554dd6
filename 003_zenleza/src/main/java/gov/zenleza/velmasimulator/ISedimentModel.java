package gov.zenleza.velmasimulator;

import java.util.List;

/**
 * A sediment (surface erosion) sub-model. The engine uses the first one of the configuration's
 * sediment groups, registers it as a surface process and a spatial data provider, and updates it
 * at the start and end of each step.
 */
public interface ISedimentModel extends ISurfaceProcess, ISpatialDataProvider {

	/**
	 * Sets the model's parameters from its sediment group.
	 *
	 * @return true when the model was initialized, false otherwise
	 */
	boolean initialize(String subKeyText, ISimulatorConfiguration simConfig);

	void initializeForRun(GlobalState gS);

	void updateForSimulationStepStart(VelmaSimulatorEngine simEngine);

	void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine);

	/** @return the columns this model adds to every cell data writer */
	List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors();

	/** @return the daily values added to the daily results */
	List<TemporalData> getTemporalDataResultsColumns();
}
