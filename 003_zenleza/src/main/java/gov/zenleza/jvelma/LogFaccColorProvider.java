/*
 * Colors one grid position as packed ARGB: black when the cell index is negative, a red elevation
 * ramp between mindem and maxdem when fid is below 1, and otherwise log(30 * facc) passed to the
 * float overload, which ramps red over full blue.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

class LogFaccColorProvider implements ISpatialColorProvider {

    private static final int NO_DATA_COLOR_VALUE = Color.black.getRGB();

    private static final float LOG_FACC_GREEN = 0f;
    private static final float LOG_FACC_BLUE = 255;
    private static final float DEM_GREEN = 0f;
    private static final float DEM_BLUE = 0f;

    @Override
    public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
        int iColor = NO_DATA_COLOR_VALUE;
        int iCell = gS.getCellIndex(xPos, yPos);
        if (iCell >= 0) {
            if (gS.fid[iCell] < 1) {
                // Red scales linearly, so elevation at mindem gives 0 and at maxdem gives 255;
                // green and blue stay 0.
                int red = (int) (255.0 * (gS.dem[iCell] - gS.mindem) / (gS.maxdem - gS.mindem));
                int grn = (int) DEM_GREEN;
                int blu = (int) DEM_BLUE;
                Color c = new Color(red, grn, blu, 255);
                return c.getRGB();
            }
            float logVal = (float) Math.log(30.0f * gS.facc[iCell]);
            iColor = getColor(logVal, gS);
        }
        return iColor;
    }

    @Override
    public int getColor(float value, GlobalState gS) {
        // The value must lie in minLogFacc..maxLogFacc, or red leaves 0..255 and Color throws; a
        // value halfway between gives 127.5, truncated to 127.
        int red = (int) (255 * (value - gS.minLogFacc) / (gS.maxLogFacc - gS.minLogFacc));
        int grn = (int) LOG_FACC_GREEN;
        int blu = (int) LOG_FACC_BLUE;
        Color c = new Color(red, grn, blu, 255);
        return c.getRGB();
    }

    @Override
    public float getMinValue(GlobalState gS) {
        return gS.minLogFacc;
    }

    @Override
    public float getMaxValue(GlobalState gS) {
        return gS.maxLogFacc;
    }

}
