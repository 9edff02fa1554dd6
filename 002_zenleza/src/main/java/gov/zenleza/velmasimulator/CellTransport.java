/*
 * Moves a chemical pool's amount out of one cell layer for one step. The amount is split between
 * lower neighbouring cells and the layers above and below, in the same proportions as that layer's
 * lateral and vertical water flows. doTransportCellLayer does the moving through
 * SpatialData.transferValue and returns the actual amounts in a CellLayerTransportState.
 * Dependency cells instead replay a recorded lateral outflow toward their one flow-direction
 * neighbour. When enabled in the global state, a float mass balance compares the pool before the
 * moves with what remains plus what moved, counting failures and optionally halting.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.MethodResult;
import gov.zenleza.velmautils.Utils;

import java.util.HashMap;
import java.util.Map;

public class CellTransport {

    /**
     * The literal is a float widened to double, so the tolerance is the float nearest 1e-6, not
     * exactly 1e-6.
     */
    public static final double BALANCE_DIFFERENCE_EPSILON_FLT = 1.0e-6f;
    private static final double BALANCE_VALUE_MIN_TS = 1e-24;
    
    /**
     * Returns ERROR when the relative change from valueT1 to valueT2 exceeds the tolerance,
     * otherwise OK; a negative iLayer leaves the layer out of the message.
     */
    private static MethodResult checkBalance(String prefix, int iCell, int iLayer, float valueT1, float valueT2, VelmaSimulatorEngine simEngine) {
        // When both values are tiny (or negative) they become zero, so 0/0 gives NaN, the NaN
        // comparison below is false, and the result is OK; a zero valueT1 with a larger valueT2
        // gives Infinity and fails.
        if (valueT1 < BALANCE_VALUE_MIN_TS && valueT2 < BALANCE_VALUE_MIN_TS) {
            valueT1 = 0.0f;
            valueT2 = 0.0f;
        }
        // Example: valueT1=100, valueT2=100.0002 gives about 2e-6, above the tolerance, so ERROR.
        float diffFraction = Math.abs((valueT1 - valueT2) / valueT1); // always positive fraction difference
        if (diffFraction > BALANCE_DIFFERENCE_EPSILON_FLT) {
            StringBuilder sb = new StringBuilder("FAIL!");
            if (!Utils.isNullOrEmpty(prefix)) {
                sb.append(" " + prefix);
            }
            sb.append(" iStep=" + simEngine.getGlobalState().getClock().getStep());
            sb.append(" iCell=" + iCell);
            if (iLayer >= 0) {
                sb.append(" iLayer=" + iLayer);
            }
            sb.append(" valueT1=" + valueT1);
            sb.append(" valueT2=" + valueT2);
            sb.append(" diffFraction=" + diffFraction);
            sb.append(" is greater than allowed float-epsilon=" + BALANCE_DIFFERENCE_EPSILON_FLT);
            return new MethodResult(MethodResult.FailLevel.ERROR, sb.toString());
        }

        return new MethodResult(MethodResult.FailLevel.OK, "");
    }
    
    /**
     * Logs and throws when a positive amount would move past the edge layer given as trapLayer;
     * callers pass 0 for upward moves and the last layer index for downward moves, so no transfer
     * is attempted into a layer that does not exist.
     */
    private static void throwOnInvalidVerticalTransport(String suffix, ISimulatorClock clock, SpatialData pool, int iCell, int iLayer, int trapLayer, double verticalAmount) {
        if ((verticalAmount > 0.0) && (iLayer == trapLayer)) {
            StringBuilder sbFail = new StringBuilder("FAIL! invalid vertical transfer");
            sbFail.append("  " + suffix);
            sbFail.append(": step=" + clock.getStep());
            sbFail.append(" pool=" + pool.getKeyText());
            sbFail.append(" iCell=" + iCell);
            sbFail.append(" iLayer=" + iLayer);
            sbFail.append(" verticalAmount=" + verticalAmount);
            VelmaSimulatorEngine.anonLogger.severe(sbFail.toString());
            throw new IllegalStateException(sbFail.toString());
        }
    }
    
    /**
     * Result of one cell-layer transport; the constructor copies the map it is given, so later
     * changes to the caller's map do not reach it.
     */
    public static class CellLayerTransportState {
        public final double lateralMoveAmount;
        /**
         * Keyed by adjacent cell index, holding the amount actually moved to that cell.
         */
        public final Map<Integer, Double> adjMoveAmounts;
        public final double lossAmount;
        public final double verticalDelta;

        public CellLayerTransportState(double _lateralMoveAmount, Map<Integer, Double> _adjMoveAmounts, double _lossAmount, double _verticalDelta) {
            lateralMoveAmount = _lateralMoveAmount;
            lossAmount = _lossAmount;
            adjMoveAmounts = new HashMap<>(_adjMoveAmounts);
            verticalDelta = _verticalDelta;
        }
    }

    public static CellLayerTransportState doTransportCellLayer(int iCell, int iLayer, double ww, double lossFraction
            , SpatialData chemPool, VelmaSimulatorEngine simEngine
            , LocalStepState stepState
            , String cdwLateralOutKeyText, boolean isDependencyCell
            ) {
        if (lossFraction < 0.0) {
            String failFmt = "FAIL! negative lossFraction=%1$s iCell=%2$s iLayer=%3$s isDependency=%4$s chemPool=%5$s";
            String failMsg = String.format(failFmt,
                    lossFraction,
                    iCell,
                    iLayer,
                    isDependencyCell,
                    chemPool.getKeyText()
            );
            throw new IllegalStateException(failMsg);
        }

        final GlobalState gS = simEngine.getGlobalState();
        final ISimulatorClock clock = gS.getClock();

        // Captured before any transfer so the balance check can compare against it; dependency
        // cells start from zero because they skip that check.
        float fPoolT1 = (isDependencyCell) ? 0.0f : chemPool.getValueFlt(iCell, iLayer);

        Map<Integer, Double> adjMoveAmounts = new HashMap<>();
        double lossAmount = 0.0;
        double verticalDelta = 0.0;

        if (isDependencyCell) {
            int iStep = clock.getStep();

            // get outlet lateral-out from this cell
            int iOutlet = gS.getOutletI();
            // The recorded column is looked up under the outlet's index with the one-based layer
            // number iLayer + 1.
            String lateralOutColText = simEngine.cellWriterMgr.getDayBufferColumnText(iOutlet, cdwLateralOutKeyText, iLayer + 1);
            double lateralMoveAmount = gS.dependencyData.GetDataValue(lateralOutColText, iCell, iStep);
            // Only the single neighbour given by the flow direction receives the amount; nothing
            // moves vertically or counts as loss on this path.
            if (lateralMoveAmount > 0.0) {
                // move some of recorded lateral-out amount to adjacent cell
                double iCellDem = gS.getDemAt(iCell); // this cell's elevation
                int kDirection = gS.getFdirAt(iCell);
                int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);

                final double adjDemDiffWw = (iCellDem - gS.getDemAt(iAdjacent)) / gS.dd(kDirection) / ww; // weighted **slope** to adjacent cell
                final double expectTransfer = lateralMoveAmount * adjDemDiffWw;
                final double actualTransfer = SpatialData.transferValue(iCell, iAdjacent, iLayer, chemPool, expectTransfer);
                adjMoveAmounts.put(iAdjacent, actualTransfer);
            }
            // Unlike the normal path, this returns the recorded lateral amount rather than the
            // transferred amount.
            return new CellLayerTransportState(lateralMoveAmount, adjMoveAmounts, lossAmount, verticalDelta);
        }

        final double totalPoolAmount = chemPool.getValueDbl(iCell, iLayer);  // get total available for movement, and scale/partition by water movement fraction
        // Caps the movable amount at the whole pool for a non-negative pool: pool 10 with
        // lossFraction 1.5 gives min(10, 15) = 10.
        final double totalCanMoveAmount = Math.min(totalPoolAmount, totalPoolAmount * lossFraction);

        // move fractions are limited to 1.0, normalized across all water movements (lateral & vD+vU)
        final double waterStored = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
        final double lateralWaterFlow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
        final double verticalDownFlow = gS.vdf[iCell][iLayer];
        final double verticalUpFlow = gS.vuf[iCell][iLayer];
        final double verticalWaterFlow = verticalDownFlow + verticalUpFlow;
        
        final double totalWaterFlow = lateralWaterFlow + verticalWaterFlow;
        // Stored water of zero or less means nothing moves, which also avoids dividing by zero.
        final double totalMoveFraction = (waterStored <= 0.0)
                ? 0.0
                : Math.min(totalWaterFlow / waterStored, 1.0); // lateral+vertical water flow, as fraction of stored water

        // Example: stored 4, lateral 1, down 1, up 0 gives fraction 0.5; with pool 10 and
        // lossFraction 1 this is 5, split below into lateral 2.5 and vertical 2.5, all of it
        // downward.
        final double totalMoveAmount = totalCanMoveAmount * totalMoveFraction; // total chem amount fraction, partitioned after wateflow, as fraction of stored water

        final double lateralMoveFraction = (totalWaterFlow <= 0.0)
                ? 0.0
                : Math.min(lateralWaterFlow / totalWaterFlow, 1.0); // lateral water flow as fraction of lateral+vertical waterFlow
        final double lateralMoveAmount = totalMoveAmount * lateralMoveFraction; // partition lateral total water+chem flow, as fraction of total water+chem flow
        // Taking the remainder rather than a second fraction keeps lateral plus vertical equal to
        // the total.
        final double verticalMoveAmount = (totalWaterFlow <= 0.0) ? 0.0 : totalMoveAmount - lateralMoveAmount;

        final double verticalDownFraction = (verticalMoveAmount <= 0.0 || verticalWaterFlow <= 0.0)
                ? 0.0
                : Math.min(verticalDownFlow / verticalWaterFlow, 1.0);
        final double verticalDownAmount = verticalMoveAmount * verticalDownFraction;   // partition vertical total water+chem flow, as fraction of vertical waterFlow
        // The remainder again, so up plus down equals the vertical amount.
        final double verticalUpAmount = (verticalMoveAmount <= 0.0 || verticalWaterFlow <= 0.0) 
                ? 0.0 // no amount moves up, if no water or chem to move
                : verticalMoveAmount - verticalDownAmount; // partition vertical total water+chem flow, as fraction of vertical waterFlow

        double totalActualLateralMoveAmount = 0.0;
        if (lateralMoveAmount > 0.0) {
            // Directions 1 to 8 are the eight neighbours; a cell off the grid, in another
            // catchment, or not lower than this one gets nothing.
            for (int kDirection = 1; kDirection <= 8; kDirection++) {
                final int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);
                if (iAdjacent != -1
                        && gS.areCellsInSameCatchment(iCell, iAdjacent, kDirection) // need to stay in the same catchment
                        && gS.getDemAt(iCell) > gS.getDemAt(iAdjacent) // AND adjacent must be lower than us
                        ) {
                    // ww divides the slope, so the expected transfers add up to lateralMoveAmount
                    // only when ww equals the sum of the qualifying slopes.
                    final double adjDemDiffWw = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(kDirection) / ww; // weighted **slope** to adjacent cell
                    final double expectTransfer = lateralMoveAmount * adjDemDiffWw;
                    final double actualTransfer = SpatialData.transferValue(iCell, iAdjacent, iLayer, chemPool, expectTransfer);
                    // The returned actual amount is summed, not the expected one, because the
                    // transfer may move a different amount than asked.
                    totalActualLateralMoveAmount += actualTransfer;
                    adjMoveAmounts.put(iAdjacent, actualTransfer);

                    // Compares natural logs of flow accumulation against the threshold; the
                    // transfer still happens and is only also counted as loss.
                    if (Math.log(gS.getFaccAt(iCell)) < gS.cht && Math.log(gS.getFaccAt(iAdjacent)) >= gS.cht) {
                        // we have moved to the start of the channel - we are now entering the stream channel
                        // channel-loss handled here
                        lossAmount += actualTransfer;
                    }
                }
            }
        }

        // Read after the lateral moves so verticalDelta reflects only the vertical transfers.
        final double preVerticalPoolAmount = chemPool.getValueDbl(iCell, iLayer);
        double totalActualVerticalMoveAmount = 0.0;
        if (verticalMoveAmount > 0.0) {
            if (verticalUpAmount > 0.0) {
                throwOnInvalidVerticalTransport("above top Layer", clock, chemPool, iCell, iLayer, 0, verticalUpAmount);
                final double actualVerticalUpAmount = SpatialData.transferValue(iCell, iLayer, chemPool, iCell, iLayer - 1, chemPool, verticalUpAmount);
                totalActualVerticalMoveAmount += actualVerticalUpAmount;
            }
            if (verticalDownAmount > 0.0) {
                throwOnInvalidVerticalTransport("below bottom Layer", clock, chemPool, iCell, iLayer, gS.getLayerCount() - 1, verticalDownAmount);
                final double actualVertialDownAmount = SpatialData.transferValue(iCell, iLayer, chemPool, iCell, iLayer + 1, chemPool, verticalDownAmount);
                totalActualVerticalMoveAmount += actualVertialDownAmount;
            }
            // Measured from the pool itself rather than from the summed transfer results.
            verticalDelta = preVerticalPoolAmount - chemPool.getValueDbl(iCell, iLayer);
        }

        if (gS.isTransportBalanceCheckEnabled()) {
            // after transfer, pool should not have lost more than the move-amounts, accounting for rounding
            float fPoolT2 = (float)totalActualLateralMoveAmount + chemPool.getValueFlt(iCell, iLayer) + (float)totalActualVerticalMoveAmount;
            MethodResult mres = checkBalance("transport mass imbalance: pool=" + chemPool.getKeyText(), iCell, iLayer, fPoolT1, fPoolT2, simEngine);
            if (mres.getLevel() != MethodResult.FailLevel.OK) {
                // Failures are counted even when the run is not halted.
                gS.incrementTransportBalanceCheckFailedCount();
                if (gS.haltOnTransportBalanceCheckFail()) {
                    throw new IllegalStateException(mres.getText());
                }
            }
        }
        

        // The lateral total is what transferValue actually moved, summed over all receiving
        // neighbours.
        return new CellLayerTransportState(totalActualLateralMoveAmount, adjMoveAmounts, lossAmount, verticalDelta);
    }
    
}
