package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;

public class AnnualValues {
   
    /** 
     * Returns the weighted average of contributor inclusive total value from 
     * an own inclusive total value and any inflow contributors' other total values. 
     * 
     * @param ownTotal the own inclusive total value
     * @param ownSidCount the own inclusive area, in SIDs
     * @param contributorTotal the contributor other total value
     * @param contributorSidCount the contributor other total area, in SIDs
     * @return the contributor inclusive total value
     */
    private static float computeContributorInclusiveTotal(float ownTotal,
                                                          float ownSidCount,
                                                          float contributorTotal,
                                                          float contributorSidCount) {
        // Combines two pools into one per-SID average: the own value is treated as a per-SID
        // average, scaled back up by its SID count, added to the contributors' pooled total, then
        // divided by the combined count. Example: own 2.0 over 100 SIDs plus contributors' 300
        // over 50 SIDs gives (200 + 300) / 150 = 3.333. If both counts are zero, the float
        // division yields NaN and does not throw.
        return ((ownTotal*ownSidCount) + contributorTotal)/(ownSidCount + contributorSidCount);
    }
    
    /**
     * Returns the contributor inclusive total value from a day and layer value and the inflow 
     * contributors values for same.
     * 
     * @param dailyData the temporal data object with the value for the day and layer
     * @param iDay the zero-based index of the day
     * @param iLayer the zero-based index of the layer
     * @param gS the global state 
     * @return the contributor inclusive total value
     */
    private static float getContributorInclusiveTotal(TemporalData dailyData, int iDay, int iLayer, GlobalState gS) {
       // The layer index selects only the own value; the contributor lookup below is keyed by day
       // alone.
       float ownTotal=dailyData.getValueFlt(iDay, iLayer);
        // handle inflow contributions
        if ( gS.dependencyData.NumberOfDependentOutlets() > 0 ) {
            float ownCellSize=gS.getCellSize();
            float ownSidCount=gS.getSidCount();
            // Contributor values are looked up by this column's delineated-average header text.
            String headerKey=dailyData.getColumnText(TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText(), 1);
            Pair<Float,Float> allContributions=gS.dependencyData.GetTotalDailySidCountAndValue(headerKey, iDay, ownCellSize);
            float contributorSidTotal=allContributions.getLeft();
            float contributorPoolTotal=allContributions.getRight();
            // The pair's left is the SID count and its right is the pooled value, so they pass
            // here in reverse order from how they were read.
            float contributorInclusiveTotal=computeContributorInclusiveTotal(ownTotal,ownSidCount,contributorPoolTotal,contributorSidTotal);
            return contributorInclusiveTotal;
        } else {
            return ownTotal;
        }
    }
    
    /**
     * Directly updates each year's annual sums and final values.
     * 
     * @param clock The ISimulatorClock in use.
     * @param gS The GlobalState in use.
     */
    public static void ann(ISimulatorClock clock, GlobalState gS) {
      
        // firstly, let's get some day numbers
        int curYear = clock.getYear();
        // Driver data is indexed by this loop step, while daily data is indexed by the zero-based
        // day of year. Swapping the two reads the wrong row.
        int iNow = clock.getLoopStep();
        int iDay = clock.getZeroBasedDayOfYear();
        // Kept as float because it is the end-of-year divisor for the per-cover averages below.
        float dayCount = clock.getDaysInYear();
        boolean isEndOfYear = clock.isEndOfYear();
        
        // report when the clock's day count disagrees with the global state's
        if( dayCount != gS.daysInYear.get(curYear) ) {
          // A mismatch is only logged. The clock's count is still the one used as the divisor.
          String msg = "MISMATCH: daysInYear="+dayCount+ " clock.getDaysInYear()="+gS.daysInYear.get(curYear);
          VelmaSimulatorEngine.anonLogger.severe(msg);
        }
        
        // second, let's get values for daily values that are slowly changing
        // note that, when not handled elsewhere, contributor inflows for 
        // these 'all' values will be handled by getContributorInclusiveTotal
        // These variable names retain 'all' suffixes; no confusion here versus methods'
        TemporalData rainMeltAll=gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.RAIN_MELT.getKeyText());
        // Only rain melt, runoff, PET and ET are widened to include contributor inflows; every
        // other daily value below is the own value alone.
        float allRainMelt=getContributorInclusiveTotal(rainMeltAll, iDay, 0, gS);
        
