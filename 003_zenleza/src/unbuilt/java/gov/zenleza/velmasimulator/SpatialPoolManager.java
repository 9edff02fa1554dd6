/*
 * Keeps SpatialData grids by key, each sized to columns × rows cells. A pool is created once per
 * key and then read and written by cell and layer index. Layered pools take the configured layer
 * count; all others get one layer.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.SpatialData.AvailabilityContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpatialPoolManager {

	private Map<String, SpatialData> spatialDataPools;
	private final int numberOfColumns;
	private final int numberOfRows;
	private final int numberOfElements;
	private final int numberOfLayers;

	public SpatialPoolManager(int numberOfColumns, int numberOfRows, int numberOfLayers) {
		this.numberOfColumns = numberOfColumns;
		this.numberOfRows = numberOfRows;
		// For example, a 100 × 50 grid gives 5000 cells in each layer of every pool.
		this.numberOfElements = this.numberOfColumns * this.numberOfRows;
		this.numberOfLayers = numberOfLayers;

		spatialDataPools = new HashMap<>();
	}

	/**
	 * These direct accessors require a pool already created for the key. An unknown key gives a
	 * null map entry, and dereferencing it throws NullPointerException.
	 */
	public float getValueAt(String keyText, int iCell, int iLayer) {
		return spatialDataPools.get(keyText).getValueFlt(iCell, iLayer);
	}

	public float getLayeredSumAt(String keyText, int iCell) {
		return spatialDataPools.get(keyText).getLayeredSumFlt(iCell);
	}

	public void setValueAt(String keyText, int iCell, int iLayer, double value) {
		spatialDataPools.get(keyText).setValue(iCell, iLayer, value);
	}

	public void addToValueAt(String keyText, int iCell, int iLayer, double value) {
		spatialDataPools.get(keyText).addToValue(iCell, iLayer, value);
	}

	public SpatialData getSpatialDataPool(String poolKeyText) {
		return this.spatialDataPools.containsKey(poolKeyText) ? spatialDataPools.get(poolKeyText) : null;
	}

	public SpatialData createSpatialDataPool(String poolKeyText, boolean isLayered, String columnText,
			String unitsText, AvailabilityContext avaContext) {

		SpatialData spatialPool = null;

		// The first creation wins. A repeated key leaves the existing pool untouched and returns
		// null instead of it.
		if (getSpatialDataPool(poolKeyText) == null) {
			
			int layerCount = isLayered ? this.numberOfLayers : 1;

			spatialPool = new SpatialData(numberOfElements, layerCount, poolKeyText, columnText, unitsText, avaContext,
					GlobalState.anonLogger);

			spatialDataPools.put(poolKeyText, spatialPool);
		}

		return spatialPool;
	}

	public int size() {
		return this.spatialDataPools.size();
	}

	public List<String> getSpatialDataPoolKeyNames() {
		// Returns a copy of the keys in HashMap order, which is unspecified.
		return new ArrayList<>(this.spatialDataPools.keySet());
	}

}
