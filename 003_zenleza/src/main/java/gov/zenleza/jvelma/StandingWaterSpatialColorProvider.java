package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

/**
 * RGB color provider for the standing water of each cell (mm): blue brightens from black at
 * minValue to full blue at maxValue.
 */
class StandingWaterSpatialColorProvider implements ISpatialColorProvider {

	private static final int NO_DATA_COLOR_VALUE = Color.BLACK.getRGB();

	private final float minValue;
	private final float maxValue;

	public StandingWaterSpatialColorProvider(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
		int iCell = gS.getCellIndex(xPos, yPos);
		// Cells off the grid or outside the delineated area have no standing water to show.
		if ((iCell < 0) || (gS.fid[iCell] < 1)) {
			return NO_DATA_COLOR_VALUE;
		}
		return getColor(gS.getStandingWaterAt(iCell), gS);
	}

	/**
	 * The value is clamped to [minValue, maxValue]. For example, min 0, max 100 and value 50 give
	 * blue 127.
	 */
	@Override
	public int getColor(float value, GlobalState gS) {
		float dataValue = Math.max(minValue, Math.min(maxValue, value));
		int blu = (maxValue > minValue) ? (int) (255f * (dataValue - minValue) / (maxValue - minValue)) : 0;
		return new Color(0, 0, blu, 255).getRGB();
	}

	@Override
	public float getMinValue(GlobalState gS) {
		return minValue;
	}

	@Override
	public float getMaxValue(GlobalState gS) {
		return maxValue;
	}
}
