/*
 * Colors grid cells for a flow-accumulation map. Cells with a negative index stay black, and cells
 * with a flow id below 1 get red by elevation. The rest take the log of 30 times their
 * accumulation, which the float overload maps onto a red ramp over full blue.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

class LogFaccColorProvider implements ISpatialColorProvider{

    private static final int NO_DATA_COLOR_VALUE = Color.BLACK.getRGB();
    private static final float LOG_FACC_GREEN = 0.0f;
    private static final float LOG_FACC_BLUE = 255.0f;

    private static final float DEM_GREEN = 0.0f;
    private static final float DEM_BLUE = 0.0f;

    @Override
    public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
        int iColor = NO_DATA_COLOR_VALUE;

        int iCell = gS.getCellIndex(xPos, yPos);
        if (iCell >= 0){
            // Cells without a flow id are shaded by elevation
            if (gS.getFidAt(iCell) < 1){
            	// Elevation is scaled linearly between mindem and maxdem, so the lowest cell gets
            	// red 0 and the highest gets 255.
            	int red = (int) (255.0 * (gS.getDemAt(iCell) - gS.mindem) / (gS.maxdem - gS.mindem));
                int grn = 0;
                int blu = 0;
                Color c = new Color(red, grn, blu, 255);
                return (c.getRGB());
            }
            float logVal = (float) Math.log(30.0f * (float) gS.getFaccAt(iCell));
            iColor = getColor(logVal, gS);
        }

        return iColor;
    }

    @Override
    public int getColor(float value, GlobalState gS){
        float min = (float) gS.getMinLogFacc();
        float max = (float) gS.getMaxLogFacc();

        // Color accepts only 0 to 255 per channel, so value must lie between min and max. For
        // example, min 0, max 10 and value 5 give red 127.
        int red = (int) (255.0f * (value - min) / (max - min));
        int grn = 0;
        int blu = 255;

        Color c = new Color(red, grn, blu, 255);

        return c.getRGB();
    }

    @Override
    public float getMinValue(GlobalState gS) {
        float min = (float) gS.getMinLogFacc();
            return min;
    }

    @Override
    public float getMaxValue(GlobalState gS) {
        float max = (float) gS.getMaxLogFacc();

        return max;
    }

}