        TemporalData runoffAll=gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.RUNOFF_ALL.getKeyText());
        float allRunoff=getContributorInclusiveTotal(runoffAll, iDay, 0, gS);
        
        TemporalData petAll=gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.PET.getKeyText());
        float allPet=getContributorInclusiveTotal(petAll, iDay, 0, gS);
        
        TemporalData etAll=gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.ET.getKeyText());
        float allEt=getContributorInclusiveTotal(etAll, iDay, 0, gS);
        
        // third, let's get values for the remaining daily values
        float allBiomass    = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.BIOMASS.getKeyText()).getValueFlt(iDay, 0);
        float agBiomass    = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.AG_BIOMASS.getKeyText()).getValueFlt(iDay, 0);
        float bgBiomass    = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.BG_BIOMASS.getKeyText()).getValueFlt(iDay, 0);
        float allAgLitter  = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.AG_LITTER.getKeyText()).getValueFlt(iDay, 0);
        // Below-ground litter is summed across all layers; every other value reads layer 0 only.
        float allBgLitter  = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.BG_LITTER.getKeyText()).getLayeredSumFlt(iDay);
        float allHumus     = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.HUMUS.getKeyText()).getValueFlt(iDay, 0);
        float allDon       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.DON.getKeyText()).getValueFlt(iDay, 0);
        float allDoc       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.DOC.getKeyText()).getValueFlt(iDay, 0);
        float allNh4       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NH4.getKeyText()).getValueFlt(iDay, 0);
        float allNo3       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NO3.getKeyText()).getValueFlt(iDay, 0);
        float allCo2       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.CO2_RESPIRATION.getKeyText()).getValueFlt(iDay, 0);
        
        float allNppC        = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NPP_C.getKeyText()).getValueFlt(iDay, 0);
        float allNepC        = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NEP_C.getKeyText()).getValueFlt(iDay, 0);
        
        
        // report inflow from all contributors
        float allInflow = 
          gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.INFLOW_ALL.getKeyText()).getValueFlt(iDay, 0);
        
        // note that, incoming inflows are ignored for many of following contributor 'all' values.
        float allQtNh4      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NH4_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtNo3      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NO3_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtDin      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.DIN_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtDon      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.DON_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtDoc      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.DOC_LOSS.getKeyText()).getValueFlt(iDay, 0);
        
        float allNppN       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NPP_N.getKeyText()).getValueFlt(iDay, 0);
        float allNitri      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.NITRIFICATION_ALL.getKeyText()).getValueFlt(iDay, 0);
        float allDeni       = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.DENITRIFICATION_ALL.getKeyText()).getValueFlt(iDay, 0);
        
        float allRain        = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.RAIN.getKeyText()).getValueFlt(iDay, 0);
        float allPrecip      = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.PRECIPITATION.getKeyText()).getValueFlt(iDay, 0);
        float allAirT        = gS.getDailyData(gov.zenleza.velmasimulator.GlobalState.Daily.AIR_TEMPERATURE.getKeyText()).getValueFlt(iDay, 0);
       
        // put these driver data things with the observed data group
        float obsDon        = gS.getDriverData(gov.zenleza.velmasimulator.GlobalState.Driver.OBSERVED_DON.getKeyText()).getValueFlt(iNow, 0);
        // Observed values come from driver data indexed by the loop step, not the day of year.
        float obsDoc        = gS.getDriverData(gov.zenleza.velmasimulator.GlobalState.Driver.OBSERVED_DOC.getKeyText()).getValueFlt(iNow, 0);
        float obsNh4        = gS.getDriverData(gov.zenleza.velmasimulator.GlobalState.Driver.OBSERVED_NH4.getKeyText()).getValueFlt(iNow, 0);
        float obsNo3        = gS.getDriverData(gov.zenleza.velmasimulator.GlobalState.Driver.OBSERVED_NO3.getKeyText()).getValueFlt(iNow, 0);
        float obsRunoff     = gS.getDriverData(gov.zenleza.velmasimulator.GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText()).getValueFlt(iNow, 0);
        
       
        // fourth, add the daily values into the appropriate
        // GlobalState annual-sum hashmaps
        gS.annualBiomass.put(curYear, gS.annualBiomass.get(curYear)+allBiomass);
        // Each annual-sum map must already hold a value for curYear before the year's first day,
        // because the current entry is read before it is added to.
        gS.annualAgBiomass.put(curYear, gS.annualAgBiomass.get(curYear)+agBiomass);
        gS.annualBgBiomass.put(curYear, gS.annualBgBiomass.get(curYear)+bgBiomass);
        gS.annualHumus.put(curYear, gS.annualHumus.get(curYear)+allHumus);
        gS.annualDon.put(curYear, gS.annualDon.get(curYear)+allDon);
        gS.annualDoc.put(curYear, gS.annualDoc.get(curYear)+allDoc);
        gS.annualNh4.put(curYear, gS.annualNh4.get(curYear)+allNh4);
        gS.annualNo3.put(curYear, gS.annualNo3.get(curYear)+allNo3);
        gS.annualCo2.put(curYear, gS.annualCo2.get(curYear)+allCo2);
        gS.annualNppC.put(curYear, gS.annualNppC.get(curYear)+allNppC);
        gS.annualObsDon.put(curYear, gS.annualObsDon.get(curYear)+obsDon);
        gS.annualObsDoc.put(curYear, gS.annualObsDoc.get(curYear)+obsDoc);
        gS.annualObsNh4.put(curYear, gS.annualObsNh4.get(curYear)+obsNh4);
        gS.annualObsNo3.put(curYear, gS.annualObsNo3.get(curYear)+obsNo3);
        gS.annualInflow.put(curYear, gS.annualInflow.get(curYear)+allInflow);
        gS.annualAirT.put(curYear, gS.annualAirT.get(curYear)+allAirT);
        gS.annualRain.put(curYear, gS.annualRain.get(curYear)+allRain);
        gS.annualPrecip.put(curYear, gS.annualPrecip.get(curYear)+allPrecip);
        gS.annualRainMelt.put(curYear, gS.annualRainMelt.get(curYear)+allRainMelt);
        gS.annualObsRunoff.put(curYear, gS.annualObsRunoff.get(curYear)+obsRunoff);
        gS.annualRunoff.put(curYear, gS.annualRunoff.get(curYear)+allRunoff);
        gS.annualPet.put(curYear, gS.annualPet.get(curYear)+allPet);
        gS.annualEt.put(curYear, gS.annualEt.get(curYear)+allEt);
        gS.annualQtNh4.put(curYear, gS.annualQtNh4.get(curYear)+allQtNh4);
        gS.annualQtNo3.put(curYear, gS.annualQtNo3.get(curYear)+allQtNo3);
        gS.annualQtDin.put(curYear, gS.annualQtDin.get(curYear)+allQtDin);
        gS.annualQtDon.put(curYear, gS.annualQtDon.get(curYear)+allQtDon);
        gS.annualQtDoc.put(curYear, gS.annualQtDoc.get(curYear)+allQtDoc);
        gS.annualNppN.put(curYear, gS.annualNppN.get(curYear)+allNppN);
        gS.annualDeni.put(curYear, gS.annualDeni.get(curYear)+allDeni);
        gS.annualNitri.put(curYear, gS.annualNitri.get(curYear)+allNitri);
        gS.annualNep.put(curYear, gS.annualNep.get(curYear)+allNepC);

        // And, these two sets of data need to be set (not increased) for
        // 'final' (at year's end, last day's) detail output
        gS.annualFinBiomass.put(curYear, allBiomass);
        // These are overwritten every day, so the value left after the year's last call is that
        // day's value. Litter is kept here only as a final value, with no matching annual sum.
        gS.annualFinAgBiomass.put(curYear, agBiomass);
        gS.annualFinBgBiomass.put(curYear, bgBiomass);
        gS.annualFinAgLitter.put(curYear, allAgLitter);
        gS.annualFinBgLitter.put(curYear, allBgLitter);
        gS.annualFinHumus.put(curYear, allHumus);
        gS.annualFinDon.put(curYear, allDon);
        gS.annualFinDoc.put(curYear, allDoc);
        gS.annualFinNh4.put(curYear, allNh4);
        gS.annualFinNo3.put(curYear, allNo3);
        gS.annualFinCo2.put(curYear, allCo2);
        gS.annualFinNpp.put(curYear, allNppC);
        
        // iterate the available cover species; operate on each one
        for( CoverSpecies aCover : gS.availableCoverSpecies.values() ) {
          // biomass
          float aCoverDailyBiomass = aCover.getDailyValue(CoverSpecies.Daily.BIOMASS, iDay,0);
          // Each cover keeps a running annual sum plus a final value that is overwritten daily,
          // matching the watershed-level maps above.
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_BIOMASS, curYear, aCoverDailyBiomass);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_BIOMASS, curYear, aCoverDailyBiomass); // final
          // bgLitter
          float aCoverDailyBgLitter=aCover.getDailyValue(CoverSpecies.Daily.BG_LITTER, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_BG_LITTER, curYear, aCoverDailyBgLitter);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_BG_LITTER, curYear, aCoverDailyBgLitter); // final
          // agLitter
          float aCoverDailyAgLitter=aCover.getDailyValue(CoverSpecies.Daily.AG_LITTER, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_AG_LITTER, curYear, aCoverDailyAgLitter);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_AG_LITTER, curYear, aCoverDailyAgLitter); // final
          // nh4
          float aCoverDailyNh4=aCover.getDailyValue(CoverSpecies.Daily.NH4, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_NH4, curYear, aCoverDailyNh4);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_NH4, curYear, aCoverDailyNh4); // final
          // no3
          float aCoverDailyNo3=aCover.getDailyValue(CoverSpecies.Daily.NO3, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_NO3, curYear, aCoverDailyNo3);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_NO3, curYear, aCoverDailyNo3); // final
          // don
          float aCoverDailyDon=aCover.getDailyValue(CoverSpecies.Daily.DON, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_DON, curYear, aCoverDailyDon);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_DON, curYear, aCoverDailyDon); // final
          // doc
          float aCoverDailyDoc=aCover.getDailyValue(CoverSpecies.Daily.DOC, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.SUM_DOC, curYear, aCoverDailyDoc);
          aCover.setAnnualValue(CoverSpecies.Annual.FIN_DOC, curYear, aCoverDailyDoc); // final
          
          ////// calculated below average, not sum; requires day count
          // nh4_loss
          float aCoverNh4Loss=aCover.getDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay,0);
          // Before year end the AVG entries hold a running sum; they become an average only after
          // the single division on the last day. Example: 365 days of 0.2 sum to 73, and 73 / 365
          // = 0.2.
          aCover.addToAnnualValue(CoverSpecies.Annual.AVG_NH4, curYear, aCoverNh4Loss);
          // The division must come after the last day's addition so that day is included. Calling
          // this twice on the end-of-year day would divide twice.
          if( isEndOfYear ) {
            aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_NH4, curYear, dayCount);
          }
          // no3_loss
          float aCoverNo3Loss=aCover.getDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.AVG_NO3, curYear, aCoverNo3Loss);
          if( isEndOfYear ) {
            aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_NO3, curYear, dayCount);
          }
          // don_loss
          float aCoverDonLoss=aCover.getDailyValue(CoverSpecies.Daily.DON_LOSS, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.AVG_DON, curYear, aCoverDonLoss);
          if( isEndOfYear ) {
            aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_DON, curYear, dayCount);
          }
          // doc_loss
          float aCoverDocLoss=aCover.getDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay,0);
          aCover.addToAnnualValue(CoverSpecies.Annual.AVG_DOC, curYear, aCoverDocLoss);
          if( isEndOfYear ) {
            aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_DOC, curYear, dayCount);
          }

          
        } // for aCover
        
      } // ann
    
}
