/*
 * Folds one simulated day into the yearly totals kept in the global state and in each cover
 * species. Whole-watershed daily values are read at the clock's zero-based day of year, and
 * observed driver values at the clock's loop step. Most values are added to per-year sums, while a
 * second set of per-year entries is replaced each call, so after the year's last day it holds that
 * day's values. For each cover species the same sum-and-replace pattern runs per pool, and four
 * loss sums become per-day means on the last day of the year. The method reads what is already
 * stored for the day and must run once per simulated day; a second call on the same day counts
 * that day twice.
 */
package gov.zenleza.velmasimulator;

public class AnnualValues {

    /**
     * Accumulates the annual values for the year indicated by the clock from
     * the current day's values.
     *
     * @param clock The clock that has the current year and day whose values
     * are accumulated.
     * @param gS The global state that holds the daily values from which to
     * calculate the annual values.
     */
    public static void ann(ISimulatorClock clock, GlobalState gS) {
        // The day of year indexes the daily series, while the loop step indexes the observed
        // driver series.
        int curYear = clock.getYear();
        int iNow = clock.getLoopStep();
        int iDay = clock.getZeroBasedDayOfYear();
        // Also serves as the divisor that turns the cover species loss sums into per-day means on
        // the year's last day.
        float dayCount = clock.getDaysInYear();
        boolean isEndOfYear = clock.isEndOfYear();

        // A mismatch between the clock's day count and the one stored for the year is only logged;
        // accumulation goes on and the clock's count is still used as the divisor.
        if (dayCount != gS.daysInYear.get(curYear)) {
            GlobalState.anonLogger.severe("MISMATCH: daysInYear=" + dayCount + " clock.getDaysInYear()=" + gS.daysInYear.get(curYear));
        }

        float allBiomass = gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText()).getValueFlt(iDay, 0);
        float agBiomass = gS.getDailyData(GlobalState.Daily.AG_BIOMASS.getKeyText()).getValueFlt(iDay, 0);
        float bgBiomass = gS.getDailyData(GlobalState.Daily.BG_BIOMASS.getKeyText()).getValueFlt(iDay, 0);
        float allAgLitter = gS.getDailyData(GlobalState.Daily.AG_LITTER.getKeyText()).getValueFlt(iDay, 0);
        // Below-ground litter is the one watershed value read as a layered sum for the day instead
        // of from a single column.
        float allBgLitter = gS.getDailyData(GlobalState.Daily.BG_LITTER.getKeyText()).getLayeredSumFlt(iDay);
        float allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText()).getValueFlt(iDay, 0);
        float allDon = gS.getDailyData(GlobalState.Daily.DON.getKeyText()).getValueFlt(iDay, 0);
        float allDoc = gS.getDailyData(GlobalState.Daily.DOC.getKeyText()).getValueFlt(iDay, 0);
        float allNh4 = gS.getDailyData(GlobalState.Daily.NH4.getKeyText()).getValueFlt(iDay, 0);
        float allNo3 = gS.getDailyData(GlobalState.Daily.NO3.getKeyText()).getValueFlt(iDay, 0);
        float allCo2 = gS.getDailyData(GlobalState.Daily.CO2_RESPIRATION.getKeyText()).getValueFlt(iDay, 0);
        float allNppC = gS.getDailyData(GlobalState.Daily.NPP_C.getKeyText()).getValueFlt(iDay, 0);
        float allNepC = gS.getDailyData(GlobalState.Daily.NEP_C.getKeyText()).getValueFlt(iDay, 0);
        float allRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText()).getValueFlt(iDay, 0);
        float allInflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText()).getValueFlt(iDay, 0);
        float allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText()).getValueFlt(iDay, 0);
        float allQtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allQtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).getValueFlt(iDay, 0);
        float allNppN = gS.getDailyData(GlobalState.Daily.NPP_N.getKeyText()).getValueFlt(iDay, 0);
        float allNitri = gS.getDailyData(GlobalState.Daily.NITRIFICATION_ALL.getKeyText()).getValueFlt(iDay, 0);
        float allDeni = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_ALL.getKeyText()).getValueFlt(iDay, 0);
        float allRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText()).getValueFlt(iDay, 0);
        float allAirT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText()).getValueFlt(iDay, 0);

        // Observed values take the loop step, not the day of year, so they follow the driver
        // data's own indexing.
        float obsDon = gS.getDriverData(GlobalState.Driver.OBSERVED_DON.getKeyText()).getValueFlt(iNow, 0);
        float obsDoc = gS.getDriverData(GlobalState.Driver.OBSERVED_DOC.getKeyText()).getValueFlt(iNow, 0);
        float obsNh4 = gS.getDriverData(GlobalState.Driver.OBSERVED_NH4.getKeyText()).getValueFlt(iNow, 0);
        float obsNo3 = gS.getDriverData(GlobalState.Driver.OBSERVED_NO3.getKeyText()).getValueFlt(iNow, 0);
        float obsRunoff = gS.getDriverData(GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText()).getValueFlt(iNow, 0);

        // Each put reads the year's current total before adding today's value, so every one of
        // these maps must already hold an entry for curYear before the year's first call.
        gS.annualBiomass.put(curYear, gS.annualBiomass.get(curYear) + allBiomass);
        gS.annualAgBiomass.put(curYear, gS.annualAgBiomass.get(curYear) + agBiomass);
        gS.annualBgBiomass.put(curYear, gS.annualBgBiomass.get(curYear) + bgBiomass);
        gS.annualHumus.put(curYear, gS.annualHumus.get(curYear) + allHumus);
        gS.annualDon.put(curYear, gS.annualDon.get(curYear) + allDon);
        gS.annualDoc.put(curYear, gS.annualDoc.get(curYear) + allDoc);
        gS.annualNh4.put(curYear, gS.annualNh4.get(curYear) + allNh4);
        gS.annualNo3.put(curYear, gS.annualNo3.get(curYear) + allNo3);
        gS.annualCo2.put(curYear, gS.annualCo2.get(curYear) + allCo2);
        gS.annualNppC.put(curYear, gS.annualNppC.get(curYear) + allNppC);

        gS.annualObsDon.put(curYear, gS.annualObsDon.get(curYear) + obsDon);
        gS.annualObsDoc.put(curYear, gS.annualObsDoc.get(curYear) + obsDoc);
        gS.annualObsNh4.put(curYear, gS.annualObsNh4.get(curYear) + obsNh4);
        gS.annualObsNo3.put(curYear, gS.annualObsNo3.get(curYear) + obsNo3);

        // Air temperature is kept as a plain sum of daily values; for example 365 days at 10 give
        // 3650, and dividing by the day count recovers the yearly mean.
        gS.annualInflow.put(curYear, gS.annualInflow.get(curYear) + allInflow);
        gS.annualAirT.put(curYear, gS.annualAirT.get(curYear) + allAirT);
        gS.annualRain.put(curYear, gS.annualRain.get(curYear) + allRain);
        gS.annualObsRunoff.put(curYear, gS.annualObsRunoff.get(curYear) + obsRunoff);
        gS.annualRunoff.put(curYear, gS.annualRunoff.get(curYear) + allRunoff);

        gS.annualEt.put(curYear, gS.annualEt.get(curYear) + allEt);
        // Watershed-level losses stay as yearly sums here; unlike the cover species loss entries,
        // this method never divides them by the day count.
        gS.annualQtNh4.put(curYear, gS.annualQtNh4.get(curYear) + allQtNh4);
        gS.annualQtNo3.put(curYear, gS.annualQtNo3.get(curYear) + allQtNo3);
        gS.annualQtDin.put(curYear, gS.annualQtDin.get(curYear) + allQtDin);
        gS.annualQtDon.put(curYear, gS.annualQtDon.get(curYear) + allQtDon);
        gS.annualQtDoc.put(curYear, gS.annualQtDoc.get(curYear) + allQtDoc);
        gS.annualNppN.put(curYear, gS.annualNppN.get(curYear) + allNppN);
        gS.annualDeni.put(curYear, gS.annualDeni.get(curYear) + allDeni);
        gS.annualNitri.put(curYear, gS.annualNitri.get(curYear) + allNitri);
        gS.annualNep.put(curYear, gS.annualNep.get(curYear) + allNepC);

        // These entries are replaced, not summed, on each call; above- and below-ground litter
        // have only these replaced entries and no yearly sums at the watershed level.
        gS.annualFinBiomass.put(curYear, allBiomass);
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

        // For every cover species each pool's daily value is added to the year's sum entry and
        // also written over the year's replaced entry, mirroring the watershed totals above.
        for (CoverSpecies aCover : gS.availableCoverSpecies.values()) {

            float aCoverDailyBiomass = aCover.getDailyValue(CoverSpecies.Daily.BIOMASS, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_BIOMASS, curYear, aCoverDailyBiomass);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_BIOMASS, curYear, aCoverDailyBiomass);

            float aCoverDailyBgLitter = aCover.getDailyValue(CoverSpecies.Daily.BG_LITTER, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_BG_LITTER, curYear, aCoverDailyBgLitter);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_BG_LITTER, curYear, aCoverDailyBgLitter);

            float aCoverDailyAgLitter = aCover.getDailyValue(CoverSpecies.Daily.AG_LITTER, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_AG_LITTER, curYear, aCoverDailyAgLitter);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_AG_LITTER, curYear, aCoverDailyAgLitter);

            float aCoverDailyHumus = aCover.getDailyValue(CoverSpecies.Daily.HUMUS, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_HUMUS, curYear, aCoverDailyHumus);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_HUMUS, curYear, aCoverDailyHumus);

            float aCoverDailyNh4 = aCover.getDailyValue(CoverSpecies.Daily.NH4, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_NH4, curYear, aCoverDailyNh4);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_NH4, curYear, aCoverDailyNh4);

            float aCoverDailyNo3 = aCover.getDailyValue(CoverSpecies.Daily.NO3, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_NO3, curYear, aCoverDailyNo3);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_NO3, curYear, aCoverDailyNo3);

            float aCoverDailyDon = aCover.getDailyValue(CoverSpecies.Daily.DON, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_DON, curYear, aCoverDailyDon);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_DON, curYear, aCoverDailyDon);

            float aCoverDailyDoc = aCover.getDailyValue(CoverSpecies.Daily.DOC, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.SUM_DOC, curYear, aCoverDailyDoc);

            aCover.setAnnualValue(CoverSpecies.Annual.FIN_DOC, curYear, aCoverDailyDoc);

            // Loss averages are summed daily and divided by the year's day count on its last day.
            float aCoverNh4Loss = aCover.getDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.AVG_NH4, curYear, aCoverNh4Loss);
            // The add runs before the division, so the last day is included: in a 365-day year
            // with a constant loss of 0.2, the sum reaches 73 and dividing leaves 0.2.
            if (isEndOfYear) {
                aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_NH4, curYear, dayCount);
            }

            float aCoverNo3Loss = aCover.getDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.AVG_NO3, curYear, aCoverNo3Loss);
            if (isEndOfYear) {
                aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_NO3, curYear, dayCount);
            }

            float aCoverDonLoss = aCover.getDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.AVG_DON, curYear, aCoverDonLoss);
            if (isEndOfYear) {
                aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_DON, curYear, dayCount);
            }

            float aCoverDocLoss = aCover.getDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0);
            aCover.addToAnnualValue(CoverSpecies.Annual.AVG_DOC, curYear, aCoverDocLoss);
            if (isEndOfYear) {
                aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_DOC, curYear, dayCount);
            }
        }
    }
}
