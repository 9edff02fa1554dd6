/*
 * Chart series that plots a float value per index, read from an ILinearDataSource that is either
 * passed in or built over TemporalData. TemporalData is adapted either by summing its layers or by
 * reading a single fixed layer, and each value is scaled and mapped into the chart height.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ILinearDataSource;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

class DailyLinearChartData extends LinearChartData {

    /**
     * May be null, in which case the series plots 0 and reports zero elements.
     */
    protected ILinearDataSource<Float> data;

    public DailyLinearChartData(
            String name,
            Color color,
            ILinearDataSource<Float> data,
            float dataMin,
            float dataMax) {

        super(name, color, dataMin, dataMax);
        this.data = data;
    }

    public DailyLinearChartData(
            String name,
            Color color,
            final TemporalData dailyData,
            float dataMin,
            float dataMax) {

        super(name, color, dataMin, dataMax);
        // Adapter reads the layered sum on every get, so the chart sees the current contents of
        // dailyData.
        ILinearDataSource<Float> bridgeData = 
                new ILinearDataSource<Float>() {

                    public Float get(int index) {
                        return dailyData.getLayeredSumFlt(index);
                    }

                    public int size() {
                        return dailyData.getElementCount();
                    }
                };
        this.data = bridgeData;
    }

    public DailyLinearChartData(
            String name,
            Color color,
            final TemporalData dailyData,
            final int atLayer,
            float dataMin,
            float dataMax) {
        super(name, color, dataMin, dataMax);
        
        ILinearDataSource<Float> bridgeData = new ILinearDataSource<Float>() {
            final int iLayer = atLayer;
            public Float get(int index) {
                return dailyData.getValueFlt(index, iLayer);
            }

            public int size() {
                return dailyData.getElementCount();
            }
        };
        this.data = bridgeData;
    }

    @Override
    public float getPlotValue(int iNow, float chartHeight) {
        // Example with scale factor 1, dataMin 0, dataRange 10, chartHeight 200 and a value of 5:
        // (5 − 0) × 200 / 10 = 100.
        float dataVal = (data == null) ? 0 : (data.get(iNow) * dataScaleFactor);
        return (dataVal - dataMin) * chartHeight / dataRange;
    }

    @Override
    public int getDataElementsCount() {
        return (data == null ? 0 : data.size());
    }

}
