package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Deposits, on one day, the amounts that the cells' calendars give for that day onto one surface
 * spatial data pool, e.g. SURFACE_NH4.
 */
public class SurfaceDepositionDisturbance extends BasicDisturbance {

	private String targetSurfacePoolName;
	private Map<Integer, CellValuesCalendar> cellDepositionValues;
	private List<ISpatialDataProvider> availableSpatialDataProviders = null;

	/**
	 * @param when the day of the deposition
	 * @param targetSurfacePoolName the key text of the pool that receives the amounts
	 * @param cellDepositionValues the deposition calendars, by cell index
	 */
	public SurfaceDepositionDisturbance(Calendar when, String targetSurfacePoolName, Map<Integer, CellValuesCalendar> cellDepositionValues) {
		super(when, new ArrayList<Integer>(cellDepositionValues.keySet()), null);
		this.targetSurfacePoolName = targetSurfacePoolName;
		this.cellDepositionValues = cellDepositionValues;
	}

	/**
	 * The pool is looked up among these providers first, then in the global state.
	 */
	public void setSpatialDataProvider(List<ISpatialDataProvider> availablePoolProviders) {
		this.availableSpatialDataProviders = availablePoolProviders;
	}

	@Override
	public String getDisturbanceNameText() {
		return "Surface Deposition Disturbance";
	}

	@Override
	public String getDetailsText() {
		return new StringBuilder(super.getDetailsText()).append(" onto pool ").append(targetSurfacePoolName).toString();
	}

	@Override
	public void apply(ISimulatorClock clock, GlobalState gS, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		SpatialData targetPool = getTargetPool(gS);
		if (targetPool == null) {
			VelmaSimulatorEngine.anonLogger.warning(new StringBuilder("FAIL! ").append(getDisturbanceNameText())
					.append(" cannot find target pool=\"").append(targetSurfacePoolName).append("\"").toString());
			return;
		}
		int year = when.get(Calendar.YEAR);
		int jDay = when.get(Calendar.DAY_OF_YEAR);
		double totalDeposited = 0.0;
		int depositCellCount = 0;
		for (int iCell : where) {
			Float amount = cellDepositionValues.get(iCell).getValue(year, jDay);
			// A cell whose calendar has no value for this day receives nothing.
			if (amount == null) {
				continue;
			}
			if (iCell < 0 || iCell >= gS.getCellCount()) {
				VelmaSimulatorEngine.anonLogger.warning(new StringBuilder("invalid location iCell=").append(iCell).append(" ignored.").toString());
				continue;
			}
			// Surface pools have a single layer.
			targetPool.addToValue(iCell, 0, amount.doubleValue());
			totalDeposited += amount;
			depositCellCount++;
		}
		VelmaSimulatorEngine.anonLogger.info(String.format("Applied %1$s totalDeposited=%2$f on %3$s cells",
				getDetailsText(), totalDeposited, depositCellCount));
	}

	private SpatialData getTargetPool(GlobalState gS) {
		if (availableSpatialDataProviders != null) {
			for (ISpatialDataProvider poolProvider : availableSpatialDataProviders) {
				SpatialData pool = (poolProvider == null) ? null : poolProvider.getSpatialDataPool(targetSurfacePoolName);
				if (pool != null) {
					return pool;
				}
			}
		}
		return gS.getSpatialDataPool(targetSurfacePoolName);
	}
}
