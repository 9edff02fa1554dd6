package gov.zenleza.velmasimulator;

import java.util.List;

/**
 * A surface evaporation sub-model. The engine uses the first one of the configuration's surface
 * evaporation groups: it is called for each delineated cell after the cell's vertical water
 * balance, updated at the start and end of each step, and registered as a spatial data provider.
 */
public interface ISurfaceEvaporationModel extends ISpatialDataProvider {

	String getUniqueName();

	int getUniqueId();

	/**
	 * Sets the model's parameters from its surface evaporation group.
	 *
	 * @return true when the model was initialized, false otherwise
	 */
	boolean initialize(String subKeyText, ISimulatorConfiguration simConfig);

	void initializeForRun(GlobalState gS);

	void updateForSimulationStepStart(VelmaSimulatorEngine simEngine);

	/** Evaporates the cell's surface water of the current step. */
	void doSurfaceEvaporationAtCell(int iCell, VelmaSimulatorEngine simEngine);

	void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine);

	/** @return the columns this model adds to every cell data writer */
	List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors();

	TemporalData getTemporalData(String keyText);

	int getNumberOfTemporalDataItems();

	List<String> getTemporalDataKeyNames();

	/** @return the daily values added to the daily results */
	List<TemporalData> getTemporalDataResultsColumns();
}
