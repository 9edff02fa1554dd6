package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its humus carbon of all layers (gC/m^2), from the humus nitrogen pool and
 * the C:N ratio of the cell's soil.
 */
class TotalHumusCarbonSpatialPoolColorProvider extends HsbSpatialColorProvider {

	public TotalHumusCarbonSpatialPoolColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		final int iCell = gS.getCellIndex(xPos, yPos);
		return gS.getSoilAt(iCell).getCarbonHumus(gS.getLayeredSumAt(GlobalState.SpatialPool.HUMUS.getKeyText(), iCell));
	}
}
