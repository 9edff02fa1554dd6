package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

/**
 * Maps the grid cells, and the values of the color bar, to packed RGB colors.
 */
interface ISpatialColorProvider {

	/**
	 * @return the color of the grid cell at (xPos, yPos)
	 */
	int getColor(int xPos, int yPos, int iSize, GlobalState gS);

	/**
	 * @return the color of a value between getMinValue and getMaxValue
	 */
	int getColor(float value, GlobalState gS);

	float getMinValue(GlobalState gS);

	float getMaxValue(GlobalState gS);
}
