/*
 * Schedules a dated change to one layer of a spatial data pool: on apply, a grid file is read
 * through a LayeredDataFltLineLoader that writes into the target accessor at that layer, handing
 * it mapOp to combine values. The date is held as year, month and day; isSameDate compares exactly
 * those fields, so any Calendar on that day matches. Load failures are logged, not thrown.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ILayeredDataFlt;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.LayeredDataFltLineLoader;

import java.io.File;
import java.util.Calendar;
import java.util.function.BiFunction;

public class ModifySpatialDataByMapDisturbance implements IDisturbance {

	protected Calendar when;
	private String spatialDataFileFullName;
	private String spatialDataName;
	private int spatialDataLayer;
	private ILayeredDataFlt spatialTargetAccessor = null;
	private BiFunction<Float, Float, Float> mapOp = null;

	public ModifySpatialDataByMapDisturbance(Calendar when, String spatialDataFileFullName, String spatialDataName,
			int spatialDataLayer, ILayeredDataFlt targetAccessor) {

		// The default mapOp returns its second argument and ignores the first.
		this(when, spatialDataFileFullName, spatialDataName, spatialDataLayer, targetAccessor, (x, y) -> y);
	}

	public ModifySpatialDataByMapDisturbance(
			Calendar when,
			String spatialDataFileFullName,
			String spatialDataName,
			int spatialDataLayer,
			ILayeredDataFlt targetAccessor,
			BiFunction<Float, Float, Float> mapOp) {

		super();
		if (when == null) {
			throw new IllegalArgumentException("Calendar argument is null.");
		}
		if (mapOp == null) {
			throw new IllegalArgumentException("mapOp argument is null.");
		}
		final int year = when.get(Calendar.YEAR);
		final int month = when.get(Calendar.MONTH);
		final int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
		// A fresh Calendar is built rather than keeping the caller's, so later changes to the
		// argument don't move this date; its time-of-day fields keep whatever getInstance gave.
		this.when = Calendar.getInstance();
		this.when.set(year, month, dayOfMonth); // Time NOT set!
		this.spatialDataFileFullName = spatialDataFileFullName;
		this.spatialTargetAccessor = targetAccessor;
		this.spatialDataName = spatialDataName;
		this.spatialDataLayer = spatialDataLayer;
		this.mapOp = mapOp;
	}

	public String getDisturbanceNameText() {

		return "Modify Spatial Data By Map Disturbance";
	}

	@Override
	public String getDetailsText() {

		final StringBuilder sb = new StringBuilder();
		sb.append(getDisturbanceNameText());
		// Prints the date as e.g. 2010-03-07; %tm gives the two-digit month, one more than the
		// 0-based Calendar.MONTH.
		sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
		sb.append(String.format(" for pool %1$s", spatialDataName));
		sb.append(String.format(" at layer %1$s", spatialDataLayer));
		sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
		return sb.toString();
	}

	@Override
	public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine,
			CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {

		try {
			final GlobalState globalState = simEngine.getGlobalState();
			File spatialDataFile = new File(spatialDataFileFullName);
			// A path that doesn't exist as given, e.g. relative to the working directory, is
			// retried relative to the global input data directory; the second File isn't checked
			// before loading.
			if (!spatialDataFile.exists()) {
				spatialDataFile = new File(globalState.getInputDataLocationDir(), spatialDataFileFullName);
			}
			// - Convert 1-based indexing to 0-based indexing.
			final int iLayer = spatialDataLayer - 1;
			final LayeredDataFltLineLoader sdLoader = new LayeredDataFltLineLoader(spatialTargetAccessor, iLayer, mapOp);
			IoUtils.loadSpatialArray(spatialDataFile, sdLoader);
		} catch (Exception e) {
			final String failMsg = "FAIL! " + getDisturbanceNameText() + " exception=" + e.toString();
			VelmaSimulatorEngine.anonLogger.warning(failMsg);
		}
	}

	@Override
	public boolean isSameDate(Calendar other) {

		// A null date yields false; otherwise only year, month and day are compared, so 2010-03-07
		// 09:00 and 2010-03-07 23:59 match.
		boolean sameDate = false;
		if (other != null) {
			final int year = when.get(Calendar.YEAR);
			final int otherYear = other.get(Calendar.YEAR);
			final int month = when.get(Calendar.MONTH);
			final int otherMonth = other.get(Calendar.MONTH);
			final int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
			final int otherDayOfMonth = other.get(Calendar.DAY_OF_MONTH);
			sameDate = (year == otherYear) && (month == otherMonth) && (dayOfMonth == otherDayOfMonth);
		}
		return sameDate;
	}

	@Override
	public Calendar getWhen() {

		// Returns the stored instance itself, so a caller that changes it changes this
		// disturbance's date.
		return when;
	}
}
