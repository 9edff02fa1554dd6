/*
 * Supplies the per-cell value of one fixed layer of a SpatialData set to the HSB colour base
 * class, optionally on a log10 scale.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.SpatialData;

class LayeredSpatialPoolColorProvider extends HsbSpatialColorProvider {

    private SpatialData poolData;
    private int iLayer;
    private boolean useLogValue = false;

    public LayeredSpatialPoolColorProvider(int iLayer, SpatialData spatialData,
            float minValue, float maxValue) {
        super(minValue, maxValue);
        this.poolData = spatialData;
        this.iLayer = iLayer;
    }

    public LayeredSpatialPoolColorProvider(int iLayer, SpatialData spatialData,
            boolean useLogValue, float minValue, float maxValue) {
        this(iLayer, spatialData, minValue, maxValue);
        this.useLogValue = useLogValue;
    }

    @Override
    protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
        int iCell = gS.getCellIndex(xPos, yPos);
        // With no data, every cell reads 0.
        float dataValue = (poolData == null ? 0f : poolData.getValueFlt(iCell, iLayer));
        if (useLogValue) {
            // Zero or negative values cannot take a logarithm, so they map to minValue. For
            // example, 100 becomes 2.0 and 0 becomes minValue.
            dataValue = dataValue <= 0f ? minValue : (float) Math.log10(dataValue);
        }
        return dataValue;
    }
}
