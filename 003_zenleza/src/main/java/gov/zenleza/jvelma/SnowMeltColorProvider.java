package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its snow melt of the current day (mm/day).
 */
class SnowMeltColorProvider extends HsbSpatialColorProvider {

	public SnowMeltColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		return gS.getSnowMelt(gS.getCellIndex(xPos, yPos));
	}
}
