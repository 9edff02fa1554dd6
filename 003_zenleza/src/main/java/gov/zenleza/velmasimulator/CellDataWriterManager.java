package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IoUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the cell data writers of the simulation configuration, one per valid cell, and hands
 * each of them the day's buffered values, the per-step rows and the end-of-year writes.
 */
public class CellDataWriterManager {

	private List<CellDataWriter> writers = new ArrayList<CellDataWriter>();

	/**
	 * The dynamic columns of the process models, by key text; every writer gets all of them.
	 */
	private Map<String, CellDataWriter.ColumnDescriptorData> columnDescriptors = new LinkedHashMap<String, CellDataWriter.ColumnDescriptorData>();

	private static final String CELL_WRITER_SUMMARY_FILENAME = "CellWriterSummary.csv";

	/**
	 * Header of the cell index column, as the cell data files name it.
	 */
	public static String getCellIndexHeaderText() {
		return "Cell_Index";
	}

	/**
	 * Header of the flow accumulation column, as the cell data files name it.
	 */
	public static String getFaccHeaderText() {
		return "Flow_Accumulation";
	}

	public int size() {
		return writers.size();
	}

	/**
	 * Creates one writer per cell writer group of the configuration. A group whose properties
	 * cannot be applied, whose x or y falls outside the DEM grid, or whose cell already has a
	 * writer is left out with a warning.
	 */
	public void load(VelmaSimulatorEngine simEngine, ISimulatorConfiguration simConfig) {
		GlobalState gS = simEngine.getGlobalState();
		writers.clear();
		columnDescriptors.clear();
		for (IContaminantModel contaminant : simEngine.getContaminants()) {
			addColumnDescriptors(contaminant.getCellWriterColumnDescriptors());
		}
		if (simEngine.getMercury() != null) {
			addColumnDescriptors(simEngine.getMercury().getCellWriterColumnDescriptors());
		}
		if (simEngine.getSedimentModel() != null) {
			addColumnDescriptors(simEngine.getSedimentModel().getCellWriterColumnDescriptors());
		}
		if (simEngine.getSurfaceEvaporationModel() != null) {
			addColumnDescriptors(simEngine.getSurfaceEvaporationModel().getCellWriterColumnDescriptors());
		}
		List<CellDataWriter.ColumnDescriptorData> descriptors = new ArrayList<CellDataWriter.ColumnDescriptorData>(columnDescriptors.values());

		String groupKeyText = ISimulatorConfiguration.GroupKey.CELL_WRITER.getKeyText();
		for (String subKeyText : simConfig.getSubKeys(groupKeyText)) {
			Properties props = simConfig.getProperties(simConfig.getKeyText(groupKeyText, subKeyText));
			CellDataWriter writer = null;
			try {
				writer = new CellDataWriter(gS, props);
			} catch (IllegalArgumentException ex) {
				VelmaSimulatorEngine.anonLogger.warning(String.format("IGNORED Cell Writer=\"%1$s\" reasons=[Cannot apply properties: %2$s]", subKeyText, ex.getMessage()));
				continue;
			}
			writer.uniqueName = subKeyText.replaceFirst("\\.properties$", "");
			if (writer.cellX < 0 || writer.cellX >= gS.getColCount() || writer.cellY < 0 || writer.cellY >= gS.getRowCount()) {
				VelmaSimulatorEngine.anonLogger.warning(String.format("IGNORED Cell Writer=\"%1$s\" reasons=[%2$s is outside the DEM grid of %3$s columns by %4$s rows]",
					subKeyText, writer.getCoordinatesText(), gS.getColCount(), gS.getRowCount()));
				continue;
			}
			if (!getWritersAt(writer.cellX, writer.cellY).isEmpty()) {
				VelmaSimulatorEngine.anonLogger.warning(String.format("IGNORED Cell Writer=\"%1$s\" reasons=[another writer is already at %2$s]",
					subKeyText, writer.getCoordinatesText()));
				continue;
			}
			writer.addColumnDescriptors(descriptors);
			writers.add(writer);
		}
	}

	private void addColumnDescriptors(List<CellDataWriter.ColumnDescriptorData> descriptors) {
		for (CellDataWriter.ColumnDescriptorData descriptor : descriptors) {
			columnDescriptors.put(descriptor.keyText, descriptor);
		}
	}

