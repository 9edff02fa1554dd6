package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

/**
 * The SimpleSpatialColorProvider class implements a simple ISpatialColorProvider.
 */
class SimpleSpatialColorProvider implements ISpatialColorProvider {
	
	/* (non-Javadoc)
	 * @see gov.zenleza.jvelma.ISpatialColorProvider#getColor(int, int, int, gov.zenleza.velmasimulator.GlobalState)
	 */
	public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
		int iCell = gS.getCellIndex(xPos, yPos);
		// A negative cell index marks a position off the grid. That index is used as the value
		// itself, so it is never above 0 and draws black.
		float value = iCell < 0 ? (float) iCell : gS.fid[iCell];
		return getColor(value, gS);
	}

	/* (non-Javadoc)
	 * @see gov.zenleza.jvelma.ISpatialColorProvider#getColor(float, gov.zenleza.velmasimulator.GlobalState)
	 */
	public int getColor(float value, GlobalState gS) {
		// Any value above 0 draws green; zero, negatives and NaN draw black.
		return (value > 0) ? Color.GREEN.getRGB() : Color.BLACK.getRGB();
	}
	
	/* (non-Javadoc)
	 * @see gov.zenleza.jvelma.ISpatialColorProvider#getMinValue(gov.zenleza.velmasimulator.GlobalState)
	 */
	public float getMinValue(GlobalState gS) {
		return 0.0f;
	}

	/* (non-Javadoc)
	 * @see gov.zenleza.jvelma.ISpatialColorProvider#getMaxValue(gov.zenleza.velmasimulator.GlobalState)
	 */
	public float getMaxValue(GlobalState gS) {
		// The reported range 0 to 1 brackets the single colour split at 0.
		return 1.f;
	}
	
}
