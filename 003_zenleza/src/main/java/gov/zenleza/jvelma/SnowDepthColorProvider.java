package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its snow depth of the current day (mm).
 */
class SnowDepthColorProvider extends HsbSpatialColorProvider {

	public SnowDepthColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		return gS.getSnowDepthAt(gS.getCellIndex(xPos, yPos));
	}
}
