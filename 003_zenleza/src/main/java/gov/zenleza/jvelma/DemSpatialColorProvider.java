package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

///<summary>ISpatialColorProvider implementation for drawing GlobalState DEM data</summary>
class DemSpatialColorProvider implements ISpatialColorProvider {
    
    /**
     * ALL draws every cell in the grid. DELINEATED draws only cells whose fid is exactly 1.
     */
    public enum DisplayCells {
        ALL,
        DELINEATED
    }
    ///<summary>Color unit value to render when no DEM data is available</summary>
    private static final int NO_DATA_COLOR_VALUE = Color.black.getRGB();
    private static final float DEM_GREEN = 0;
    private static final float DEM_BLUE = 0;
    private final DisplayCells showCells;
    
    public DemSpatialColorProvider(DisplayCells showCells) {
        this.showCells = showCells;
    }

    ///<inheritdoc/>
    public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {

        // Initialize iColor to NO_DATA_COLOR_VALUE for pixels outside of DEM data
        int iColor = NO_DATA_COLOR_VALUE;
        
        // Determine this DispCELL's index in arrays accessed via (i,j) that
        // start at 1 (not 0), and are different than DispCELL w/ 0-based (x,y)
        int iCell = gS.getCellIndex(xPos, yPos);
        
        // Do NOT attempt to get data for DispCELL's not within the DEM data
        if (iCell >= 0) {
            // Do NOT attempt to render if not currently delineated and showCells == DisplayCells.DELINEATED
            if((showCells == DisplayCells.DELINEATED) &&
                    (gS.fid[iCell] != 1)) {
                // DELINEATED requires fid == 1 exactly, whereas the HSB providers accept any fid
                // >= 1.
                iColor = NO_DATA_COLOR_VALUE;
            } else {
                iColor = getColor(gS.getDemAsFloatAt(iCell), gS);
            }
        }
        
        return iColor;
    }//end method
    
    /**
     * Red rises linearly from 0 at mindem to 255 at maxdem. For example, mindem 100, maxdem 300
     * and value 200 give red 127. The value must lie within [mindem, maxdem]; otherwise red leaves
     * 0–255 and the Color constructor throws.
     */
    public int getColor(float value, GlobalState gS) {
        // Calculate the RGB pixel RED value: 
        //   Use (h - mindem) / (maxdem - mindem) to find relative value 
        //   within DEM range then scale to range [0,255]
        int red = (int) (255.0 * (value - gS.mindem) / (gS.maxdem - gS.mindem));
        // The GRN and BLU values are constant
        int grn = (int) DEM_GREEN;
        int blu = (int) DEM_BLUE;

        // Create Color & return color.getRGB() pixel value (type int)
        Color c = new Color(red, grn, blu, 255);
        return c.getRGB();
    }
    
    public float getMinValue(GlobalState gS) {
        return (float)gS.mindem;
    }
    
    public float getMaxValue(GlobalState gS) {
        return (float)gS.maxdem;
    }
    
}//end class declaration
