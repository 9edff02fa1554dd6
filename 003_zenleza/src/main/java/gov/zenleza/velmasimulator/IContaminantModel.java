package gov.zenleza.velmasimulator;

import java.util.List;

/**
 * A contaminant transport sub-model, one per contaminant group of the configuration. The engine
 * creates it by its modelClass, initializes it from its group, orders the contaminants by their
 * unique sequence id and registers each in all five process lists and as a spatial data provider.
 */
public interface IContaminantModel extends ISurfaceProcess, IChemicalProcess, IVerticalTransport,
		ILateralTransport, ICellTransport, ISpatialDataProvider {

	/**
	 * Sets the model's parameters from its contaminant group.
	 *
	 * @return true when the model was initialized, false otherwise
	 */
	boolean initialize(String subKeyText, ISimulatorConfiguration simConfig);

	String getUniqueName();

	int getUniqueId();

	/** @return the position of this contaminant in the engine's processing order */
	int getUniqueSequenceId();

	void initializeForRun(GlobalState gS);

	void updateForSimulationStepStart(VelmaSimulatorEngine simEngine);

	void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine);

	/** @return the columns this contaminant adds to every cell data writer */
	List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors();

	TemporalData getTemporalData(String keyText);

	int getNumberOfTemporalDataItems();

	List<String> getTemporalDataKeyNames();

	/** @return the daily values written to the daily contaminant results */
	List<TemporalData> getTemporalDataResultsColumns();

	/**
	 * The key texts of the contaminant's surface and layered pools and of their daily values;
	 * null when the contaminant does not name them.
	 */
	default String getSurfacePoolKeyText() {
		return null;
	}

	default String getLayeredPoolKeyText() {
		return null;
	}

	default String getSurfaceDailyKeyText() {
		return null;
	}

	default String getLayeredDailyKeyText() {
		return null;
	}
}
