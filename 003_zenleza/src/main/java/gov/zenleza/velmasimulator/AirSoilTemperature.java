/*
 * Computes daily ground temperatures for every cell in superSid. The surface temperature is air
 * temperature damped by a forest height estimate. Once the loop step passes 100, temperatures are
 * also computed at the midpoints of four soil layers. Each layer temperature swings around the
 * average air temperature gS.avgAT, lagged and damped by a depth scale derived from soil moisture
 * and porosity, and the lagged air temperature is read through an offset clock. Per-cell results
 * go into the surface and layer spatial pools. Cells whose fid is 1 are averaged over getSidCount
 * into the daily series for the current zero-based day of year.
 */
package gov.zenleza.velmasimulator;

/**
 * This class handles air and soil temperature
 */
public class AirSoilTemperature {
    /**
     * calculate surface and subsurface soil temperatures for cells at the current loop/time step
     *
     * @param clock      the running simulator clock
     * @param gS         the running global state
     */
    public static void surfThermo(ISimulatorClock clock, GlobalState gS) {
        // The loop step gates the soil-layer pass, while the day of year indexes the daily series.
        int iNow = clock.getLoopStep();
        int iDay = clock.getZeroBasedDayOfYear();
        double thermodiff = 0.0;
        double thermodiff1 = 0.0;
        double thermodiff2 = 0.0;
        double thermodiff3 = 0.0;
        double soilDamping = 0.0;
        double soilDamping1 = 0.0;
        double soilDamping2 = 0.0;
        double soilDamping3 = 0.0;
        double sumgst = 0, sumgtlay1 = 0, sumgtlay2 = 0, sumgtlay3 = 0, sumgtlay4 = 0;
        double depthlayer1 = 0.0, depthlayer2 = 0.0, depthlayer3 = 0.0, depthlayer4 = 0.0;
        int phaselag1 = 0, phaselag2 = 0, phaselag3 = 0, phaselag4 = 0;
        int damp = 0;
        SpatialData gst = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_SURFACE_TEMPERATURE);
        SpatialData gtLayer = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
        TemporalData surfaceT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
        TemporalData layerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
        /*
         * calculate surface temperature as a function of air temp and forest height
         */
        double aveforestheight = 33.0;
        double forestDamping = 100.0;
        // The yo/xo split recombines to the same value, so iCell is the superSid entry itself.
        for (int i = 0; i < gS.superSid.size(); i++) {
            int yo = gS.superSid.get(i) / gS.ncol;
            int xo = gS.superSid.get(i) - yo * gS.ncol;
            int iCell = (yo * gS.ncol) + xo;

            // TODO should we pass in a coeeficient for aveforestheight or get it from mat class?
            // get cell cover, it's age, and its biomass
            CoverSpecies curCover = gS.getCoverAt(iCell);
            int coverAge = gS.getCoverAgeAt(iCell);
            double biomassT1 = gS.getTotalBiomassNitrogenAt(iCell);

            // Forest height scales the fixed average by current over initial biomass nitrogen for
            // the cover's age. At equal biomass it is 33, so the surface factor is exp(-0.33),
            // about 0.72, and an air temperature of 10 degrees gives about 7.2 at the surface.
            double forestHeight = (aveforestheight * biomassT1) / curCover.getInitialBiomassTotalN(coverAge);
            double cellGst = gS.getAirTemperature(iCell, clock) * Math.exp(-forestHeight / forestDamping);
            gst.setValue(iCell, 0, cellGst);
            if (gS.fid[iCell] == 1) {
                sumgst = sumgst + cellGst;
                // This is rewritten for every watershed cell, so the day's stored value ends as
                // the sum over all watershed cells divided by the watershed's cell count.
                surfaceT.setValue(iDay, 0, (sumgst / gS.getSidCount()));
            }
        }
        /*
        * calculate sub-surface soil temperature for each layer as a function of soil thermal diffusivity
        * (from soil moisture and porosity) and soil depth, lagged and damped around the average air temperature
        */ 
        if (iNow > 100) {
            for (int i = 0; i < gS.superSid.size(); i++) {
                int yo = gS.superSid.get(i) / gS.ncol;
                int xo = gS.superSid.get(i) - yo * gS.ncol;
                int iCell = (yo * gS.ncol) + xo;
                SoilParameters soil = gS.getSoilAt(iCell);
                double soilMoistureLayer1 = gS.getSoilMoistureAt(iCell, 0);
                // Thermal diffusivity is linear in moisture up to 0.18 and depends on porosity
                // above it; moisture 0.10 gives 0.0173 + 0.01677 = 0.03407.
                if (soilMoistureLayer1 <= .18) {
                    thermodiff = .0173 + (.1677 * soilMoistureLayer1);
                } else {
                    thermodiff = .0475 - ((.0023292) / (soil.getPorosityFraction(0) - .18)) -
                            ((.01294) / (soil.getPorosityFraction(0) - .18) * soilMoistureLayer1);
                }
                // Damping depth is sqrt(diffusivity * 365 / pi); with 0.03407 that is about 1.99,
                // and a 200 mm first layer gives a midpoint of 0.1 m.
                soilDamping = Math.sqrt((thermodiff * 365) / (Math.PI));
                depthlayer1 = soil.getLayerThickness(0) / 2 / 1000; // converted to meters
                // The lag in days is depth over damping depth times 182.5 / pi; for the numbers
                // above, 0.1 / 1.99 * 58.1 is about 2.9, which rounds to 3.
                phaselag1 = (int) Math.round((depthlayer1 / soilDamping) * (182.5 / Math.PI)); // convert to daysteps
                ISimulatorClock phaseLag1Clock = clock.getOffsetClock(-phaselag1); // This clock returns the current loopstep's data offset by phaselag1's
                // The lagged air anomaly from avgAT is shrunk by exp(-depth / damping depth), so
                // layers that are deeper relative to their damping depth stay closer to avgAT.
                double gtL0 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag1Clock) - gS.avgAT - damp)
                        * Math.exp(-(depthlayer1) / soilDamping);
                gtLayer.setValue(iCell, 0, gtL0);
                if (gS.fid[iCell] == 1) {
                    sumgtlay1 = sumgtlay1 + gtLayer.getValueDbl(iCell, 0);
                }
                double soilMoistureLayer2 = gS.getSoilMoistureAt(iCell, 1);
                if (soilMoistureLayer2 <= .18) {
                    thermodiff1 = .0173 + (.1677 * soilMoistureLayer2);
                } else {
                    thermodiff1 = .0475 - ((.0023292) / (soil.getPorosityFraction(1) - .18)) -
                            ((.01294) / (soil.getPorosityFraction(1) - .18) * soilMoistureLayer2);
                }
                // Deeper layers use the mean diffusivity of all layers from the top down to this
                // one.
                soilDamping1 = Math.sqrt((((thermodiff + thermodiff1) / 2) * 365) / (Math.PI));
                // Division binds before addition, so this is the full first layer plus half the
                // second, which gives the second layer's midpoint in meters.
                depthlayer2 = (soil.getLayerThickness(0) + soil.getLayerThickness(1) / 2) / 1000;
                phaselag2 = (int) Math.round((depthlayer2 / soilDamping1) * (182.5 / Math.PI));
                ISimulatorClock phaseLag2Clock = clock.getOffsetClock(-phaselag2);
                double gtL1 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag2Clock) - gS.avgAT - damp) *
                        Math.exp(-(depthlayer2) / soilDamping1);
                gtLayer.setValue(iCell, 1, gtL1);
                if (gS.fid[iCell] == 1) {
                    sumgtlay2 = sumgtlay2 + gtLayer.getValueDbl(iCell, 1);
                }
                double soilMoistureLayer3 = gS.getSoilMoistureAt(iCell, 2);
                if (soilMoistureLayer3 <= .18f) {
                    thermodiff2 = .0173 + (.1677 * soilMoistureLayer3);
                } else {
                    thermodiff2 = .0475 - ((.0023292) / (soil.getPorosityFraction(2) - .18)) -
                            ((.01294) / (soil.getPorosityFraction(2) - .18) * soilMoistureLayer3);
                }
                soilDamping2 = Math.sqrt((((thermodiff + thermodiff1 + thermodiff2) / 3) * 365) / (Math.PI));
                // The same midpoint rule applies: the full thickness of the layers above plus half
                // of this one.
                depthlayer3 = (soil.getLayerThickness(0) +
                        soil.getLayerThickness(1) + soil.getLayerThickness(2) / 2) / 1000;
                phaselag3 = (int) Math.round((depthlayer3 / soilDamping2) * (182.5 / Math.PI));
                ISimulatorClock phaseLag3Clock = clock.getOffsetClock(-phaselag3);
                double gtL2 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag3Clock) - gS.avgAT - damp) *
                        Math.exp(-(depthlayer3) / soilDamping2);
                gtLayer.setValue(iCell, 2, gtL2);
                if (gS.fid[iCell] == 1) {
                    sumgtlay3 = sumgtlay3 + gtLayer.getValueDbl(iCell, 2);
                }
                double soilMoistureLayer4 = gS.getSoilMoistureAt(iCell, 3);
                if (soilMoistureLayer4 <= .18) {
                    thermodiff3 = .0173 + (.1677 * soilMoistureLayer4);
                } else {
                    thermodiff3 = .0475 - ((.0023292) / (soil.getPorosityFraction(3) - .18)) -
                            ((.01294) / (soil.getPorosityFraction(3) - .18) * soilMoistureLayer4);
                }
                soilDamping3 = Math.sqrt((((thermodiff + thermodiff1 + thermodiff2 +
                        thermodiff3) / 4) * 365) / (Math.PI));
                depthlayer4 = (soil.getLayerThickness(0) +
                        soil.getLayerThickness(1) + soil.getLayerThickness(2) + soil.getLayerThickness(3) / 2) / 1000;
                phaselag4 = (int) Math.round((depthlayer4 / soilDamping3) * (182.5 / Math.PI));
                ISimulatorClock phaseLag4Clock = clock.getOffsetClock(-phaselag4);
                double gtL3 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag4Clock) - gS.avgAT - damp) *
                        Math.exp(-(depthlayer4) / soilDamping3);
                gtLayer.setValue(iCell, 3, gtL3);
                if (gS.fid[iCell] == 1) {
                    sumgtlay4 = sumgtlay4 + gtLayer.getValueDbl(iCell, 3);
                }


            }
        }
        // Layer averages are written on every call, divided by the same watershed cell count used
        // for the surface average.
        layerT.setValue(iDay, 0, (sumgtlay1 / gS.getSidCount()));
        layerT.setValue(iDay, 1, (sumgtlay2 / gS.getSidCount()));
        layerT.setValue(iDay, 2, (sumgtlay3 / gS.getSidCount()));
        layerT.setValue(iDay, 3, (sumgtlay4 / gS.getSidCount()));
    } // end surfThermo
}
