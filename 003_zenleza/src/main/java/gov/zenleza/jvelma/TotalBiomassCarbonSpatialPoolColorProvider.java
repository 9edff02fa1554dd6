package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its total biomass carbon (gC/m^2): leaf, above- and below-ground stem, and
 * roots of all layers.
 */
class TotalBiomassCarbonSpatialPoolColorProvider extends HsbSpatialColorProvider {

	private final GlobalState.SpatialPool[] nitrogenPools;

	public TotalBiomassCarbonSpatialPoolColorProvider(float minValue, float maxValue) {
		this(minValue, maxValue, GlobalState.SpatialPool.BIOMASS_LEAF_N, GlobalState.SpatialPool.BIOMASS_AG_STEM_N,
			GlobalState.SpatialPool.BIOMASS_BG_STEM_N, GlobalState.SpatialPool.BIOMASS_ROOT_N);
	}

	/** Colors each cell by the carbon of the given nitrogen pools. */
	protected TotalBiomassCarbonSpatialPoolColorProvider(float minValue, float maxValue, GlobalState.SpatialPool... nitrogenPools) {
		super(minValue, maxValue);
		this.nitrogenPools = nitrogenPools;
	}

	/**
	 * Each nitrogen pool, summed over its layers, is converted with the C:N ratio of the cell's
	 * cover. For example, 2 gN/m^2 at a C:N of 50 gives 100 gC/m^2.
	 */
	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		final int iCell = gS.getCellIndex(xPos, yPos);
		final CoverSpecies curCover = gS.getCoverAt(iCell);
		float carbon = 0f;
		for (GlobalState.SpatialPool pool : nitrogenPools) {
			carbon += gS.getSpatialDataPool(pool).getLayeredSumFlt(iCell) * (float) curCover.getCtoN(pool);
		}
		return carbon;
	}
}
