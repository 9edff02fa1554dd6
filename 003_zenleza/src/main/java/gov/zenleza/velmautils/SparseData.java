package gov.zenleza.velmautils;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-layer float values for only the cells that were given one. Layers are keyed by their index,
 * which may be negative (a layer index of -1 stands for data that is not layered).
 */
public class SparseData
{
	// key: layer index, value: (key: cell index, value: cell value)
	private Map<Integer, Map<Integer, Float>> layers = new HashMap<>();

	public boolean hasValueAt(int iCell, int iLayer)
	{
		Map<Integer, Float> cells = layers.get(iLayer);
		return (cells != null) && cells.containsKey(iCell);
	}

	/**
	 * @return the cell's value, or 0 when the cell has none.
	 */
	public float getValueAt(int iCell, int iLayer)
	{
		Map<Integer, Float> cells = layers.get(iLayer);
		if ((cells == null) || !cells.containsKey(iCell)) return 0;
		return cells.get(iCell);
	}

	/**
	 * Replaces the cell's value. A cell (or layer) without a value gets one only when
	 * createIfMissing is true; otherwise the call does nothing.
	 */
	public void setValueAt(int iCell, int iLayer, float cellValue, boolean createIfMissing)
	{
		if (!createIfMissing && !hasValueAt(iCell, iLayer)) return;
		layers.computeIfAbsent(iLayer, k -> new HashMap<>()).put(iCell, cellValue);
	}

	/**
	 * @return the layer's cell/value pairs (the stored map itself), or null if the layer has none.
	 */
	public Map<Integer, Float> getSparseCells(int iLayer)
	{
		return layers.get(iLayer);
	}
}
