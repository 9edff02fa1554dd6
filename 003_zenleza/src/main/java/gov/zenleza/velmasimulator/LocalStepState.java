package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by the processes of one simulation step. The engine makes a new instance for each
 * step and hands it to every process it calls during that step; values are stored under key texts.
 */
public class LocalStepState {

	/**
	 * The Ww of the cell being processed, set by the engine before each cell.
	 */
	public double cellWw;

	private final Map<String, Double> doubleValues = new HashMap<String, Double>();
	private final Map<String, double[]> doubleArrays = new HashMap<String, double[]>();
	private final Map<String, List<Map<Integer, Double>>> adjacentValues = new HashMap<String, List<Map<Integer, Double>>>();
	private final Map<IChemicalProcess, IChemicalProcessData> chemicalProcessData = new IdentityHashMap<IChemicalProcess, IChemicalProcessData>();
	private final Map<IChemicalProcess, IChemicalProcessSummaryData> chemicalProcessSummaryData = new IdentityHashMap<IChemicalProcess, IChemicalProcessSummaryData>();

	/**
	 * @return a list of layerCount empty maps, one per layer, each {adjacent cell index --> value}
	 */
	public static List<Map<Integer, Double>> createLayeredAdjacentValues(int layerCount) {
		List<Map<Integer, Double>> layeredValues = new ArrayList<Map<Integer, Double>>(layerCount);
		for (int iLayer = 0; iLayer < layerCount; iLayer++) {
			layeredValues.add(new HashMap<Integer, Double>());
		}
		return layeredValues;
	}

	/**
	 * The value must have been set during this step.
	 */
	public double getDouble(String keyText) {
		return doubleValues.get(keyText);
	}

	public void setDouble(String keyText, double value) {
		doubleValues.put(keyText, value);
	}

	/**
	 * @return the array stored under keyText (not a copy), or null when none was set
	 */
	public double[] getDoubleArray(String keyText) {
		return doubleArrays.get(keyText);
	}

	public void setDoubleArray(String keyText, double[] values) {
		doubleArrays.put(keyText, values);
	}

	/**
	 * Shares the given per-layer adjacent-cell values (not a copy) under keyText.
	 */
	public void setAdjacentValues(String keyText, List<Map<Integer, Double>> layeredValues) {
		adjacentValues.put(keyText, layeredValues);
	}

	/**
	 * @return the per-layer adjacent-cell values shared under keyText (not a copy), or null when none were set
	 */
	public List<Map<Integer, Double>> getAdjacentValues(String keyText) {
		return adjacentValues.get(keyText);
	}

	/**
	 * @return the data instance of the cell the process is working on, or null
	 */
	public IChemicalProcessData getChemicalProcessData(IChemicalProcess process) {
		return chemicalProcessData.get(process);
	}

	public void setChemicalProcessData(IChemicalProcess process, IChemicalProcessData data) {
		chemicalProcessData.put(process, data);
	}

	/**
	 * @return the summary data instance of the process for this step, or null
	 */
	public IChemicalProcessSummaryData getChemicalProcessSummaryData(IChemicalProcess process) {
		return chemicalProcessSummaryData.get(process);
	}

	public void setChemicalProcessSummaryData(IChemicalProcess process, IChemicalProcessSummaryData summaryData) {
		chemicalProcessSummaryData.put(process, summaryData);
	}
}
