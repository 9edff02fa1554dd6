/*
 * Colors land cells by three states: cyan when the cell has VSA data, light gray when it lacks VSA
 * data but its fid value is 1, and black otherwise. The position-based getColor classifies a cell
 * into a float indicator (2, 1 or 0) and passes it to the value-based getColor, which maps it back
 * to a color by thresholds.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

/**
 * A spatial color provider that returns colors based on three lands cells conditions: cell has/has not VSA data, and
 * cell is within/outside watershed/flow accumulation (improvised) basin
 */
class VsaPositionSpatialColorProvider implements ISpatialColorProvider {

    private static final int NO_DATA_COLOR_VALUE = Color.black.getRGB();

    private static final int VSA_CELL_COLOR_VALUE = Color.cyan.getRGB();

    private static final int WATERSHED_CELL_COLOR_VALUE = Color.lightGray.getRGB();

    private static final float VSA_CELL_INDICATOR = 2.0f;

    private static final float WATERSHED_CELL_INDICATOR = 1.0f;

    private static final float NO_DATA_CELL_INDICATOR = 0.0f;

    @Override
    public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
        // Positions whose cell index is negative keep 0 and so render black.
        float colorIndicator = 0.0f;
        int iCell = gS.getCellIndex(xPos,yPos);
        if (iCell >= 0) {
            if (gS.hasVsaValue(iCell) ) {
                colorIndicator = VSA_CELL_INDICATOR;
            } else if (gS.fid[iCell] == 1) {
                colorIndicator = WATERSHED_CELL_INDICATOR;
            } else {
                colorIndicator = NO_DATA_CELL_INDICATOR;
            }
        }
        return getColor(colorIndicator, gS);
    }

    @Override
    public int getColor(float value, GlobalState gS) {
        // Thresholds rather than exact matches, so any value above 1 is cyan and, for example, 0.5
        // is light gray.
        if (value > WATERSHED_CELL_INDICATOR) {
            return VSA_CELL_COLOR_VALUE;
        } else if (value > NO_DATA_CELL_INDICATOR) {
            return WATERSHED_CELL_COLOR_VALUE;
        }
        return NO_DATA_COLOR_VALUE;
    }

    @Override
    public float getMinValue(GlobalState gS) {
        return WATERSHED_CELL_INDICATOR;
    }

    @Override
    public float getMaxValue(GlobalState gS) {
        return VSA_CELL_INDICATOR;
    }
}
