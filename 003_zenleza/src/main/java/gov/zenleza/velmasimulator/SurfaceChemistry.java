package gov.zenleza.velmasimulator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chemistry of the soil surface, run for each cell after the cell's water balance and runoff.
 * A pool on the surface dissolves into the water that reaches the surface during the step: the
 * water infiltrating into the top layer (Water_Infiltration) and the surface lateral outflow. The
 * share carried by infiltration enters the top soil layer; the share carried by the surface
 * outflow moves to the lower neighbours, split by slope as all lateral flows are.
 */
public final class SurfaceChemistry {

	/**
	 * The stepState key under which the engine totals, over the delineated cells, the nitrogen
	 * entering the soil during the step.
	 */
	private static final String TOTAL_NIN_VERTICAL_TRANSFER_KEY = "TOTAL_NIN_VERTICAL_TRANSFER";

	/**
	 * The solubility (g/L) of a surface chemical at a cell: the most of it one mm of water
	 * (1 L/m2) can carry, in g/m2.
	 */
	public interface SolubilityCoefficientProvider {
		double getValue(int iCell, GlobalState gS);
	}

	private SurfaceChemistry() {
	}

	/**
	 * Dissolves a contaminant's surface pool into the cell's surface water: the dissolved amount
	 * (at most solubility &times; water) enters layer 0 of the layered pool in proportion to the
	 * infiltration and moves to the lower neighbours' surface pools in proportion to the surface
	 * outflow. What moves from a non-channel cell into a channel cell is added to the day's surface
	 * loss, and the amount moved is buffered for the cell writers under lateralOutKeyText.
	 * <p>
	 * A contributor (dependency) cell instead replays the lateral out recorded in the dependency
	 * data for it, sent to the neighbour along its flow direction.
	 */
	public static void updateSurfacePool(int iCell, VelmaSimulatorEngine simEngine,
			SpatialData surfacePool, SpatialData layeredPool, TemporalData dailySurfaceLoss,
			SolubilityCoefficientProvider solubility, LocalStepState stepState,
			String lateralOutKeyText, boolean isDependencyCell) {

		final GlobalState gS = simEngine.getGlobalState();
		final ISimulatorClock clock = gS.getClock();

		if (isDependencyCell) {
			// The column text takes a 1-based layer number; the surface has one layer.
			String colText = simEngine.cellWriterMgr.getDayBufferColumnText(gS.getOutletI(), lateralOutKeyText, 1);
			double recordedLateralOut = gS.dependencyData.GetDataValue(colText, iCell, clock.getStep());
			if (recordedLateralOut > 0.0) {
				int kDirection = gS.getFdirAt(iCell);
				int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);
				if ((iAdjacent != -1) && (stepState.cellWw > 0.0) && (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent))) {
					double share = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(kDirection) / stepState.cellWw;
					surfacePool.addToValue(iAdjacent, 0, recordedLateralOut * share);
				}
			}
			return;
		}

		final double infiltration = gS.getValueAt(GlobalState.SpatialPool.WATER_INFLOW.getKeyText(), iCell, 0);
		final double surfaceOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
		final double water = Math.max(0.0, infiltration) + Math.max(0.0, surfaceOutflow);
		final double surfaceAmount = surfacePool.getValueDbl(iCell, 0);

		double lateralMoved = 0.0;
		if ((water > 0.0) && (surfaceAmount > 0.0)) {
			// g/L times mm (L/m2) gives g/m2.
			double dissolved = Math.min(surfaceAmount, Math.max(0.0, solubility.getValue(iCell, gS)) * water);
			double toLayer = dissolved * Math.max(0.0, infiltration) / water;
			SpatialData.transferValue(iCell, 0, surfacePool, iCell, 0, layeredPool, toLayer);

			double[] movedAndLoss = moveDownslope(gS, iCell, stepState.cellWw, surfacePool, 0, dissolved - toLayer);
			lateralMoved = movedAndLoss[0];
			dailySurfaceLoss.addToValue(clock.getZeroBasedDayOfYear(), 0, movedAndLoss[1]);
		}
		simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, 0, lateralOutKeyText, lateralMoved);
	}

	/**
	 * Moves a delineated cell's surface NH4 and NO3, which dissolve entirely in any water, into the
	 * top layer with the infiltration and to the lower neighbours with the surface outflow. The
	 * nitrogen entering the cell's soil during the step, the atmospheric deposition (which the
	 * soil process adds to layer 0) and the surface N infiltrated here, is added to the step's
	 * total under {@link #TOTAL_NIN_VERTICAL_TRANSFER_KEY}.
	 */
	public static void updateCellNin(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		final GlobalState gS = simEngine.getGlobalState();
		final ISimulatorClock clock = gS.getClock();

		final double infiltration = Math.max(0.0, gS.getValueAt(GlobalState.SpatialPool.WATER_INFLOW.getKeyText(), iCell, 0));
		final double surfaceOutflow = Math.max(0.0, gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0));
		final double water = infiltration + surfaceOutflow;

		double addedNin = gS.getNinAt(iCell, clock);
		if (water > 0.0) {
			addedNin += dissolveSurfaceN(gS, iCell, stepState.cellWw, GlobalState.SpatialPool.SURFACE_NH4, GlobalState.SpatialPool.NH4, infiltration / water);
			addedNin += dissolveSurfaceN(gS, iCell, stepState.cellWw, GlobalState.SpatialPool.SURFACE_NO3, GlobalState.SpatialPool.NO3, infiltration / water);
		}
		stepState.setDouble(TOTAL_NIN_VERTICAL_TRANSFER_KEY, stepState.getDouble(TOTAL_NIN_VERTICAL_TRANSFER_KEY) + addedNin);
	}

	/**
	 * A contributor cell has no soil processes here: when the dependency data records surface
	 * outflow from it for this step, its surface NH4 and NO3 move with that water to its lower
	 * neighbours.
	 */
	public static void updateDependentCellSurfaceNin(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		final GlobalState gS = simEngine.getGlobalState();
		if (gS.dependencyData.GetQSout(iCell, gS.getClock().getStep()) > 0.0) {
			dissolveSurfaceN(gS, iCell, stepState.cellWw, GlobalState.SpatialPool.SURFACE_NH4, GlobalState.SpatialPool.NH4, 0.0);
			dissolveSurfaceN(gS, iCell, stepState.cellWw, GlobalState.SpatialPool.SURFACE_NO3, GlobalState.SpatialPool.NO3, 0.0);
		}
	}

	/**
	 * Moves the infiltrated fraction of a surface N pool into layer 0 of its soil pool and the rest
	 * downslope.
	 *
	 * @return the amount that entered the soil
	 */
	private static double dissolveSurfaceN(GlobalState gS, int iCell, double ww,
			GlobalState.SpatialPool surfacePoolInfo, GlobalState.SpatialPool soilPoolInfo, double infiltratedFraction) {
		SpatialData surfacePool = gS.getSpatialDataPool(surfacePoolInfo);
		double amount = surfacePool.getValueDbl(iCell, 0);
		if (amount <= 0.0) {
			return 0.0;
		}
		double toSoil = SpatialData.transferValue(iCell, 0, surfacePool, iCell, 0, gS.getSpatialDataPool(soilPoolInfo), amount * infiltratedFraction);
		moveDownslope(gS, iCell, ww, surfacePool, 0, amount - toSoil);
		return toSoil;
	}

	/**
	 * The lower neighbours in the same catchment that a cell's lateral flows reach, each with its
	 * share: the slope to it over ww, the cell's total slope to all its lower neighbours.
	 *
	 * @return {neighbour cell index --> share}; empty when ww is not positive
	 */
	static Map<Integer, Double> getDownslopeShares(GlobalState gS, int iCell, double ww) {
		Map<Integer, Double> shares = new LinkedHashMap<Integer, Double>();
		if (ww <= 0.0) {
			return shares;
		}
		for (int kDirection = 1; kDirection <= 8; kDirection++) {
			int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);
			if ((iAdjacent != -1)
					&& gS.areCellsInSameCatchment(iCell, iAdjacent, kDirection)
					&& (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent))) {
				shares.put(iAdjacent, (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(kDirection) / ww);
			}
		}
		return shares;
	}

	/**
	 * @return true when the move from iCell into iAdjacent enters the stream channel: iCell's flow
	 * accumulation (in log) is below the channel threshold cht and iAdjacent's is not.
	 */
	static boolean isChannelEntry(GlobalState gS, int iCell, int iAdjacent) {
		return (Math.log(gS.getFaccAt(iCell)) < gS.cht) && (Math.log(gS.getFaccAt(iAdjacent)) >= gS.cht);
	}

	/**
	 * Moves amount from a cell's pool layer to the same layer of its lower neighbours by their
	 * downslope shares.
	 *
	 * @return {amount moved, of it the amount that entered the stream channel}
	 */
	private static double[] moveDownslope(GlobalState gS, int iCell, double ww, SpatialData pool, int iLayer, double amount) {
		double moved = 0.0;
		double loss = 0.0;
		if (amount <= 0.0) {
			return new double[] { moved, loss };
		}
		for (Map.Entry<Integer, Double> share : getDownslopeShares(gS, iCell, ww).entrySet()) {
			int iAdjacent = share.getKey();
			double transferred = SpatialData.transferValue(iCell, iAdjacent, iLayer, pool, amount * share.getValue());
			moved += transferred;
			if (isChannelEntry(gS, iCell, iAdjacent)) {
				loss += transferred;
			}
		}
		return new double[] { moved, loss };
	}
}
