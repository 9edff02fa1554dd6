package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;

import java.util.Arrays;
import java.util.Set;

///<summary>HsbSpatialColorProvider implementation for drawing cover species by uniqueId</summary>
class CoverSpatialColorProvider extends HsbSpatialColorProvider {

    /**
     * The hue range runs from one below the smallest cover id, floored at 0, to one above the
     * largest. For example, ids {3,5,9} give min 2, max 10 and range 8. With no species the result
     * is min 0, max -1.
     */
    public CoverSpatialColorProvider(GlobalState gS) {
        // Initialize base class with known MinValue/MaxValue
        super(0, 2);

        // Use Sorted id values to determine min/max range used for rendering
        Set<Integer> keys = gS.availableCoverSpecies.keySet();
        Integer[] ikeys = keys.toArray(new Integer[keys.size()]);
        Arrays.sort(ikeys);

        int iMin = (ikeys.length > 0 ? ikeys[0] : -1) - 1;
        iMin = Math.max(iMin, 0);

        int iMax = (ikeys.length > 0 ? ikeys[ikeys.length - 1] : -1);
        if (iMax > -1) iMax++;

        // Set Hue Minimum Value and Hue Maximum Value
        this.minValue = iMin;
        this.maxValue = iMax;
        this.dataRange = this.maxValue - this.minValue;
    }

    @Override
    protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {

        int iCell = gS.getCellIndex(xPos, yPos);
        CoverSpecies curCover = gS.getCoverAt(iCell);
        // Cells off the grid, without a cover, or with fid below 1 yield -1, which the base class
        // clamps to minValue.
        boolean isValid = (curCover != null) && (iCell >= 0) && (gS.fid[iCell] >= 1);
        // Return uniqueId if data at xPos/yPos is valid, otherwise init with default value of -1
        float value = isValid ? curCover.getUniqueId() : -1;

        return value;
    }
}
