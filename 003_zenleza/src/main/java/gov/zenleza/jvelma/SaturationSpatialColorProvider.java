package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.SoilParameters;

/**
 * Colors each cell by the volumetric moisture of one soil layer (%V/V). The scale runs from 0 to
 * the largest porosity of the run's soils, where that soil's layer is saturated.
 */
class SaturationSpatialColorProvider extends HsbSpatialColorProvider {

	private final int iLayer;

	/**
	 * @param iLayer zero-based soil layer
	 */
	public SaturationSpatialColorProvider(GlobalState gS, int iLayer) {
		super(0f, 100f);
		this.iLayer = iLayer;

		// For example, soils of porosity 0.4 and 0.55 give the range 0 to 55. With no soils the
		// range stays 0 to 100.
		float maxPorosityPercent = 0f;
		for (SoilParameters soil : gS.availableSoils.values()) {
			maxPorosityPercent = Math.max(maxPorosityPercent, soil.getPorosityFraction(iLayer) * 100f);
		}
		if (maxPorosityPercent > 0f) {
			maxValue = maxPorosityPercent;
			dataRange = maxValue - minValue;
		}
	}

	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		return gS.getSoilMoistureAt(gS.getCellIndex(xPos, yPos), iLayer) * 100f;
	}
}
