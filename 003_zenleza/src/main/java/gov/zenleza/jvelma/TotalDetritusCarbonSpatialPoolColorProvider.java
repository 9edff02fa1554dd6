package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Colors each cell by its total detritus carbon (gC/m^2): leaf, above- and below-ground stem, and
 * roots of all layers, each converted with the C:N ratio of the cell's cover.
 */
class TotalDetritusCarbonSpatialPoolColorProvider extends TotalBiomassCarbonSpatialPoolColorProvider {

	public TotalDetritusCarbonSpatialPoolColorProvider(float minValue, float maxValue) {
		super(minValue, maxValue, GlobalState.SpatialPool.DETRITUS_LEAF_N, GlobalState.SpatialPool.DETRITUS_AG_STEM_N,
			GlobalState.SpatialPool.DETRITUS_BG_STEM_N, GlobalState.SpatialPool.DETRITUS_ROOT_N);
	}
}
