package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its rain of the current day (mm/day).
 */
class RainColorProvider extends HsbSpatialColorProvider {

	public RainColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		return gS.getRain(gS.getCellIndex(xPos, yPos));
	}
}
