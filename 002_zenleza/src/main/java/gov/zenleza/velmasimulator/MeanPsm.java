/*
 * Turns one simulated day's per-cell model state into daily summary values, both for the whole
 * area and for each cover species and soil type. The single method walks the sampled cells,
 * converts nitrogen pools to carbon using each cell's cover C:N ratios, and reads weather and
 * per-layer soil values. It adds every value into a TemporalData series at the current day, then
 * divides the whole-area series and the cover and soil series flagged as per-cell averages by the
 * number of sampled cells. It finishes by deriving net ecosystem production from the averaged NPP.
 * Because values are added to whatever the day already holds, those slots must start from the
 * intended base before the call.
 */
package gov.zenleza.velmasimulator;

/**
 * Stateless holder for the static daily averaging step; every input and output lives in the
 * GlobalState reached through the engine.
 */
public class MeanPsm {
    /**
     * Must run after the day's pools have been updated and only once per day index, since a second
     * call would add the same cells again before dividing.
     */
    public static void meanPsm(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
        // gS both supplies the spatial pools read here and owns the daily series written here, so
        // every read and write in this method goes through it.
        GlobalState gS = simEngine.getGlobalState();
        //Get current day
        int iDay = clock.getZeroBasedDayOfYear();
        // Get number of sampled cells.
        int sidCount = gS.getSidCount();
        // Get spatial pools.
        SpatialData biomassLeafNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
        SpatialData biomassAgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
        SpatialData biomassBgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N);
        SpatialData biomassRootNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
        SpatialData detritusLeafNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
        SpatialData detritusAgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N);
        SpatialData detritusBgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BG_STEM_N);
        SpatialData detritusRootNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N);
        SpatialData irradiancePool = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE);
        SpatialData nFixedAsymPool = gS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED);
        SpatialData nFixedSymPlantPool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT);
        SpatialData nFixedSymHumusPool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS);
        // Get temporal data.
        TemporalData allBiomass = gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText());
        // Each TemporalData series is indexed by day and layer; non-layered series use layer 0
        // only, and this method adds to them first and divides them at the end.
        TemporalData agBiomass = gS.getDailyData(GlobalState.Daily.AG_BIOMASS.getKeyText());
        TemporalData bgBiomass = gS.getDailyData(GlobalState.Daily.BG_BIOMASS.getKeyText());
        TemporalData allAgLitter = gS.getDailyData(GlobalState.Daily.AG_LITTER.getKeyText());
        TemporalData allBgLitter = gS.getDailyData(GlobalState.Daily.BG_LITTER.getKeyText());
        TemporalData allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText());
        TemporalData allNh4 = gS.getDailyData(GlobalState.Daily.NH4.getKeyText());
        TemporalData allNo3 = gS.getDailyData(GlobalState.Daily.NO3.getKeyText());
        TemporalData allDon = gS.getDailyData(GlobalState.Daily.DON.getKeyText());
        TemporalData allDoc = gS.getDailyData(GlobalState.Daily.DOC.getKeyText());
        TemporalData allAsymbioticNFixed = gS.getDailyData(GlobalState.Daily.ASYMBIOTIC_NITROGEN_FIXED.getKeyText());
        TemporalData allPlantSymbioticNFixed = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_PLANT.getKeyText());
        TemporalData allHumusSymbioticNFixed = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getKeyText());
        TemporalData allBiomassLeafC = gS.getDailyData(GlobalState.Daily.BIOMASS_LEAF_C.getKeyText());
        TemporalData allBiomassAgStemC = gS.getDailyData(GlobalState.Daily.BIOMASS_AG_STEM_C.getKeyText());
        TemporalData allBiomassBgStemC = gS.getDailyData(GlobalState.Daily.BIOMASS_BG_STEM_C.getKeyText());
        TemporalData allBiomassRootC = gS.getDailyData(GlobalState.Daily.BIOMASS_ROOT_C_LAYERS.getKeyText());
        TemporalData allDetritusLeafC = gS.getDailyData(GlobalState.Daily.DETRITUS_LEAF_C.getKeyText());
        TemporalData allDetritusAgStemC = gS.getDailyData(GlobalState.Daily.DETRITUS_AG_STEM_C.getKeyText());
        TemporalData allDetritusBgStemC = gS.getDailyData(GlobalState.Daily.DETRITUS_BG_STEM_C_LAYERS.getKeyText());
        TemporalData allDetritusRootC = gS.getDailyData(GlobalState.Daily.DETRITUS_ROOT_C_LAYERS.getKeyText());
        TemporalData allHumusLayersC = gS.getDailyData(GlobalState.Daily.HUMUS_C_LAYERS.getKeyText());
        TemporalData allDenitri = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_LAYERS.getKeyText());
        TemporalData allUptakeN  = gS.getDailyData(GlobalState.Daily.UPTAKE_N.getKeyText());
        TemporalData allNppC = gS.getDailyData(GlobalState.Daily.NPP_C.getKeyText());
        TemporalData allNppN = gS.getDailyData(GlobalState.Daily.NPP_N.getKeyText());
        TemporalData allNepC = gS.getDailyData(GlobalState.Daily.NEP_C.getKeyText());
        TemporalData allNitri = gS.getDailyData(GlobalState.Daily.NITRIFICATION_ALL.getKeyText());
        TemporalData allDeni = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_ALL.getKeyText());
        TemporalData co2Factor = gS.getDailyData(GlobalState.Daily.CO2_DENITRIFICATION_FACTOR_LAYERS.getKeyText());
        TemporalData no3Factor = gS.getDailyData(GlobalState.Daily.NO3_DENITRIFICATION_FACTOR_LAYERS.getKeyText());
        TemporalData waterFactor = gS.getDailyData(GlobalState.Daily.WATER_DENITRIFICATION_FACTOR_LAYERS.getKeyText());
        TemporalData allSolar = gS.getDailyData(GlobalState.Daily.SOLAR.getKeyText());
        TemporalData allAirT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText());
        TemporalData allMinAirT = gS.getDailyData(GlobalState.Daily.MIN_AIR_TEMPERATURE.getKeyText());
        TemporalData allMaxAirT = gS.getDailyData(GlobalState.Daily.MAX_AIR_TEMPERATURE.getKeyText());
        TemporalData allRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
        TemporalData allSnow = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
        TemporalData allPrecip = gS.getDailyData(GlobalState.Daily.PRECIPITATION.getKeyText());
        TemporalData allSnowMelt = gS.getDailyData(GlobalState.Daily.SNOW_MELT.getKeyText());
        TemporalData allRainMelt = gS.getDailyData(GlobalState.Daily.RAIN_MELT.getKeyText());
        TemporalData allSnowDepth = gS.getDailyData(GlobalState.Daily.SNOW_DEPTH.getKeyText());
        TemporalData allStandingWater = gS.getDailyData(GlobalState.Daily.STANDING_WATER.getKeyText());
        TemporalData allWaterLayerT = gS.getDailyData(GlobalState.Daily.WATER_TEMPERATURE_LAYERS.getKeyText());


        // Compute means.
        for (int i = 0; i < sidCount; i++) {
            // getSidAt maps the sample index i to a grid cell index, and every pool and cover
            // lookup below uses iCell, never i.
            int iCell = gS.getSidAt(i);
            // The soil and cover found here decide which soil and cover series receive this cell's
            // values, so each of those series gathers only from cells carrying that soil or cover.
            SoilParameters soil = gS.getSoilAt(iCell);
            CoverSpecies curCover = gS.getCoverAt(iCell);

            // Compute cover biomass values.
            float biomassLeafCarbon = biomassLeafNpool.getValueFlt(iCell, 0) * curCover.biomassLeafCtoN;
            // Carbon is derived by multiplying a nitrogen pool by the cover's C:N ratio; for
            // example, leaf N 2.0 with a leaf C:N of 25 gives 50 carbon for the cell, which is
            // added to the day's running sum.
            float biomassAgStemCarbon = biomassAgStemNpool.getValueFlt(iCell, 0) * curCover.biomassAgStemCtoN;
            float biomassBgStemCarbon = biomassBgStemNpool.getValueFlt(iCell, 0) * curCover.biomassBgStemCtoN;
            allBiomassLeafC.addToValue(iDay, 0, biomassLeafCarbon);
            allBiomassAgStemC.addToValue(iDay, 0, biomassAgStemCarbon);
            allBiomassBgStemC.addToValue(iDay, 0, biomassBgStemCarbon);

            // Compute total, above-ground and below-ground biomass values.
            float biomassCarbon = 0;
            // Root nitrogen is summed over all layers before conversion, so this is the cell's
            // total root carbon; per-layer root carbon is recorded separately inside the layer
            // loop.
            float biomassAllRootCarbon = biomassRootNpool.getLayeredSumFlt(iCell) * curCover.biomassRootCtoN;
            biomassCarbon = biomassLeafCarbon + biomassAgStemCarbon + biomassBgStemCarbon + biomassAllRootCarbon;
            // Total biomass is leaf plus above-ground stem plus below-ground stem plus all root
            // carbon, so it always equals the above-ground and below-ground values computed next
            // added together.
            curCover.addToDailyValue(CoverSpecies.Daily.BIOMASS, iDay, 0, biomassCarbon);
            allBiomass.addToValue(iDay, 0, biomassCarbon);

            float agBiomassCarbon = 0;
            // Recomputes leaf and above-ground stem carbon from the same pools and ratios, so the
            // result equals biomassLeafCarbon plus biomassAgStemCarbon.
            agBiomassCarbon = (biomassLeafNpool.getValueFlt(iCell, 0) * curCover.biomassLeafCtoN);
            agBiomassCarbon += (biomassAgStemNpool.getValueFlt(iCell, 0) * curCover.biomassAgStemCtoN);
            curCover.addToDailyValue(CoverSpecies.Daily.AG_BIOMASS, iDay, 0, agBiomassCarbon);
            agBiomass.addToValue(iDay, 0, agBiomassCarbon);

            float bgBiomassCarbon = 0;
            // Below-ground biomass combines below-ground stem carbon with root carbon summed over
            // every layer, matching the root term used in the total above.
            bgBiomassCarbon = (biomassBgStemNpool.getValueFlt(iCell, 0) * curCover.biomassBgStemCtoN);
            bgBiomassCarbon += (biomassRootNpool.getLayeredSumFlt(iCell) * curCover.biomassRootCtoN);
            curCover.addToDailyValue(CoverSpecies.Daily.BG_BIOMASS, iDay, 0, bgBiomassCarbon);
            bgBiomass.addToValue(iDay, 0, bgBiomassCarbon);

            // Compute litter carbon amounts.
            float detritusLeafCarbon = detritusLeafNpool.getValueFlt(iCell, 0) * curCover.detritusLeafCtoN;
            // Above-ground litter carbon uses the detritus C:N ratios, which are separate from the
            // live biomass ratios used above.
            float detritusAgStemCarbon = detritusAgStemNpool.getValueFlt(iCell, 0) * curCover.detritusAgStemCtoN;
            allDetritusLeafC.addToValue(iDay, 0, detritusLeafCarbon);
            allDetritusAgStemC.addToValue(iDay, 0, detritusAgStemCarbon);

            float agLitterCarbon = 0;
            // Again leaf plus above-ground stem detritus carbon, the same two terms just added to
            // the separate leaf and stem litter series.
            agLitterCarbon = (detritusLeafNpool.getValueFlt(iCell, 0) * curCover.detritusLeafCtoN);
            agLitterCarbon += (detritusAgStemNpool.getValueFlt(iCell, 0) * curCover.detritusAgStemCtoN);
            curCover.addToDailyValue(CoverSpecies.Daily.AG_LITTER, iDay, 0, agLitterCarbon);
            allAgLitter.addToValue(iDay, 0, agLitterCarbon);

            // Compute NPP for cover
            float nppC = gS.getValueAt(GlobalState.SpatialPool.NPP_C.getKeyText(), iCell, 0);
            curCover.addToDailyValue(CoverSpecies.Daily.NPP_C, iDay, 0, nppC);
            allNppC.addToValue(iDay, 0, nppC);

            float nppN = gS.getValueAt(GlobalState.SpatialPool.NPP_N.getKeyText(), iCell, 0);
            curCover.addToDailyValue(CoverSpecies.Daily.NPP_N, iDay, 0, nppN);
            allNppN.addToValue(iDay, 0, nppN);

            // The three nitrogen fixation amounts go only to whole-area series; no cover or soil
            // series receives them.
            float nFixedAsym = nFixedAsymPool.getValueFlt(iCell, 0);
            allAsymbioticNFixed.addToValue(iDay, 0, nFixedAsym);

            float nFixedSymPlant = nFixedSymPlantPool.getValueFlt(iCell, 0);
            allPlantSymbioticNFixed.addToValue(iDay, 0, nFixedSymPlant);

            float nFixedSymHumus = nFixedSymHumusPool.getValueFlt(iCell, 0);
            allHumusSymbioticNFixed.addToValue(iDay, 0, nFixedSymHumus);

            // Compute solar.
            float solar = irradiancePool.getValueFlt(iCell, 0);
            allSolar.addToValue(iDay, 0, solar);

            // Compute air, rain, and snow.
            float airT = gS.getAirTemperature(iCell, clock);
            allAirT.addToValue(iDay, 0, airT);

            float minAirT = gS.getMinAirTemperature(iCell, clock);
            allMinAirT.addToValue(iDay, 0, minAirT);

            float maxAirT = gS.getMaxAirTemperature(iCell, clock);
            allMaxAirT.addToValue(iDay, 0, maxAirT);

            float rain = gS.getRainAt(iCell, clock);
            allRain.addToValue(iDay, 0, rain);

            float snow = gS.getSnow(iCell, clock);
            allSnow.addToValue(iDay, 0, snow);

            // Precipitation is rain plus snow as returned for this cell; for example, 3 rain and 2
            // snow give 5.
            float precip = rain + snow;
            allPrecip.addToValue(iDay, 0, precip);

            float snowMelt = gS.getSnowMelt(iCell, clock);
            allSnowMelt.addToValue(iDay, 0, snowMelt);

            // rainMelt adds snow melt to rain instead of to snow; rain 3 with melt 1.5 gives 4.5.
            float rainMelt = rain + snowMelt;
            allRainMelt.addToValue(iDay, 0, rainMelt);

            float snowDepth = gS.getSnowDepth(iCell, clock);
            allSnowDepth.addToValue(iDay, 0, snowDepth);

            // Standing water is read from layer 0 of its pool by key text.
            float standingWater = gS.getValueAt(GlobalState.SpatialPool.STANDING_WATER.getKeyText(), iCell, 0);
            allStandingWater.addToValue(iDay, 0, standingWater);

            // Do by layer
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                // Every layer up to getLayerCount() is visited here. Cover ET, uptake, litter, NH4, NO3, DON,
                // DOC and soil humus are added at index 0 for every layer, so they hold the sum
                // over the layers. Nitrification and denitrification keep a value per layer.
                float biomassRootCarbon = biomassRootNpool.getValueFlt(iCell, iLayer) * curCover.biomassRootCtoN;
                // Below-ground stem and root detritus are converted per layer with their own
                // ratios, and their sum is the layer's below-ground litter carbon.
                float detritusBgStemCarbon = detritusBgStemNpool.getValueFlt(iCell, iLayer) * curCover.detritusBgStemCtoN;
                float detritusRootCarbon = detritusRootNpool.getValueFlt(iCell, iLayer) * curCover.detritusRootCtoN;
                float bgLitterCarbon = detritusBgStemCarbon + detritusRootCarbon;
                // The humus pool value for this layer is turned into carbon by the cell's soil, so
                // two cells with equal humus pool values but different soils can yield different
                // carbon.
                float humusCarbon = soil.getCarbonHumus(gS.getValueAt(GlobalState.SpatialPool.HUMUS.getKeyText(), iCell, iLayer));
                // Get N uptake, PSM, DON levels.
                float uptakeN = gS.getValueAt(GlobalState.SpatialPool.UPTAKE_N.getKeyText(), iCell, iLayer);
                float psmNH4 = gS.getValueAt(GlobalState.SpatialPool.NH4.getKeyText(), iCell, iLayer);
                float psmNO3 = gS.getValueAt(GlobalState.SpatialPool.NO3.getKeyText(), iCell, iLayer);
                float psmDon = gS.getValueAt(GlobalState.SpatialPool.DON.getKeyText(), iCell, iLayer);
                float psmDoc = gS.getValueAt(GlobalState.SpatialPool.DOC.getKeyText(), iCell, iLayer);
                float nitrification = gS.getValueAt(GlobalState.SpatialPool.NITRIFICATION.getKeyText(), iCell, iLayer);
                float denitrification = gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION.getKeyText(), iCell, iLayer);
                float waterLayerT = gS.getValueAt(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS.getKeyText(), iCell, iLayer);

                // Add ET to cover.
                curCover.addToDailyValue(CoverSpecies.Daily.ET, iDay, 0, gS.qet[iCell][iLayer]);

                // Add PSM to cover.
                curCover.addToDailyValue(CoverSpecies.Daily.UPTAKE_N, iDay, 0, uptakeN);
                curCover.addToDailyValue(CoverSpecies.Daily.BG_LITTER, iDay, 0, bgLitterCarbon);
                soil.addToDailyValue(SoilParameters.Daily.HUMUS, iDay, 0, humusCarbon);
                curCover.addToDailyValue(CoverSpecies.Daily.NH4, iDay, 0, psmNH4);
                curCover.addToDailyValue(CoverSpecies.Daily.NO3, iDay, 0, psmNO3);
                curCover.addToDailyValue(CoverSpecies.Daily.DON, iDay, 0, psmDon);
                curCover.addToDailyValue(CoverSpecies.Daily.DOC, iDay, 0, psmDoc);
                // Nitrification and denitrification keep the layer index, so the cover series need
                // at least as many layers as gS.getLayerCount().
                curCover.addToDailyValue(CoverSpecies.Daily.NITRIFICATION_LAYERS, iDay, iLayer, nitrification);
                curCover.addToDailyValue(CoverSpecies.Daily.DENITRIFICATION_LAYERS, iDay, iLayer, denitrification);

                // Add layer values.
                allBiomassRootC.addToValue(iDay, iLayer, biomassRootCarbon);
                allDetritusBgStemC.addToValue(iDay, iLayer, detritusBgStemCarbon);
                allDetritusRootC.addToValue(iDay, iLayer, detritusRootCarbon);
                allHumusLayersC.addToValue(iDay, iLayer, humusCarbon);
                // Summing into index 0 and dividing later gives the mean per cell of the layer
                // total; for example, two cells with layer uptake 0.3 and 0.2 and 0.1 and 0.2 sum
                // to 0.8, and 0.8 divided by 2 gives 0.4.
                allUptakeN.addToValue(iDay, 0, uptakeN);
                allBgLitter.addToValue(iDay, 0, bgLitterCarbon);
                allHumus.addToValue(iDay, 0, humusCarbon);
                allNh4.addToValue(iDay, 0, psmNH4);
                allNo3.addToValue(iDay, 0, psmNO3);
                allDon.addToValue(iDay, 0, psmDon);
                allDoc.addToValue(iDay, 0, psmDoc);
                allNitri.addToValue(iDay, 0, nitrification);
                allDeni.addToValue(iDay, 0, denitrification);
                // The same denitrification value is recorded twice, summed over layers in allDeni
                // and kept per layer here.
                allDenitri.addToValue(iDay, iLayer, denitrification);
                allWaterLayerT.addToValue(iDay, iLayer, waterLayerT);

                // Get calibration data if available.
                if (gS.collectCalibrationData()) {
                    // Respiration and denitrification factors are read only when calibration
                    // collection is on; the division further down checks the same flag, so these
                    // series are divided only on days they were summed.
                    float co2 = gS.getValueAt(GlobalState.SpatialPool.CO2.getKeyText(), iCell, iLayer);
                    float co2DenitrificationScalar = gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText(), iCell, iLayer);
                    float no3DenitrificationScalar = gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText(), iCell, iLayer);
                    float waterDenitrificationScalar = gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText(), iCell, iLayer);
                    // Add calibration values to cover.
                    curCover.addToDailyValue(CoverSpecies.Daily.CO2_RESPIRATION_LAYERS, iDay, iLayer, co2);
                    curCover.addToDailyValue(CoverSpecies.Daily.CO2_DENITRIFICATION_FACTOR_LAYERS, iDay, iLayer, co2DenitrificationScalar);
                    curCover.addToDailyValue(CoverSpecies.Daily.NO3_DENITRIFICATION_FACTOR_LAYERS, iDay, iLayer, no3DenitrificationScalar);
                    curCover.addToDailyValue(CoverSpecies.Daily.WATER_DENITRIFICATION_FACTOR_LAYERS, iDay, iLayer, waterDenitrificationScalar);

                    // Add layer values.
                    co2Factor.addToValue(iDay, iLayer, co2DenitrificationScalar);
                    no3Factor.addToValue(iDay, iLayer, no3DenitrificationScalar);
                    waterFactor.addToValue(iDay, iLayer, waterDenitrificationScalar);
                }
            }
        }
        // Compute the mean cover and soil values.
        // First the non-layered values.
        float fSidCount = sidCount;
        // These series received values only at layer 0, so only that slot is divided.
        allBiomassLeafC.divideValueBy(iDay, 0, fSidCount);
        allBiomassAgStemC.divideValueBy(iDay, 0, fSidCount);
        allBiomassBgStemC.divideValueBy(iDay, 0, fSidCount);
        allBiomass.divideValueBy(iDay, 0, fSidCount);
        agBiomass.divideValueBy(iDay, 0, fSidCount);
        bgBiomass.divideValueBy(iDay, 0, fSidCount);
        allAgLitter.divideValueBy(iDay, 0, fSidCount);
        allBgLitter.divideValueBy(iDay, 0, fSidCount);
        allDetritusLeafC.divideValueBy(iDay, 0, fSidCount);
        allDetritusAgStemC.divideValueBy(iDay, 0, fSidCount);
        allHumus.divideValueBy(iDay, 0, fSidCount);
        allUptakeN.divideValueBy(iDay, 0, fSidCount);
        allNo3.divideValueBy(iDay, 0, fSidCount);
        allNh4.divideValueBy(iDay, 0, fSidCount);
        allDon.divideValueBy(iDay, 0, fSidCount);
        allDoc.divideValueBy(iDay, 0, fSidCount);
        allNppC.divideValueBy(iDay, 0, fSidCount);
        allNppN.divideValueBy(iDay, 0, fSidCount);
        allNitri.divideValueBy(iDay, 0, fSidCount);
        allDeni.divideValueBy(iDay, 0, fSidCount);
        allAsymbioticNFixed.divideValueBy(iDay, 0, fSidCount);
        allPlantSymbioticNFixed.divideValueBy(iDay, 0, fSidCount);
        allHumusSymbioticNFixed.divideValueBy(iDay, 0, fSidCount);
        allSolar.divideValueBy(iDay, 0, fSidCount);
        allAirT.divideValueBy(iDay, 0, fSidCount);
        allMinAirT.divideValueBy(iDay, 0, fSidCount);
        allMaxAirT.divideValueBy(iDay, 0, fSidCount);
        allRain.divideValueBy(iDay, 0, fSidCount);
        allSnow.divideValueBy(iDay, 0, fSidCount);
        allPrecip.divideValueBy(iDay, 0, fSidCount);
        allSnowMelt.divideValueBy(iDay, 0, fSidCount);
        allRainMelt.divideValueBy(iDay, 0, fSidCount);
        allSnowDepth.divideValueBy(iDay, 0, fSidCount);
        allStandingWater.divideValueBy(iDay, 0, fSidCount);

        // Now the layered values.
        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
            allBiomassRootC.divideValueBy(iDay, iLayer, fSidCount);
            allDetritusBgStemC.divideValueBy(iDay, iLayer, fSidCount);
            allDetritusRootC.divideValueBy(iDay, iLayer, fSidCount);
            allDenitri.divideValueBy(iDay, iLayer, fSidCount);
            allHumusLayersC.divideValueBy(iDay, iLayer, fSidCount);
            allWaterLayerT.divideValueBy(iDay, iLayer, fSidCount);
            // Get calibration data if available.
            if (gS.collectCalibrationData()) {
                // Mean calibration data.
                co2Factor.divideValueBy(iDay, iLayer, fSidCount);
                // Divided under the same calibration check as the summing above.
                no3Factor.divideValueBy(iDay, iLayer, fSidCount);
                waterFactor.divideValueBy(iDay, iLayer, fSidCount);
            }
        }

        // Compute means for cover and soil values.
        double dSidCount = sidCount;
        for (CoverSpecies aCover : gS.availableCoverSpecies.values()) {
            for (TemporalData dailyData : aCover.getDailyData()) {
                // Only series marked as per-cell averages are divided; any other series keeps its
                // summed total, and every layer of a chosen series is divided.
                if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
                    for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
                        dailyData.divideValueBy(iDay, iLayer, dSidCount);
                    }
                }
            }
        }

        // Soils get the same treatment, which divides the humus carbon summed per soil above.
        for (SoilParameters soil : gS.availableSoils.values()) {
            for (TemporalData dailyData : soil.getDailyData()) {
                if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
                    for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
                        dailyData.divideValueBy(iDay, iLayer, dSidCount);
                    }
                }
            }
        }

        // All the totals are summed or averaged. Now compute NEP.
        float co2Resp = gS.getDailyData(GlobalState.Daily.CO2_RESPIRATION.getKeyText()).getValueFlt(iDay, 0);
        float docLoss = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).getValueFlt(iDay, 0);
        // NEP uses the averaged NPP, so it has to come after the division above; NPP 3.0 minus
        // respiration 2.2 minus DOC loss 0.1 gives 0.7.
        float averageNepC = allNppC.getValueFlt(iDay, 0) - co2Resp - docLoss;
        // setValue replaces the day's NEP instead of adding to it, unlike the other series written
        // here.
        allNepC.setValue(iDay, 0, averageNepC);
    }
}
