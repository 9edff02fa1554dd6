/*
 * Builds four stacked daily time-series charts from simulator state and redraws them on demand.
 * The constructor fetches each series from GlobalState by key, wraps each one in a
 * DailyLinearChartData with a label, colour and value range, and attaches it to the left or right
 * axis of one of four LinearChartConfiguration objects. Each chart is one quarter of the display
 * height and starts at a fixed vertical offset below the header. drawGraphs later renders each
 * configuration through DailyPlotter with the current clock and copies the image to that chart's
 * origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

public class TimeplotDisplay extends DisplayBase {

    /**
     * Four chart layouts, built once in the constructor and only read in drawGraphs; each holds
     * its own headers, axis sources and origin.
     */
    private LinearChartConfiguration runoffConfig;
    private LinearChartConfiguration biomassConfig;
    private LinearChartConfiguration soilConfig;
    private LinearChartConfiguration lossConfig;

    public TimeplotDisplay(int width, int height, GlobalState gS) {
        super(width, height, gS);

        // Every series except observed runoff is looked up by the key text of a GlobalState.Daily
        // entry.
        TemporalData airTemperatureData = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText());
        TemporalData rainData = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
        TemporalData snowData = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
        TemporalData solar = gS.getDailyData(GlobalState.Daily.SOLAR.getKeyText());
        // Observed runoff is the only series taken from driver data rather than daily data, so the
        // Q (OBS) line comes from a different store than Q (SIM).
        TemporalData obsRunoff = gS.getDriverData(GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText());
        TemporalData simRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
        TemporalData allBiomass = gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText());
        TemporalData agBiomass = gS.getDailyData(GlobalState.Daily.AG_BIOMASS.getKeyText());
        TemporalData bgBiomass = gS.getDailyData(GlobalState.Daily.BG_BIOMASS.getKeyText());
        TemporalData allAgLitter = gS.getDailyData(GlobalState.Daily.AG_LITTER.getKeyText());
        TemporalData allBgLitter = gS.getDailyData(GlobalState.Daily.BG_LITTER.getKeyText());
        TemporalData allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText());
        TemporalData qtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText());
        TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
        TemporalData qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText());
        TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
        TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());
        // Each chart is four quarter-widths wide and one quarter-height tall, so the four charts
        // fill the height below the header.
        int w = 4 * getQuarterWidth();
        int h = getQuarterHeight();
        // Chart k starts at headerHeight + k*h; with headerHeight 20 and h 100, the runoff,
        // biomass, soil and loss charts start at y = 20, 120, 220 and 320.
        int y = headerHeight;
        runoffConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
        runoffConfig.setLeftHeader("Q(mm/day)");
        runoffConfig.setCenterHeader("Runoff and Precipitation");
        runoffConfig.setRightHeader("P(mm/day)");
        // Both runoff series share the range 0 to gS.maxRunoffDayDisplay on the left axis, so
        // observed and simulated values can be compared on one scale.
        ILinearChartData ld = new DailyLinearChartData("Q (OBS)", Color.yellow, obsRunoff,
                0f, gS.maxRunoffDayDisplay);
        runoffConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("Q (SIM)", Color.red, simRunoff,
                0f, gS.maxRunoffDayDisplay);
        runoffConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        runoffConfig.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("Snow", Color.white, snowData,
                0f, gS.maxRainDayDisplay);
        // Snow and rain are the only series marked inverted. The flag is set on the current object
        // before it is added and before ld is pointed at the next series.
        ld.setChartInverted(true);
        runoffConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.RIGHT);
        ld = new DailyLinearChartData("Rain", Color.green, rainData,
                0f, gS.maxRainDayDisplay);
        ld.setChartInverted(true);
        runoffConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.RIGHT);

        runoffConfig.setChartScale(1, LinearChartConfiguration.ChartSide.RIGHT);
        
        // The second chart mixes units: solar and the biomass series sit on the left axis and air
        // temperature sits on the right axis.
        y = headerHeight + h;
        biomassConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
        biomassConfig.setLeftHeader("(g C/m^2)");
        biomassConfig.setCenterHeader("Plant Carbon, Fuel, Solar, Air T");
        biomassConfig.setRightHeader("(deg C)");
        // Solar is the only left-axis series here with a range of 0 to gS.isc; the three biomass
        // series share the biomass display minimum and maximum.
        ld = new DailyLinearChartData("Solar", Color.yellow, solar,
                0f, gS.isc);
        biomassConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("BgBiomass", Color.pink, bgBiomass,
                gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
        biomassConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("AgBiomass", Color.cyan, agBiomass,
                gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
        biomassConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
         ld = new DailyLinearChartData("Biomass", Color.green, allBiomass,
                gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
        biomassConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        biomassConfig.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);

        ld = new DailyLinearChartData("AirT", Color.red, airTemperatureData,
                gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        biomassConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.RIGHT);
        // Air temperature is the only right-axis series in this chart, and this axis gets scale
        // argument 0 where the left axis got 1.
        biomassConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);

        y = headerHeight + 2 * h;
        soilConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
        soilConfig.setLeftHeader("(g C/m^2)");
        soilConfig.setCenterHeader("Soil Carbon");
        soilConfig.setRightHeader("(g C/m^2)");
         ld = new DailyLinearChartData("BgLitter", Color.pink, allBgLitter,
                gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
        soilConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        // new Color(0, 255, 255) is the same RGB value as Color.cyan, so AgLitter is drawn in the
        // colour used for AgBiomass in the chart above.
        ld = new DailyLinearChartData("AgLitter", new Color(0, 255, 255), allAgLitter,
                gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
        soilConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        soilConfig.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);
        
        ld = new DailyLinearChartData("Humus", Color.yellow, allHumus,
                gS.minHumusDayDisplay, gS.maxHumusDayDisplay);
        soilConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.RIGHT);
        soilConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);
        
        y = headerHeight + 3 * h;
        lossConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
        lossConfig.setLeftHeader("(mg N/m^2)");
        lossConfig.setCenterHeader("DON, NH4, NO3, DIN and DOC Loss");
        lossConfig.setRightHeader("(mg C/m^2)");
        // All four left-axis nitrogen series, not only DON, take gS.maxDonLossDayDisplay as their
        // upper bound, so they share one scale.
        ld = new DailyLinearChartData("DIN", Color.white, qtDin,
                0f, gS.maxDonLossDayDisplay);
        // Every loss series in this chart, DOC included, gets a scale factor of 1000. No other
        // chart sets a scale factor.
        ld.setScaleFactor(1000f);
        lossConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("NO3", Color.blue, qtNo3,
                0f, gS.maxDonLossDayDisplay);
        ld.setScaleFactor(1000f);
        lossConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("NH4", Color.green, qtNh4,
                0f, gS.maxDonLossDayDisplay);
        ld.setScaleFactor(1000f);
        lossConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        ld = new DailyLinearChartData("DON", Color.red, qtDon,
                0f, gS.maxDonLossDayDisplay);
        ld.setScaleFactor(1000f);
        lossConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.LEFT);
        lossConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);

        // DOC is the only series on the right axis, with its own upper bound
        // gS.maxDocLossDayDisplay, matching the separate carbon unit in the right header.
        ld = new DailyLinearChartData("DOC", Color.yellow, qtDoc,
                0f, gS.maxDocLossDayDisplay);
        ld.setScaleFactor(1000f);
        lossConfig.addDataSource(ld, LinearChartConfiguration.ChartSide.RIGHT);
        lossConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);
    }

    /**
     * Each of the four configurations is rendered by DailyPlotter with the same state and clock
     * and blitted at its own origin, top chart first, so the charts are drawn in their vertical
     * order.
     */
    @Override
    protected void drawGraphs(ISimulatorClock clock) {
        // The origin passed to blitThis comes from the configuration, so the yOrigin set in the
        // constructor decides where each chart lands.
        blitThis(DailyPlotter.draw(gS, clock, runoffConfig),
                runoffConfig.getOriginX(),
                runoffConfig.getOriginY());
        blitThis(DailyPlotter.draw(gS, clock, biomassConfig),
                biomassConfig.getOriginX(),
                biomassConfig.getOriginY());
        blitThis(DailyPlotter.draw(gS, clock, soilConfig),
                soilConfig.getOriginX(),
                soilConfig.getOriginY());
        blitThis(DailyPlotter.draw(gS, clock, lossConfig),
                lossConfig.getOriginX(),
                lossConfig.getOriginY());
    }
}
