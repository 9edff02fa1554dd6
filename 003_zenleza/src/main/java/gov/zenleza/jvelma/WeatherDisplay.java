/*
 * Builds a weather panel with four spatial maps in a two-by-two grid, for air temperature, rain,
 * snow and snow melt, above a daily line chart that spans the full width. The constructor fixes
 * each plot's size, origin, title and color provider, taking color ranges from the display limits
 * held in GlobalState. It also wires the four daily series into the chart. Before each draw the
 * top-right map's right header is set to the clock-based header text. drawGraphs then renders each
 * configuration from current state and blits it at its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Implements display device for air temperature, rain, snow and snow melt
 */
public class WeatherDisplay extends DisplayBase {

    /**
     * Plot configurations are built once in the constructor and reused on every draw.
     */
    private SpatialPlotConfiguration spcTopLeft;
    private SpatialPlotConfiguration spcTopRight;
    private SpatialPlotConfiguration spcMidLeft;
    private SpatialPlotConfiguration spcMidRight;
    private LinearChartConfiguration linConfig;

    public WeatherDisplay(int g2Width, int g2Height, GlobalState gS) {
        super(g2Width, g2Height, gS);

        String titleFmt = "%1$s (%2$s)";
        // Each map is half the width less one pixel, and the right column starts at spcW, so the
        // two maps meet without overlapping.
        int spcW = (2 * getQuarterWidth()) - 1;
        // The two map rows share the top three quarters of the main height; for example,
        // heightMain 400 gives 3 * 100 / 2 = 150 pixels per row.
        int h = (int) (3f * (heightMain / 4f) / 2f);
        int x = 0;
        int y = 0;
        String chartTitle;
        ISpatialColorProvider colorist;

        chartTitle = String.format(titleFmt, GlobalState.Daily.AIR_TEMPERATURE.getColumnText().replaceAll("_"," "),
                GlobalState.Daily.AIR_TEMPERATURE.getUnitsText());
        // Air temperature colors span the configured spatial minimum to maximum, while the rain,
        // snow and snow melt maps below all start at 0.
        colorist = new AirTemperatureColorProvider(gS.minAirTSpatialDisplay,gS.maxAirTSpatialDisplay);
        spcTopLeft = new SpatialPlotConfiguration.Builder(spcW,h)
                .xOrigin(x)
                .yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                .colorProvider(colorist)
                .build();
        spcTopLeft.setLeftHeader(chartTitle);


        x = spcW;
        y = 0;
        chartTitle = String.format(titleFmt, GlobalState.Daily.RAIN.getColumnText().replaceAll("_"," "),
                GlobalState.Daily.RAIN.getUnitsText());
        colorist = new RainColorProvider(0f,gS.maxRainSpatialDisplay);
        spcTopRight = new SpatialPlotConfiguration.Builder(spcW,h)
                .xOrigin(x)
                .yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                .colorProvider(colorist)
                .build();
        spcTopRight.setLeftHeader(chartTitle);


        x = 0;
        y = h;
        chartTitle = String.format(titleFmt, GlobalState.Daily.SNOW.getColumnText().replaceAll("_"," "),
                GlobalState.Daily.SNOW.getUnitsText());
        colorist = new SnowColorProvider(0f,gS.maxSnowSpatialDisplay);
        spcMidLeft = new SpatialPlotConfiguration.Builder(spcW,h)
                .xOrigin(x)
                .yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                .colorProvider(colorist)
                .build();
        spcMidLeft.setLeftHeader(chartTitle);


        x = spcW;
        y = h;
        chartTitle = String.format(titleFmt, GlobalState.Daily.SNOW_MELT.getColumnText().replaceAll("_"," "),
                GlobalState.Daily.SNOW_MELT.getUnitsText());
        colorist = new SnowMeltColorProvider(0f,gS.maxSnowMeltSpatialDisplay);
        spcMidRight = new SpatialPlotConfiguration.Builder(spcW,h)
                .xOrigin(x)
                .yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                .colorProvider(colorist)
                .build();
        spcMidRight.setLeftHeader(chartTitle);
        
        
        // Daily series are looked up by each column's key text and feed the line chart.
        TemporalData dailyAirT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText());
        TemporalData dailyRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
        TemporalData dailySnow = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
        TemporalData dailySnowMelt = gS.getDailyData(GlobalState.Daily.SNOW_MELT.getKeyText());

