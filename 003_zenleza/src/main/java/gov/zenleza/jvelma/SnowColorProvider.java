package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its snowfall of the current day (mm/day).
 */
class SnowColorProvider extends HsbSpatialColorProvider {

	public SnowColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		return gS.getSnow(gS.getCellIndex(xPos, yPos), gS.getClock());
	}
}
