/*
 * Colors grid cells by one layer of a per-cell float array: getValue turns the position into a
 * cell index and reads spatialData[cell][iLayer], or returns 0 when no array was given.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * A grid of arrays values
 *
 */
class LayeredSpatialColorProvider extends HsbSpatialColorProvider { 
	
	private float[][] spatialData;
	
	private int iLayer;	

	public LayeredSpatialColorProvider(int iLayer, float[][] spatialData, float minValue, float maxValue) {
		super(minValue, maxValue);
		this.spatialData = spatialData;
		this.iLayer = iLayer;
	}	

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) { 
		int iCell = gS.getCellIndex(xPos, yPos);
		float dataValue = (spatialData == null) ? 0 : spatialData[iCell][iLayer];
		return dataValue;
	}
}
