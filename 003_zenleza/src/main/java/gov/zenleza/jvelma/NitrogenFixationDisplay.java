/*
 * Plots daily nitrogen fluxes as four line charts stacked below the header: symbiotic fixation;
 * asymbiotic fixation with deposition; plant uptake with nitrification and denitrification; and
 * DON, NH4 and NO3 losses with their sum. The constructor fetches each daily series from the
 * global state once and builds one LinearChartConfiguration per panel. drawGraphs then renders
 * each configuration with DailyPlotter for the current clock and copies it to the panel's origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ILinearDataSource;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class NitrogenFixationDisplay extends DisplayBase {

    /**
     * Panel configurations in top-to-bottom order, filled once by the constructor.
     */
    private List<LinearChartConfiguration> configs;

    public NitrogenFixationDisplay(int widthMain, int heightMain, GlobalState gS) {
        super(widthMain, heightMain, gS);

        // Each series is looked up once by its key text and handed to the chart data objects
        // below.
        final TemporalData symbioticNitrogenFixedPlant = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_PLANT.getKeyText());
        final TemporalData symbioticNitrogenFixedHumus = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getKeyText());
        final TemporalData asymbioticNitrogenFixed = gS.getDailyData(GlobalState.Daily.ASYMBIOTIC_NITROGEN_FIXED.getKeyText());
        final TemporalData uptakeN = gS.getDailyData(GlobalState.Daily.UPTAKE_N.getKeyText());
        final TemporalData nitrification = gS.getDailyData(GlobalState.Daily.NITRIFICATION_ALL.getKeyText());
        final TemporalData denitrification = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_ALL.getKeyText());
        final TemporalData nin = gS.getDailyData(GlobalState.Daily.N_IN.getKeyText());
        final TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
        final TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
        final TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());

        // Derived series for the total-loss line, where each index sums the layered values of DON,
        // NH4 and NO3; for example, 0.002 + 0.001 + 0.004 gives 0.007.
        final ILinearDataSource<Float> dailyTotalNitrogenLoss = new ILinearDataSource<Float>() {
            @Override
            public Float get(int index) {
                final float donLoss = qtDon.getLayeredSumFlt(index);
                final float nh4Loss = qtNh4.getLayeredSumFlt(index);
                final float no3Loss = qtNo3.getLayeredSumFlt(index);
                return donLoss + nh4Loss + no3Loss;
            }

            @Override
            public int size() {
                // The length comes from the NO3 series alone, so the total line assumes the DON
                // and NH4 series are at least as long.
                return qtNo3.getElementCount();
            }
        };

        // Each panel spans four quarter widths and one quarter height, so the four panels stack
        // vertically.
        final int w = 4 * getQuarterWidth();
        final int h = getQuarterHeight();

        configs = new ArrayList<>();

        // Panels stack downward from the header, and panel n starts at headerHeight + (n-1) * h;
        // with headerHeight 30 and h 150, the fourth panel starts at y 480.
        int y = headerHeight;
        LinearChartConfiguration aConfig;
        ILinearChartData linData;

        //panel 1 symbiotic nitrogen fixed
        aConfig = new LinearChartConfiguration.Builder(w, h)
                .yOrigin(y)
                .build();
        aConfig.setLeftHeader("(g N/day/m2)");
        aConfig.setCenterHeader("Symbiotic Plant and Humus Nitrogen Fixation");

        // Humus and plant share the left axis and one maximum, so their lines are directly
        // comparable.
        linData = new DailyLinearChartData("Symbiotic N Fixed Humus", Color.yellow, symbioticNitrogenFixedHumus, 0f, gS.maxSymbioticNfixedDayDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        linData = new DailyLinearChartData("Symbiotic N Fixed Plant", Color.green, symbioticNitrogenFixedPlant, 0f, gS.maxSymbioticNfixedDayDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        // This panel passes scale 1 to setChartScale, while every other panel passes 0.
        aConfig.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);

        configs.add(aConfig);

        //panel 2 asymbiotic nitrogen fixation and nitrogen deposition
        y = headerHeight + h;
        aConfig = new LinearChartConfiguration.Builder(w, h)
                .yOrigin(y)
                .build();
        aConfig.setLeftHeader("(g N/day/m2)");
        aConfig.setCenterHeader("Asymbiotic Nitrogen Fixation and Nitrogen Deposition");
        aConfig.setRightHeader("(g N/day/m2)");

        // Fixation uses the left axis and deposition the right, each with its own maximum, so the
        // two can differ in magnitude without sharing one bound.
        linData = new DailyLinearChartData("Asymbiotic N Fixed", Color.green, asymbioticNitrogenFixed, 0f, gS.maxAsymbioticNfixedDayDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);

        linData = new DailyLinearChartData("N Deposition", Color.cyan, nin, 0f, gS.maxNinDayDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
        aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);

        configs.add(aConfig);

        //panel 3 plant uptake and nitrification, denitrification
        y = headerHeight + 2 * h;
        aConfig = new LinearChartConfiguration.Builder(w, h)
                .yOrigin(y)
                .build();
        aConfig.setLeftHeader("(g N/day/m2)");
        aConfig.setCenterHeader("Plant Uptake and Nitrification, Denitrification");
        aConfig.setRightHeader("(g N/day/m2)");

        // Uptake's upper bound comes from a spatial-display maximum, as do the bounds for
        // nitrification and denitrification, which share the right axis.
        linData = new DailyLinearChartData("Plant Uptake", Color.green, uptakeN, 0f, gS.maxPlantUptakeSpatialDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);

        linData = new DailyLinearChartData("Nitrification", Color.red, nitrification, 0f, gS.maxNitrificationDaySpatialDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);

        linData = new DailyLinearChartData("Denitrification", Color.yellow, denitrification, 0f, gS.maxDenitrificationDaySpatialDisplay);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
        aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);

        configs.add(aConfig);

        //panel 4 dissolved organic and inorganic N losses and total N loss
        y = headerHeight + 3 * h;
        aConfig = new LinearChartConfiguration.Builder(w, h)
                .yOrigin(y)
                .build();
        // Headers here read mg while the other panels read g, and each series in this panel is
        // given scale factor 1000.
        aConfig.setLeftHeader("(mg N/day/m2)");
        aConfig.setCenterHeader("DON, NH4, NO3 and Total Nitrogen Loss");
        aConfig.setRightHeader("(mg N/day/m2)");

        // All three component lines take maxDonLossDayDisplay as their maximum, NO3 and NH4
        // included.
        linData = new DailyLinearChartData("NO3", Color.blue, qtNo3, 0f, gS.maxDonLossDayDisplay);
        linData.setScaleFactor(1000);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);

        linData = new DailyLinearChartData("NH4", Color.green, qtNh4, 0f, gS.maxDonLossDayDisplay);
        linData.setScaleFactor(1000);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);

        linData = new DailyLinearChartData("DON", Color.red, qtDon, 0f, gS.maxDonLossDayDisplay);
        linData.setScaleFactor(1000);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);

        // The summed total goes on the right axis with maxTotalNLossDayDisplay as its bound, apart
        // from the components.
        linData = new DailyLinearChartData("Total (DON + NH4 + NO3)", Color.pink, dailyTotalNitrogenLoss, 0f, gS.maxTotalNLossDayDisplay);
        linData.setScaleFactor(1000);
        aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
        aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);

        configs.add(aConfig);

    }

    @Override
    protected void drawGraphs(ISimulatorClock clock) {
        // Draws panels in list order, copying each image to the origin its configuration holds.
        for (LinearChartConfiguration aConfig : configs) {
            blitThis(DailyPlotter.draw(gS, clock, aConfig), aConfig.getOriginX(), aConfig.getOriginY());
        }
    }

}
