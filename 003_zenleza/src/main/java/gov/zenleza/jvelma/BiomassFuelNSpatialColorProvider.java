package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;

/**
 * Spatial color provider for the leaf and ag stem biomass carbon available as fuel.
 */
class BiomassFuelNSpatialColorProvider extends HsbSpatialColorProvider
{
	/**
	 * The color range is the sum of the leaf and ag stem display bounds, to match the sum returned
	 * by getValue.
	 */
	public BiomassFuelNSpatialColorProvider(final GlobalState gS)
	{		
		// Biomass C = N x C:N
		super (gS.minBiomassLeafDayDisplay + gS.minBiomassAgStemDayDisplay, gS.maxBiomassLeafDayDisplay + gS.maxBiomassAgStemDayDisplay);
	}

	/**
	 * Gets the current gC/m^2 available for use in fuels mixture.
	 * In this method, we multiply two nitrogen pools by their C:N ratios and add their values.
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
		
		// Despite the N names, these hold carbon: the N pool times the cover's C:N. For example, 3
		// gN/m^2 times 40 gives 120 gC/m^2.
		final float biomassLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueFlt(iCell, 0) * curCover.biomassLeafCtoN;
		final float biomassAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).getValueFlt(iCell, 0) * curCover.biomassAgStemCtoN;
		return biomassLeafN + biomassAgStemN;
	}	
}