	public String getCurrentWritersText() {
		StringBuilder sb = new StringBuilder();
		sb.append("Current Cell Data Writers:");
		if (writers.isEmpty()) {
			sb.append(System.getProperty("line.separator"));
			sb.append("-- No Cell Data Writers --");
		}
		for (CellDataWriter aWriter : writers) {
			sb.append(System.getProperty("line.separator"));
			sb.append(aWriter.getDetailsText());
		}
		return sb.toString();
	}

	public boolean hasWriterAt(int iCell) {
		for (CellDataWriter aWriter : writers) {
			if (aWriter.getCellIndex() == iCell) return true;
		}
		return false;
	}

	public List<CellDataWriter> getWritersAt(int cellX, int cellY) {
		List<CellDataWriter> found = new ArrayList<CellDataWriter>();
		for (CellDataWriter aWriter : writers) {
			if (aWriter.locationEquals(cellX, cellY)) found.add(aWriter);
		}
		return found;
	}

	/**
	 * Header text of a process model's column for the given layer (counted from 1), as every
	 * writer's file names it; all writers share one column layout, whatever the cell.
	 */
	public String getDayBufferColumnText(int iCell, String keyText, int layerNumber) {
		CellDataWriter.ColumnDescriptorData descriptor = columnDescriptors.get(keyText);
		if (descriptor == null) {
			throw new IllegalArgumentException(String.format("No cell writer column is registered for key \"%1$s\" (iCell=%2$s)", keyText, iCell));
		}
		return descriptor.getColumnText(layerNumber);
	}

	/*
	 * Day buffers: each writer keeps only the values of its own cell on its active days.
	 */

	public void setDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, CellDataWriter.DayValue key, double[] values) {
		for (CellDataWriter aWriter : writers) aWriter.setDayBuffer(clock, iCell, key, values);
	}

	public void setDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, int iLayer, CellDataWriter.DayValue key, double value) {
		for (CellDataWriter aWriter : writers) aWriter.setDayBuffer(clock, iCell, iLayer, key, value);
	}

	public void setDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, int iLayer, String keyText, double value) {
		for (CellDataWriter aWriter : writers) aWriter.setDayBuffer(clock, iCell, iLayer, keyText, value);
	}

	public void addToDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, CellDataWriter.DayValue key, double[] values) {
		for (CellDataWriter aWriter : writers) aWriter.addToDayBuffer(clock, iCell, key, values);
	}

	public void addToDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, int iLayer, CellDataWriter.DayValue key, double value) {
		for (CellDataWriter aWriter : writers) aWriter.addToDayBuffer(clock, iCell, iLayer, key, value);
	}

	public void zeroAllDayBuffers() {
		for (CellDataWriter aWriter : writers) aWriter.zeroAllDayBuffers();
	}

	/**
	 * Throws out the rows every writer holds, so a year's file gets only that year's rows.
	 */
	public void clearAllWriters() {
		for (CellDataWriter aWriter : writers) aWriter.clearCellData();
	}

	/**
	 * Adds the step's row to every writer active on this day.
	 */
	public void updateAllWriters(ISimulatorClock clock, GlobalState gS) {
		for (CellDataWriter aWriter : writers) aWriter.apply(clock);
	}

	/**
	 * Appends every writer's held rows to its cell data file.
	 */
	public void writeAllWriters(ISimulatorClock clock, GlobalState gS) {
		for (CellDataWriter aWriter : writers) aWriter.writeCellData(gS);
	}

	/**
	 * Writes one row per writer, naming its cell and the cell's flow accumulation, to the
	 * CellWriterSummary.csv file of the run's output location.
	 */
	public void writeCellWriterSummaryCsvFile(VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		String fullName = "";
		try {
			List<String> lines = new ArrayList<String>();
			lines.add(String.format("Writer_Name,%1$s,Cell_X,Cell_Y,%2$s", getCellIndexHeaderText(), getFaccHeaderText()));
			for (CellDataWriter aWriter : writers) {
				int iCell = aWriter.getCellIndex();
				lines.add(String.format("%1$s,%2$s,%3$s,%4$s,%5$s", aWriter.uniqueName, iCell, aWriter.cellX, aWriter.cellY, gS.facc[iCell]));
			}
			fullName = gS.getOutputFullName(CELL_WRITER_SUMMARY_FILENAME, false);
			IoUtils.writeToFile(lines, fullName);
		} catch (Exception ex) {
			VelmaSimulatorEngine.anonLogger.severe("Caught exception:" + ex.getMessage());
			VelmaSimulatorEngine.anonLogger.severe("Cannot write Cell Writer Summary file \"" + fullName + "\"");
		}
	}
}
