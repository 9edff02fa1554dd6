/*
 * Colors grid cells by one layer of a SpatialData pool. getValue maps the position to a cell index
 * and reads that cell's value at iLayer, or returns 0 when no pool was given.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.SpatialData;

/**
 * A grid of array-pool values
 *
 */
class LayeredSpatialPoolColorProvider extends HsbSpatialColorProvider {  

	private SpatialData poolData;

	private int iLayer;

	public LayeredSpatialPoolColorProvider(int iLayer, SpatialData spatialData, float minValue, float maxValue) {
		super(minValue, maxValue);
		this.poolData = spatialData;
		this.iLayer = iLayer;
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) { 
		int iCell = gS.getCellIndex(xPos, yPos);
		float dataValue = (poolData == null) ? 0 : poolData.getValueFlt(iCell, iLayer);
		return dataValue;
	}
}
