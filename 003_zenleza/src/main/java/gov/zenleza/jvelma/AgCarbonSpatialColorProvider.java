package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;

/**
 * Spatial color provider for the above-ground carbon available in each cell.
 */
class AgCarbonSpatialColorProvider extends HsbSpatialColorProvider
{
	public AgCarbonSpatialColorProvider(final GlobalState gS)
	{		
		// Uses the litter display bounds, the same ones as BurnedFuelCSpatialColorProvider, so the
		// available and burned panels share one color scale.
		super (gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
	}

	/**
	 * Gets the current gC/m^2 of above-ground carbon.
	 * In this method, we take the leaf and ag stem biomass and detritus nitrogen pools,
	 * multiply each by its C:N ratio and add the results.
	 * <br /><br /><b>Warning: Dependent on CoverSpecies - select components of column data</b>
	 * @param xPos	int Horizontal position
	 * @param yPos	int Vertical position
	 * @param iSize int Size (region/scale) 
	 * @param gS	GlobalState object for this simulator
	 */
	@Override
	protected float getValue(final int xPos, final int yPos, final int iSize, final GlobalState gS)
	{
		final int iCell = gS.getCellIndex(xPos, yPos);
		final CoverSpecies curCover = gS.getCoverAt(iCell);
		
		// Each N pool is read at column 0 and converted with the C:N of the cell's current cover.
		// For example, 2 gN/m^2 with a C:N of 50 gives 100 gC/m^2.
		final float biomassLeafC = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueFlt(iCell, 0) * curCover.biomassLeafCtoN;
		final float biomassAgStemC = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).getValueFlt(iCell, 0) * curCover.biomassAgStemCtoN;
		final float detritusLeafC= gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0) * curCover.detritusLeafCtoN;
		final float detritusAgStemC = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0) * curCover.detritusAgStemCtoN;
		
		// The sum covers leaf and ag stem pools only, for both biomass and detritus.
		return biomassLeafC + biomassAgStemC + detritusLeafC + detritusAgStemC;
	}	
}
