/*
 * Simulates a fire over a list of cells: each cell loses a set fraction of the nitrogen in six
 * biomass and detritus pools. Each burned amount is split into a volatilized part that leaves the
 * model and a remainder that is added to a recipient detritus pool, and matching delta pools are
 * scaled down. apply drives the event: it clears the burn-output sparse pools, calls burnAt once
 * per cell, adds the per-pool results into totals and cover-species daily values, logs a summary,
 * then writes and clears the sparse pools. The static burnPools table is shared by every instance
 * and fixes which pools burn, their order and their recipients, while each instance keeps its own
 * burn and volatilized fractions keyed by burnable pool. burnAt also turns N into C with each
 * pool's C:N ratio, resets cover age, and feeds sparse pools, a spatial pool, cell data buffers
 * and an optional trace log.
 */
package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ForestBurnLsrDisturbance extends BasicDisturbance {

    /**
     * One row of the burn table. A null deltaPool means no delta is scaled. A null transferPool
     * means burnAt requires the whole burned amount to be volatilized, and it throws
     * IllegalStateException otherwise.
     */
    private static final class BurnablePoolData {
        public final GlobalState.SpatialPool burnablePool;
        public final GlobalState.SpatialPool deltaPool;
        public final GlobalState.SpatialPool transferPool;
        /**
         * Chooses which rows count toward the above-ground N and C totals that burnAt writes to
         * BURNED_AG_TOTAL_N and BURNED_AG_TOTAL_C.
         */
        public final boolean isAboveGround;

        public BurnablePoolData(boolean isAboveGround, GlobalState.SpatialPool burnablePool, GlobalState.SpatialPool deltaPool, GlobalState.SpatialPool transferPool) {
            this.isAboveGround = isAboveGround;
            this.burnablePool = burnablePool;
            this.deltaPool = deltaPool;
            this.transferPool = transferPool;
        }
    }

    /**
     * Filled once by the static block below, which is legal because this field is declared and
     * initialized first. Its order sets the processing order, the order of the logged fractions
     * and the order of the trace columns.
     */
    protected static final List<BurnablePoolData> burnPools = new ArrayList<>();
    /**
     * Fraction of each pool's N removed per event, keyed by burnablePool. burnAt unboxes these
     * values, so every pool in burnPools needs an entry, which the constructor supplies.
     */
    private Map<GlobalState.SpatialPool, Float> burnFractions;
    /**
     * Fraction of the burned N, not of the whole pool, that is volatilized; the rest goes to the
     * recipient pool. A value of 1.0 leaves nothing to transfer.
     */
    private Map<GlobalState.SpatialPool, Float> volatilizedFractions;

    /**
     * Outcome for one pool in one burnAt call. Each C amount is the matching N amount times the
     * cover's C:N ratio for that pool. Transferred N stays zero for rows without a recipient.
     */
    private static final class BurnResultsPoolData {
        public double burnedAmountN;
        public double burnedAmountC;
        public double volatilizedAmountN;
        public double volatilizedAmountC;
        public double transferredAmountN;
        public double transferredAmountC;

        public BurnResultsPoolData() {
            zeroAllAmounts();
        }

        public void zeroAllAmounts() {
            burnedAmountN = 0.0d;
            burnedAmountC = 0.0d;
            volatilizedAmountN = 0.0d;
            volatilizedAmountC = 0.0d;
            transferredAmountN = 0.0d;
            transferredAmountC = 0.0d;
        }
    }

    /**
     * The class is initialized before any constructor runs, so the loop below sees all six table
     * rows.
     */
    public ForestBurnLsrDisturbance(Calendar when, List<Integer> where, AgeModifier ageM) {
        super(when, where, ageM);
        this.burnFractions = new HashMap<>();
        this.volatilizedFractions = new HashMap<>();

        // Seeds both maps with zero for each table pool, so a new event burns nothing until
        // fractions are set.
        for (BurnablePoolData bpd : burnPools) {
            setBurnPoolFractions(bpd.burnablePool, 0.0f, 0.0f);
        }
    }

    /**
     * Overwrites both fractions for one pool. A pool outside burnPools can be stored here, but
     * burnAt and the summary log never read it.
     */
    public void setBurnPoolFractions(GlobalState.SpatialPool poolIdentifier, float burnFraction, float volatilizedFraction) {
        this.burnFractions.put(poolIdentifier, burnFraction);
        this.volatilizedFractions.put(poolIdentifier, volatilizedFraction);
    }

    @Override
    public String getDisturbanceNameText() {
        return "Forest-Burn LSR Disturbance";
    }

    /**
     * Per-instance flag that stays true until the first traced cell of this disturbance is
     * handled, so the trace header is logged at most once per instance.
     */
    private boolean emitTracingHdr = true;

    static {
        // ------------------------------------------------------------------------------------------
        // Fields: above-ground flag, burnable pool, its delta pool, and the 'recipient' pool that
        // receives the burned but not volatilized amount (specified in the fourth entry field).
        // ------------------------------------------------------------------------------------------
        burnPools.add(new BurnablePoolData( true, GlobalState.SpatialPool.BIOMASS_LEAF_N       , GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N    , GlobalState.SpatialPool.DETRITUS_LEAF_N   ));
        burnPools.add(new BurnablePoolData( true, GlobalState.SpatialPool.BIOMASS_AG_STEM_N    , GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N , GlobalState.SpatialPool.DETRITUS_AG_STEM_N));
        // The two detritus rows have no delta or recipient, so their volatilized fraction must
        // leave burned minus volatilized at exactly zero (for example 1.0), or burnAt throws for
        // any cell where they burn.
        burnPools.add(new BurnablePoolData( true, GlobalState.SpatialPool.DETRITUS_LEAF_N      , null                                            , null                                      ));
        burnPools.add(new BurnablePoolData( true, GlobalState.SpatialPool.DETRITUS_AG_STEM_N   , null                                            , null                                      ));
        // Below-ground rows are burned and counted in the all-pool N totals, but they are left out
        // of the above-ground sums.
        burnPools.add(new BurnablePoolData(false, GlobalState.SpatialPool.BIOMASS_BG_STEM_N    , GlobalState.SpatialPool.BIOMASS_DELTA_BG_STEM_N , GlobalState.SpatialPool.DETRITUS_BG_STEM_N));
        burnPools.add(new BurnablePoolData(false, GlobalState.SpatialPool.BIOMASS_ROOT_N       , GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N    , GlobalState.SpatialPool.DETRITUS_ROOT_N   ));
    }

    @Override
    public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
        GlobalState gS = simEngine.getGlobalState();

        // Sums over every cell in where. They are only logged and are not stored anywhere.
        double totalBurnedN = 0;
        double totalVolatilizedN = 0;
        double totalTransferredN = 0;

        // --- clear the sparse pools so we don't include output not just from this event ---
        String[] poolKeyTexts = {
                GlobalState.SparsePool.BURNED_BIOMASS_LEAF_C.getKeyText(),
                GlobalState.SparsePool.BURNED_BIOMASS_AG_STEM_C.getKeyText(),
                GlobalState.SparsePool.BURNED_DETRITUS_LEAF_C.getKeyText(),
                GlobalState.SparsePool.BURNED_DETRITUS_AG_STEM_C.getKeyText(),
                GlobalState.SparsePool.BURNED_ASH_AMOUNT_N.getKeyText(),
                GlobalState.SparsePool.BURNED_AG_TOTAL_N.getKeyText(),
                GlobalState.SparsePool.BURNED_VOLATILIZED_AMOUNT_N.getKeyText()
        };
        // The same key array is reused after the loop as the list of sparse pools to write.
        for (String poolKeyText : poolKeyTexts) {
            gS.clearSparsePool(poolKeyText);
        }

        // A trace row is requested only for the cell whose index equals tracingCell.
        int tracingCell = -1;
        for (int iCell : where) {
            boolean emitTracingRow = iCell == tracingCell;

            // For an invalid cell burnAt changes nothing and returns all-zero results, so the sums
            // below add nothing for it.
            Map<GlobalState.SpatialPool, BurnResultsPoolData> burnResults = burnAt(iCell, burnFractions, volatilizedFractions, ageM, enableAutomaticSpatialReporting, gS, cdwMgr, sdwMgr, emitTracingHdr, emitTracingRow);
            if (emitTracingRow) {
                emitTracingHdr = false;
            }
            // Each sum runs over all six pool results. A cell listed twice in where is burned
            // twice and counted twice.
            totalBurnedN += burnResults.values().stream().map(pr -> pr.burnedAmountN).reduce(0.0d, Double::sum);
            double volatilizedFromCellN = burnResults.values().stream().map(pr -> pr.volatilizedAmountN).reduce(0.0d, Double::sum);
            totalVolatilizedN += volatilizedFromCellN;
            totalTransferredN += burnResults.values().stream().map(pr -> pr.transferredAmountN).reduce(0.0d, Double::sum);

            // --- record the volatilized N on the cell's cover species ---
            if (iCell < 0 || iCell >= gS.getCellCount() || (gS.getFidAt(iCell) <= 0 && gS.getFidAt(iCell) != -3)) {
                continue;
            }

            // Only cells that pass the same validity rule as burnAt get here: an index inside the
            // grid and a fid that is positive or exactly -3. The volatilized N goes to the day's
            // DISTURBANCE_N_OUT, and 1 is added to DISTURBANCE_N_OUT_CELLS, which counts the cells
            // burned that day.
            int iDay = clock.getZeroBasedDayOfYear();
            CoverSpecies curCover = gS.getCoverAt(iCell);
            curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay , 0, volatilizedFromCellN);
            curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);
        }

        // --- report totals and write the sparse pools ---

        String fracFmt = " %1$s={%2$s, %3$s}";
        // Builds one info line: the base details text, the three totals, then each table pool with
        // its {burn, volatilized} fractions in burnPools order.
        StringBuilder sb = new StringBuilder();
        sb.append("Applied ");
        sb.append(super.getDetailsText());
        sb.append(String.format(" totalBurnedN=%1$f", totalBurnedN));
        sb.append(String.format(" totalVolatilizedN=%1$f", totalVolatilizedN));
        sb.append(String.format(" totalTransferredN=%1$s", totalTransferredN));
        sb.append(" poolFractions={burn, volatilized}");
        for (BurnablePoolData bpd : burnPools ) {
            sb.append(String.format(fracFmt, bpd.burnablePool, burnFractions.get(bpd.burnablePool), volatilizedFractions.get(bpd.burnablePool)));
        }
        VelmaSimulatorEngine.anonLogger.info(sb.toString());

        // When all output is suppressed, the sparse pools keep this event's values until the next
        // apply clears them. Otherwise each pool present at the non-layered index is written to a
        // map file and then cleared.
        if (!gS.getAllOutputFileSuppression()) {
            int iLayer = SpatialDataWriter.NOT_LAYERED_LAYER_INDEX;
            for (String poolKeyText : poolKeyTexts) {
                Map<Integer, Float> sparsePool  =  gS.getSparseCells(poolKeyText, iLayer);
                // A key with no sparse data at this layer index is skipped without writing a file.
                if (null == sparsePool) continue;
                GlobalState.writeSpatialDataMapFile(gS, poolKeyText, iLayer, sparsePool, trimOutputToWatershedBoundary);
                gS.clearSparsePool(poolKeyText);
            }
        }
    }

    /**
     * Burns one cell, updates the global pools in place and returns one result per table pool. It
     * is static, so the caller supplies the fraction maps, and both maps must hold an entry for
     * every pool in burnPools. All pools are burned in a first pass and transfers are added in a
     * second, so N moved into detritus pools (which burn in the first pass) is not burned again in
     * the same call.
     */
    protected static Map<GlobalState.SpatialPool, BurnResultsPoolData> burnAt(int iCell,
                                                                Map<GlobalState.SpatialPool, Float> burnFractions,
                                                                Map<GlobalState.SpatialPool, Float> volatilizedFractions,
                                                                AgeModifier ageM,
                                                                boolean autoSpatialReporting,
                                                                GlobalState gS,
                                                                CellDataWriterManager cdwManager,
                                                                SpatialDataWriterManager sdwManager,
                                                                boolean emitTracingHdr, boolean emitTracingRow) {

        // Filled in advance with zeroed results, so both the early return and each later lookup by
        // pool always find an entry.
        Map<GlobalState.SpatialPool, BurnResultsPoolData> burnResults = new HashMap<>();
        for (BurnablePoolData bpd : burnPools) {
            burnResults.put(bpd.burnablePool, new BurnResultsPoolData());
        }

        // --- Check for valid location representing a real spot on the map (fid == -3 is accepted too) ---
        if (iCell < 0 || iCell >= gS.getCellCount() || (gS.getFidAt(iCell) <= 0 && gS.getFidAt(iCell) != -3)) {
            // Nothing is changed for a rejected cell. Only a warning is logged.
            VelmaSimulatorEngine.anonLogger.log(Level.WARNING, new StringBuilder("invalid location iCell=").append(iCell).append(" ignored.").toString());
            return burnResults;
        }

        CoverSpecies curCover = gS.getCoverAt(iCell);
        SoilParameters soil = gS.getSoilAt(iCell);
        for (BurnablePoolData bpd : burnPools) {
            BurnResultsPoolData poolResults = burnResults.get(bpd.burnablePool);

            SpatialData burnPoolN = gS.getSpatialDataPool(bpd.burnablePool);
            // C:N ratio of the cell's cover for this pool. Every C amount below is the N amount
            // times this ratio.
            double poolCtoN = curCover.getCtoN(bpd.burnablePool);

            // --- perform the burn to a layered or non-layered pool ---
            double burnPoolInitialN = burnPoolN.isLayered() ? burnPoolN.getLayeredSumDbl(iCell) : burnPoolN.getValueDbl(iCell, 0);
            double burnedAmountN = burnPoolInitialN * burnFractions.get(bpd.burnablePool);
            double burnPoolFinalN = burnPoolInitialN - burnedAmountN;

            // --- enforce seedling value by pool type ---
            double poolSeedlingValueN = 0.0d;
            // The seedling value is a floor the burn may not cross. For example, with initial 10,
            // fraction 0.8 and seedling 3, the plain burn gives 8 burned and a final of 2, which
            // is below 3, so the final becomes 3 and the burned amount 7. With initial 2 nothing
            // burns. Without a seedling value the floor stays 0.
            if (curCover.hasSeedlingValue(bpd.burnablePool)) {
                poolSeedlingValueN = curCover.getSeedlingValueN(bpd.burnablePool);
                if (burnPoolInitialN <= poolSeedlingValueN) {
                    burnPoolFinalN = burnPoolInitialN;
                    burnedAmountN = 0.0d;
                } else if (burnPoolFinalN < poolSeedlingValueN) {
                    burnPoolFinalN = poolSeedlingValueN;
                    burnedAmountN = burnPoolInitialN - burnPoolFinalN;
                }
            }
            poolResults.burnedAmountN = burnedAmountN;
            poolResults.burnedAmountC = burnedAmountN * poolCtoN;

            // --- now account for the volatilized fraction which dissipates ---
            double volatilizedAmountN = burnedAmountN * volatilizedFractions.get(bpd.burnablePool);
            // Volatilized N is a share of the burned amount. For example, 7 burned with fraction
            // 0.4 gives 2.8 volatilized and 4.2 left to transfer.
            poolResults.volatilizedAmountN = volatilizedAmountN;
            poolResults.volatilizedAmountC = volatilizedAmountN * poolCtoN;

            // and now determine how much "leaks" from this pool to the "other" pool
            double transferredAmountN = burnedAmountN - volatilizedAmountN;
            // The leftover is recorded only for rows with a recipient; the second pass adds it
            // there.
            if (null != bpd.transferPool) {
                poolResults.transferredAmountN = transferredAmountN;
                poolResults.transferredAmountC = transferredAmountN * poolCtoN;
            } else {
                // A row without a recipient must have a leftover of exactly zero. When this
                // throws, pools earlier in burnPools have already been updated for this cell.
                if (0 != transferredAmountN) {
                    // this would indicate an inconsistency in the construction of burnPools entries
                    String failMsg = String.format("FAIL: at iStep=%1$s iCell=%2$s transferAmount=%3$s but no transfer pool specified.", gS.getClock().getStep(), iCell, transferredAmountN);
                    throw new IllegalStateException(failMsg);
                }
            }

            if (burnPoolN.isLayered()) {
                for (int iLayer = 0; iLayer < gS.getLayerCount(); ++iLayer) {
                    // Each layer is reset to its root-value share of the old and burned totals,
                    // which equals its share of the new total. Layers are redistributed this way
                    // rather than scaled from their old values.
                    double layerPortionInitialN = burnPoolInitialN * curCover.getRootValue(iLayer, soil);
                    double layerPortionBurnedN = burnedAmountN * curCover.getRootValue(iLayer, soil);
                    double layerPortionFinalN = layerPortionInitialN - layerPortionBurnedN;
                    burnPoolN.setValue(iCell, iLayer, layerPortionFinalN);
                    if (null != bpd.deltaPool) {
                        SpatialData deltaPool = gS.getSpatialDataPool(bpd.deltaPool);
                        double poolDelta;
                        // The per-layer ratio equals the cell-wide burned fraction, because both
                        // parts use the same root value; for example, 4 of 10 burned keeps 60% of
                        // the delta. The delta becomes 0 when the pool ends exactly at its floor
                        // (0 without a seedling value) or when the layer's share is 0, which also
                        // avoids dividing by zero.
                        if ((burnPoolFinalN != poolSeedlingValueN) && layerPortionInitialN != 0.0d) {
                            poolDelta = deltaPool.getValueDbl(iCell, iLayer) * (1.0d - (layerPortionBurnedN / layerPortionInitialN));
                        } else {
                            poolDelta = 0.0d;
                        }
                        deltaPool.setValue(iCell, iLayer, poolDelta);
                    }
                }
            } else {
                // A non-layered pool holds its whole value in layer 0.
                burnPoolN.setValue(iCell, 0, burnPoolFinalN);
                if (null != bpd.deltaPool) {
                    SpatialData deltaPool = gS.getSpatialDataPool(bpd.deltaPool);
                    // Same scaling as the layered case. An empty pool zeroes the delta, with or
                    // without a seedling value, so the division is skipped.
                    double poolDelta = (burnPoolFinalN == poolSeedlingValueN || burnPoolInitialN == 0.0d) ? 0.0d : deltaPool.getValueDbl(iCell, 0) * (1.0d - (burnedAmountN / burnPoolInitialN));
                    deltaPool.setValue(iCell, 0, poolDelta);
                }
            }
        }

        // The second pass runs only after every pool has been burned. Each recipient gains its
        // source's burned minus volatilized N.
        for (BurnablePoolData bpd : burnPools) {
            if (null != bpd.transferPool) {
                BurnResultsPoolData poolResults = burnResults.get(bpd.burnablePool);
                double transferredAmountN = poolResults.transferredAmountN;

                // here we add the amount burned from the one pool to the other pool
                SpatialData transferRecipientPoolN = gS.getSpatialDataPool(bpd.transferPool);
                if (transferRecipientPoolN.isLayered()) {
                    for (int iLayer = 0; iLayer < gS.getLayerCount(); ++iLayer) {
                        // A layered recipient gets the transfer split by the same per-layer root
                        // values used for burning.
                        double layerPortionTransferredN = transferredAmountN * curCover.getRootValue(iLayer, soil);
                        transferRecipientPoolN.addToValue(iCell, iLayer, layerPortionTransferredN);
                    }
                } else {
                    transferRecipientPoolN.addToValue(iCell, 0, transferredAmountN);
                }
            }
        }

        // Cover age is replaced with the age modifier's result for the current age. This happens
        // once per valid cell, even when no N burned.
        int newAge = ageM.getModifiedAge(gS.getCoverAgeAt(iCell));
        gS.setCoverAgeAt(iCell, newAge);

        // These lookups rely on the four named pools being rows of burnPools. Values are cast to
        // float for the sparse pools and the day buffers.
        float burnedBiomassLeafC = (float) burnResults.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).burnedAmountC;
        float burnedBiomassAgStemC = (float) burnResults.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).burnedAmountC;
        float burnedDetritusLeafC = (float) burnResults.get(GlobalState.SpatialPool.DETRITUS_LEAF_N).burnedAmountC;
        float burnedDetritusAgStemC = (float) burnResults.get(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).burnedAmountC;
        float totalAshAmountN = 0.0f;   // ash amount is not computed; reported as zero

        // --- accumulate "above ground" portions of different values ---

        float totalAgBurnLostAmountN = burnPools.stream().filter(bpd -> bpd.isAboveGround).map(bpd -> (float) burnResults.get(bpd.burnablePool).burnedAmountN).reduce(0.0f, Float::sum);
        // The above-ground sums cover only the four isAboveGround rows (both biomass rows and both
        // detritus rows), while volatilized N sums all six pools.
        float totalAgBurnLostAmountC = burnPools.stream().filter(bpd -> bpd.isAboveGround).map(bpd -> (float) burnResults.get(bpd.burnablePool).burnedAmountC).reduce(0.0f, Float::sum);
        float totalVolatilizedAmountN = burnResults.values().stream().map(poolResults -> (float) poolResults.volatilizedAmountN).reduce(0.0f, Float::sum);

        // --- save "above ground" values to sparse pools ---

        // place burned-amount values into the appropriate spatial-data "sparse pool" (which ends up in data files)
        if (autoSpatialReporting) {
            // Written only when automatic spatial reporting is on. These are the same seven keys
            // that apply clears and writes, and ash is always 0.
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_BIOMASS_LEAF_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, burnedBiomassLeafC, true);
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_BIOMASS_AG_STEM_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, burnedBiomassAgStemC, true);
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_DETRITUS_LEAF_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, burnedDetritusLeafC, true);
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_DETRITUS_AG_STEM_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, burnedDetritusAgStemC, true);
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_ASH_AMOUNT_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 0.0f, true);
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_AG_TOTAL_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, totalAgBurnLostAmountN, true);
            gS.setSparsePoolValueAt(GlobalState.SparsePool.BURNED_VOLATILIZED_AMOUNT_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, totalVolatilizedAmountN, true);
        }
        // Unlike the sparse pools, this spatial pool is updated whatever the reporting flag is,
        // and addToValue accumulates across events on the same cell.
        SpatialData totalBurnedCpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BURNED_AG_TOTAL_C);
        totalBurnedCpool.addToValue(iCell, 0, totalAgBurnLostAmountC);

        // --- Now accumulate total amount lost by all pools (above-ground and below-ground portions).

        float totalBurnLostAmountN = burnResults.values().stream().map(poolResults -> (float) poolResults.burnedAmountN).reduce(0.0f, Float::sum);

        // record the values of key results in the data buffers for the burn event
        if (null != cdwManager) {
            // Skipped when no manager is given. DISTURBANCE_N_REMOVED receives the N burned from
            // all six pools, not only the above-ground ones, and every value goes to layer 0 of
            // the cell.
            ISimulatorClock clock = gS.getClock();
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, totalBurnLostAmountN);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_BIOMASS_LEAF_C, burnedBiomassLeafC);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_BIOMASS_AG_STEM_C, burnedBiomassAgStemC);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_DETRITUS_LEAF_C, burnedDetritusLeafC);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_DETRITUS_AG_STEM_C, burnedDetritusAgStemC);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_ASH_AMOUNT_N, 0.0d);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_AG_TOTAL_N, totalAgBurnLostAmountN);
            cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_VOLATILIZED_AMOUNT_N, totalVolatilizedAmountN);
        }

        if (emitTracingRow) {
            if (emitTracingHdr) {
                // Header columns: clock fields and iCell, six columns per table row in burnPools
                // order, then the buffer, spatial-pool and sparse-pool values. It is logged at
                // FINEST, so it appears only when the logger level allows.
                StringBuilder sb = new StringBuilder();
                sb.append("Loop");
                sb.append(",Step");
                sb.append(",Year");
                sb.append(",Jday");
                sb.append(",iCell");
                for (BurnablePoolData bpd : burnPools) {
                    sb.append(new StringBuilder(",").append(bpd.burnablePool).append(" burnedAmountN").toString());
                    sb.append(new StringBuilder(",").append(bpd.burnablePool).append(" burnedAmountC").toString());
                    sb.append(new StringBuilder(",").append(bpd.burnablePool).append(" volatilizedAmountN").toString());
                    sb.append(new StringBuilder(",").append(bpd.burnablePool).append(" volatilizedAmountC").toString());
                    sb.append(new StringBuilder(",").append(bpd.burnablePool).append(" transferredAmountN").toString());
                    sb.append(new StringBuilder(",").append(bpd.burnablePool).append(" transferredAmountC").toString());
                }
                sb.append(",CellDataWriter DISTURBANCE_N_REMOVED totalBurnLostAmountN");
                sb.append(",CellDataWriter BURNED_BIOMASS_LEAF_C burnedBiomassLeafC");
                sb.append(",CellDataWriter BURNED_BIOMASS_AG_STEM_C burnedBiomassAgStemC");
                sb.append(",CellDataWriter BURNED_DETRITUS_LEAF_C burnedDetritusLeafC");
                sb.append(",CellDataWriter BURNED_DETRITUS_AG_STEM_C burnedDetritusAgStemC");
                sb.append(",CellDataWriter BURNED_ASH_AMOUNT_N totalAshAmountN");
                sb.append(",CellDataWriter BURNED_AG_TOTAL_N totalAgBurnLostAmountN");
                sb.append(",CellDataWriter BURNED_VOLATILIZED_AMOUNT_N totalVolatilizedAmountN");
                sb.append(",SpatialPool BURNED_AG_TOTAL_C burnedBiomassLeafC");
                sb.append(",SparsePool BURNED_BIOMASS_LEAF_C burnedBiomassLeafC");
                sb.append(",SparsePool BURNED_BIOMASS_AG_STEM_C burnedBiomassAgStemC");
                sb.append(",SparsePool BURNED_DETRITUS_LEAF_C burnedDetritusLeafC");
                sb.append(",SparsePool BURNED_DETRITUS_AG_STEM_C burnedDetritusAgStemC");
                sb.append(",SparsePool BURNED_ASH_AMOUNT_N totalAshAmountN");
                sb.append(",SparsePool BURNED_AG_TOTAL_N totalAgBurnLostAmountN");
                sb.append(",SparsePool BURNED_VOLATILIZED_AMOUNT_N totalVolatilizedAmountN");
                VelmaSimulatorEngine.anonLogger.finest(sb.toString());
            }
            ISimulatorClock clock = gS.getClock();
            // Values are appended in the same positional order as the header columns. The two ash
            // columns are written as a literal 0.0.
            StringBuilder sb = new StringBuilder();
            sb.append(clock.getLoop());
            sb.append(new StringBuilder(",").append(clock.getStep()).toString());
            sb.append(new StringBuilder(",").append(clock.getYear()).toString());
            sb.append(new StringBuilder(",").append(clock.getDayOfYear()).toString());
            sb.append(new StringBuilder(",").append(iCell).toString());
            for (BurnablePoolData bpd : burnPools) {
                sb.append(new StringBuilder(",").append(burnResults.get(bpd.burnablePool).burnedAmountN).toString());
                sb.append(new StringBuilder(",").append(burnResults.get(bpd.burnablePool).burnedAmountC).toString());
                sb.append(new StringBuilder(",").append(burnResults.get(bpd.burnablePool).volatilizedAmountN).toString());
                sb.append(new StringBuilder(",").append(burnResults.get(bpd.burnablePool).volatilizedAmountC).toString());
                sb.append(new StringBuilder(",").append(burnResults.get(bpd.burnablePool).transferredAmountN).toString());
                sb.append(new StringBuilder(",").append(burnResults.get(bpd.burnablePool).transferredAmountC).toString());
            }
            sb.append(new StringBuilder(",").append(totalBurnLostAmountN).toString());
            sb.append(new StringBuilder(",").append(burnedBiomassLeafC).toString());
            sb.append(new StringBuilder(",").append(burnedBiomassAgStemC).toString());
            sb.append(new StringBuilder(",").append(burnedDetritusLeafC).toString());
            sb.append(new StringBuilder(",").append(burnedDetritusAgStemC).toString());
            sb.append(",0.0");   // totalAshAmountN
            sb.append(new StringBuilder(",").append(totalAgBurnLostAmountN).toString());//totalAgBurnLostAmountN
            sb.append(new StringBuilder(",").append(totalVolatilizedAmountN).toString());
            sb.append(new StringBuilder(",").append(totalAgBurnLostAmountC).toString());
            sb.append(new StringBuilder(",").append(burnedBiomassLeafC).toString());
            sb.append(new StringBuilder(",").append(burnedBiomassAgStemC).toString());
            sb.append(new StringBuilder(",").append(burnedDetritusLeafC).toString());
            sb.append(new StringBuilder(",").append(burnedDetritusAgStemC).toString());
            sb.append(",0.0");   // totalAshAmountN
            sb.append(new StringBuilder(",").append(totalAgBurnLostAmountN).toString());//totalAgBurnLostAmountN
            sb.append(new StringBuilder(",").append(totalVolatilizedAmountN).toString());

            VelmaSimulatorEngine.anonLogger.finest(sb.toString());
        }

        // apply sums the per-pool amounts in this map into its event totals.
        return burnResults;
    }
}
