package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its air temperature of the current day (degC).
 */
class AirTemperatureColorProvider extends HsbSpatialColorProvider {

	public AirTemperatureColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		return gS.getAirTemperature(gS.getCellIndex(xPos, yPos));
	}
}
