package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Spatial color provider for the burned detritus carbon in each cell.
 */
class BurnedFuelCSpatialColorProvider extends HsbSpatialColorProvider
{
	public BurnedFuelCSpatialColorProvider(final GlobalState gS)
	{
		// gC/m^2 (detritus)
		super (gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
	}

	@Override
	protected float getValue(final int xPos, final int yPos, final int iSize, final GlobalState gS)
	{
		final int iCell = gS.getCellIndex(xPos, yPos);
		// DETRITUS_BURNED_C is already carbon, so no C:N conversion is applied, unlike the other
		// fuel providers.
		return gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BURNED_C).getValueFlt(iCell, 0);
	}	
}
