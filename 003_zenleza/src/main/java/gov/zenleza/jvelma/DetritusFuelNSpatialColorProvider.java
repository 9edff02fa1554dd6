/*
 * Colors each cell by detritus nitrogen, summing the leaf and above-ground stem pool values, each
 * multiplied by that cell's cover ratio. The hue range comes from the summed leaf and stem display
 * minimums and maximums in GlobalState.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;

class DetritusFuelNSpatialColorProvider extends HsbSpatialColorProvider {

	public DetritusFuelNSpatialColorProvider(GlobalState gS) {
		// Initialize base class with known MinValue/MaxValue
		super(
				gS.minDetritusLeafDayDisplay + gS.minDetritusAgStemDayDisplay, 
				gS.maxDetritusLeafDayDisplay + gS.maxDetritusAgStemDayDisplay);
	}

	/**
	 * The base class calls this only for cells with a non-negative index and fid of at least 1.
	 */
	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		int iCell = gS.getCellIndex(xPos, yPos);
		CoverSpecies curCover = gS.getCoverAt(iCell);
		
		float detritusLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0)
							* curCover.detritusLeafCtoN;
		float detritusAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0)
							* curCover.detritusAgStemCtoN;
		
		return (detritusLeafN + detritusAgStemN);
	}

}