        int linW = 4 * getQuarterWidth();
        // The chart fills the bottom quarter, starting one pixel below the map rows; with
        // heightMain 400 it starts at y 301 and is 99 pixels high.
        int linH = (heightMain / 4) - 1;
        x = 0;
        y = 3 * (heightMain / 4) + 1;
        linConfig = new LinearChartConfiguration.Builder(linW, linH)
                        .xOrigin(x)
                        .yOrigin(y)
                        .build();
        linConfig.setLeftHeader(GlobalState.Daily.RAIN.getUnitsText());
        linConfig.setRightHeader(GlobalState.Daily.AIR_TEMPERATURE.getUnitsText());
        linConfig.setCenterHeader("Average Daily Weather Values");

        // Snow, snow melt and rain are all plotted against the left axis with the same 0 to
        // maxRainDayDisplay range, so their heights compare directly.
        ILinearChartData linData = new DailyLinearChartData(GlobalState.Daily.SNOW.getColumnText().replaceAll("_"," "),
                Color.yellow, dailySnow, 0f, gS.maxRainDayDisplay);
        linData.setChartInverted(true); // drawn from the top of the chart
        linConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        linData = new DailyLinearChartData(GlobalState.Daily.SNOW_MELT.getColumnText().replaceAll("_"," "),
                Color.cyan, dailySnowMelt, 0f, gS.maxRainDayDisplay);
        linData.setChartInverted(true); // drawn from the top of the chart
        linConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        linData = new DailyLinearChartData(GlobalState.Daily.RAIN.getColumnText().replaceAll("_"," "), Color.green,
                dailyRain, 0f, gS.maxRainDayDisplay);
        linData.setChartInverted(true); // we want rain to come from top of display
        linConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
        linConfig.setChartScale(2, LinearChartConfiguration.ChartSide.LEFT);

        // Air temperature alone uses the right axis, scaled between the day display minimum and
        // maximum, and is not inverted.
        linData = new DailyLinearChartData(GlobalState.Daily.AIR_TEMPERATURE.getColumnText().replaceAll("_"," "),
                Color.red, dailyAirT, gS.minAirTDayDisplay,gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
        linConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);

    }
    @Override
    protected void doPreDraw(ISimulatorClock clock) {
        // Runs before drawGraphs, so the top-right map's header reflects the clock for the frame
        // being drawn.
        String headerText = getDefaultHeaderText(clock);
        spcTopRight.setRightHeader(headerText);
    }

    @Override
    protected void drawGraphs(ISimulatorClock clock) {

        // Each plot is redrawn from the current global state on every call and copied onto the
        // display at its configured origin.
        blitThis(SpatialPlotter.draw(gS, spcTopLeft), spcTopLeft.getOriginX(), spcTopLeft.getOriginY());
        blitThis(SpatialPlotter.draw(gS, spcTopRight), spcTopRight.getOriginX(), spcTopRight.getOriginY());

        blitThis(SpatialPlotter.draw(gS, spcMidLeft), spcMidLeft.getOriginX(), spcMidLeft.getOriginY());
        blitThis(SpatialPlotter.draw(gS, spcMidRight), spcMidRight.getOriginX(), spcMidRight.getOriginY());


        // Unlike the spatial plots, the line chart also takes the clock.
        blitThis(DailyPlotter.draw(gS,clock,linConfig),linConfig.getOriginX(),linConfig.getOriginY());
    }
}
