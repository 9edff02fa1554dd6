package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One day's water drains. The engine applies it cell by cell, after each cell's vertical water
 * balance and before its runoff: at a drain's inlet cell, part of the surface water (standing
 * water and surface lateral outflow) is removed and handed to the outlet cells as vertical water
 * addition, which they take in when their own turn comes later in the step. Removed water that no
 * outlet receives leaves the watershed.
 */
public class WaterDrainDisturbance implements IDisturbance {

	protected Calendar when;

	/**
	 * The drains by inlet cell, so the per-cell apply finds a cell's drains at once.
	 */
	private Map<Integer, List<WaterDrainRecord>> drainsByInlet = new HashMap<Integer, List<WaterDrainRecord>>();
	private int drainCount;

	public WaterDrainDisturbance(Calendar when, List<WaterDrainRecord> drains) {
		if (when == null) {
			throw new IllegalArgumentException("Calendar argument is null.");
		}
		// Only the date fields are copied, as the other disturbances do.
		this.when = Calendar.getInstance();
		this.when.set(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		for (WaterDrainRecord wdr : drains) {
			drainsByInlet.computeIfAbsent(wdr.getInlet(), k -> new ArrayList<WaterDrainRecord>()).add(wdr);
		}
		drainCount = drains.size();
	}

	public String getDisturbanceNameText() {
		return "Water Drain Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(getDisturbanceNameText());
		sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
		sb.append(String.format(" for %1$s drains at %2$s inlet cells", drainCount, drainsByInlet.size()));
		return sb.toString();
	}

	/**
	 * Applies the drains whose inlet is the given cell.
	 * <br>For each drain the water removed is its fraction of the cell's standing water plus
	 * surface lateral outflow, at most its capacity. Both are reduced in proportion, so the water
	 * the cell sends on to its lower neighbours shrinks with the removal. Each outlet gets its
	 * fraction of the removed water as vertical water addition; the rest is counted as water
	 * leaving the watershed from the inlet cell. The removed water is also added to the engine's
	 * totalWaterRemovedByChannelInletCell, which the runoff of a channel cell is corrected by.
	 */
	public void apply(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine,
			CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		List<WaterDrainRecord> cellDrains = drainsByInlet.get(iCell);
		if (cellDrains == null) {
			return;
		}
		GlobalState gS = simEngine.getGlobalState();
		SpatialData standingWater = gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER);
		SpatialData surfaceOutflow = gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW);
		SpatialData waterAddition = gS.getSpatialDataPool(GlobalState.SpatialPool.VERTICAL_WATER_ADDITION);

		for (WaterDrainRecord wdr : cellDrains) {
			double standing = Math.max(0.0, standingWater.getValueDbl(iCell, 0));
			double outflow = Math.max(0.0, surfaceOutflow.getValueDbl(iCell, 0));
			double available = standing + outflow;
			double removed = available * wdr.getTotalWaterRemovedFraction();
			if (wdr.hasCapacityThreshold()) {
				removed = Math.min(removed, wdr.getCapacityThreshold());
			}
			if (removed <= 0.0) {
				continue;
			}
			double remainingShare = 1.0 - (removed / available);
			standingWater.setValue(iCell, 0, standing * remainingShare);
			surfaceOutflow.setValue(iCell, 0, outflow * remainingShare);

			double delivered = 0.0;
			for (int i = 0; i < wdr.getNumberOfOutlets(); i++) {
				WaterDrainRecord.WaterDrainOutlet outlet = wdr.getOutlet(i);
				if (outlet.hasOutletIndex()) {
					double outletAmount = removed * outlet.getOutletFraction();
					waterAddition.addToValue(outlet.getOutletIndex(), 0, outletAmount);
					delivered += outletAmount;
				}
			}
			if (removed > delivered) {
				gS.addToCellWatershedTransferOut(iCell, removed - delivered);
			}
			// computeRunoff reads this for channel cells only.
			simEngine.totalWaterRemovedByChannelInletCell += removed;
		}
	}

	@Override
	public boolean isSameDate(Calendar other) {
		return (other != null) && SimulatorClock.isSameDay(when, other);
	}

	@Override
	public Calendar getWhen() {
		return when;
	}
}
