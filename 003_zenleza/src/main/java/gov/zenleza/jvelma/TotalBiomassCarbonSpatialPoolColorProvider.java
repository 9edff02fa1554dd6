package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its total biomass carbon (gC/m^2): leaf, above- and below-ground stem, and
 * roots of all layers.
 */
class TotalBiomassCarbonSpatialPoolColorProvider extends HsbSpatialColorProvider {

	private static final GlobalState.SpatialPool[] NITROGEN_POOLS = {
		GlobalState.SpatialPool.BIOMASS_LEAF_N,
		GlobalState.SpatialPool.BIOMASS_AG_STEM_N,
		GlobalState.SpatialPool.BIOMASS_BG_STEM_N,
		GlobalState.SpatialPool.BIOMASS_ROOT_N
	};

	public TotalBiomassCarbonSpatialPoolColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue);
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
		for (GlobalState.SpatialPool pool : NITROGEN_POOLS) {
			carbon += gS.getSpatialDataPool(pool).getLayeredSumFlt(iCell) * (float) curCover.getCtoN(pool);
		}
		return carbon;
	}
}
