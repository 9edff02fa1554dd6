package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

///<summary>ISpatialColorProvider base class initialized with min & max values</summary>
abstract class HsbSpatialColorProvider implements ISpatialColorProvider {
	
	///<summary>Color unit value to render when no DEM data is available</summary>
    private static final int NO_DATA_COLOR_VALUE = Color.BLACK.getRGB();
    /**
     * Hue stops at 0.75, short of 1.0, so the two ends of the data range do not both come out red.
     */
    private static final float MIN_HUE = 0.0f;
	private static final float MAX_HUE = 0.75f;
    private static final float SATURATION = 0.8f;
    private static final float BRIGHTNESS = 0.8f;
    private static final float HUE_RANGE = 0.75f;

	/**
	 * Subclasses may replace these after super(). dataRange must then be recomputed to match, as
	 * CoverSpatialColorProvider does.
	 */
	protected float minValue;
	protected float maxValue;
	protected float dataRange;

	public HsbSpatialColorProvider(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.dataRange = this.maxValue - this.minValue;
	}
    
	///<inheritdoc/>
	public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
		// Initialize iColor to NO_DATA_COLOR_VALUE for pixels outside of DEM data
		int iColor = NO_DATA_COLOR_VALUE;
		
		// Determine this DispCELL's index in arrays accessed via (i,j) that start at 1 (not 0), and
		// are different than DispCELL starting at 0, so access via (x,y) directly could be wrong
		int iCell = gS.getCellIndex(xPos, yPos);
		
		// Do NOT attempt to get data for DispCELL's not within the DEM data
		if ((iCell >= 0) && (gS.fid[iCell] >= 1)) {
			
			float value = getValue(xPos, yPos, iSize, gS);
			
			iColor = getColor(value, gS);
		}
        return iColor;
    }//end method
	
	/**
	 * The value is clamped to [minValue, maxValue] and mapped linearly onto hue. For example, min
	 * 0, max 10 and value 5 give hue 0.375.
	 */
	public int getColor(float value, GlobalState gS) {
		float dataValue = value;
		if (dataValue < minValue) dataValue = minValue;
		if (dataValue > maxValue) dataValue = maxValue;
		
		// h = (f(x,y) - min) * hueRange/dataRange + minHue
		// saturation and brightness are constants
		float hue = (dataValue - minValue) * HUE_RANGE / dataRange + MIN_HUE;
		
		int iColor = Color.HSBtoRGB(hue, SATURATION, BRIGHTNESS);
		
		return iColor;	//Hsv to Color, get RGB pixel value (type int)
	}
    
    public float getMinValue(GlobalState gS) {
        return minValue;
    }
    
    public float getMaxValue(GlobalState gS) {
    	return maxValue;
    }
	
	/**
	 * Called only for cells inside the grid with fid >= 1.
	 */
	protected abstract float getValue(int xPos, int yPos, int iSize, GlobalState gS);
}
