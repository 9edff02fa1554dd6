package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * @summary Returns the appropriate hue based on a sample taken from a given spatial location.
 */
class NinfiltrationSpatialColorProvider extends HsbSpatialColorProvider {
	public NinfiltrationSpatialColorProvider(float minValue,
			float maxValue) {
		super(minValue, maxValue);
	}
	
	/**
	 * Samples the total tidal N infiltration for the cell at xPos, yPos; with no GlobalState, 0 is
	 * returned.
	 */
	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS)
	{
		//retrieve the Ninfiltration from the current position and size from the model
		float dataValue = 0.0f;
		if (gS != null)
		{
			int iCell = gS.getCellIndex(xPos, yPos);
			dataValue = (float)gS.getTotalTidalNinfiltrationAt(iCell);
		}
		//return the sampled value
		return dataValue;
	}
}
