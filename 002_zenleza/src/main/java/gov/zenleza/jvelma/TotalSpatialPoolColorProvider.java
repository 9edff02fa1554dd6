package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.SpatialData;

/**
 * Provides HSB color set based on layered variable data.
 */
class TotalSpatialPoolColorProvider extends HsbSpatialColorProvider {

    private SpatialData poolData;
    private boolean useLogValue = false;

    /**
     * Create a color provider based on data value range, but use the default
     * hue range for display color.
     *
     * @param dataPool Spatial data set to be displayed
     * @param minValue Minimum data value to be displayed
     * @param maxValue Maximum data value to be displayed
     */
    public TotalSpatialPoolColorProvider(SpatialData dataPool, float minValue, float maxValue) {
        super(minValue, maxValue);

        this.poolData = dataPool;
    }

    /**
     * Same as the three-argument constructor, with an option to display log10 of the summed value.
     */
    public TotalSpatialPoolColorProvider(SpatialData spatialData, float minValue, float maxValue, boolean useLogValue) {
        this(spatialData, minValue, maxValue);
        this.useLogValue = useLogValue;
    }

    @Override
    protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {

        final int iCell = gS.getCellIndex(xPos, yPos);

        // The value is the cell's sum over all layers. With no pool, every cell reads 0.
        float dataValue = (poolData == null ? 0 : poolData.getLayeredSumFlt(iCell));


        // With log scaling, a sum of 1000 displays as 3.0 and a sum of 0.5 as about -0.30.
        if (useLogValue) {
            // Log of zero or a negative value is undefined; show the minimum value instead
            dataValue = (dataValue <= 0 ? minValue : (float) Math.log10(dataValue));
        }

        return dataValue;
    }
}
