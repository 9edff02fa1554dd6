/*
 * Schedules, on chosen loops, years and days of year, a reset of every layer of one named spatial
 * data pool from a single map file. The selections and options are filled from properties when the
 * model is built. On each call of apply the clock is checked against them, and when it matches,
 * one SetSpatialDataByMapDisturbance per layer is appended to the caller's list, all with the same
 * date and resolved file path. Nothing is changed here directly; the scheduled disturbances do the
 * setting.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Model that sets every layer of a spatial data pool from one external map file on configured
 * loops/years/Jdays: one SetSpatialDataByMapDisturbance per layer of the pool, each with the same
 * map. The data is set at the start or end of simulation steps in eligible loops/years/days-of-year.
 */
public class SetAllSpatialDataLayersByMapDisturbanceModel implements IDisturbanceModel {

	/**
	 * Rebuilds the loop selection from text; the lower bound is 1 because isActiveNow compares the
	 * selection against the zero-based clock loop plus one.
	 */
	@Description({ "The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
			"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
			"A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
			"For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10" })
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		if (activeLoops == null) {
			activeLoops = new TreeSet<Integer>();
		}
		// Clearing first makes a later call replace the earlier selection instead of adding to it.
		activeLoops.clear();
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}

	@Description({ "The comma-separated list of Year in which the spatial data pool is set.",
			"Entries in the list may be either single years or start-end (dash-separated) ranges.",
			"A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
			"For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005" })
	@Calibration
	public void initializeActiveYears(String propertyText) {
		if (activeYears == null) {
			activeYears = new TreeSet<Integer>();
		}
		activeYears.clear();
		// Years only need to be non-negative here; a year outside the run is kept and simply never
		// matches the clock.
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}

	@Description({ "The comma-separated list of Julian days on which the spatial data pool is set.",
			"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
			"A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
			"For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365" })
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new TreeSet<Integer>();
		}
		activeJdays.clear();
		// Day 366 can only match in a leap year, since no other year reaches that day of year.
		Utils.parseNumberSet(activeJdays, propertyText, 1, 366);
	}

	/**
	 * All three sets must be initialized before apply runs, because isActiveNow reads each of
	 * them.
	 */
	protected Set<Integer> activeLoops;
	protected Set<Integer> activeYears;
	protected Set<Integer> activeJdays;

	@Description({ "Boolean flag that specifies whether the spatial data pool is set at the start or end of applicable simulation steps.",
			"When \"true\", the specified spatial data is set at the start.  ",
			"When \"false\" (default) the specified spatial data is set at the end." })
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	@Description({ "The name of the file containing the data values to set every layer of the spatial data pool to.",
			"A name that is not a fully-qualified path+name is resolved against the disturbance models directory." })
	@Calibration
	private String spatialDataFileFullName = "";

	@Description("The key-name of the spatial data pool that this disturbance affects, in all its layers.")
	@Calibration
	private String spatialDataName = "";

	private File modelDirectory;

	/**
	 * Argument errors from property setup are rethrown wrapped. Any other failure prints its stack
	 * trace and becomes a bare IllegalArgumentException without the cause, so construction fails
	 * either way.
	 */
	public SetAllSpatialDataLayersByMapDisturbanceModel(File modelDirectory, Properties modelProps) {
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
			this.modelDirectory = modelDirectory;
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException(ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	@Override
	public String getShortDetailsText() {
		return "Set All Spatial Data Layers By Map Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(getShortDetailsText());
		sb.append(new StringBuilder().append(" for ").append(spatialDataName).toString());
		sb.append(new StringBuilder().append(" in Loops: ").append(Utils.makeString(activeLoops)).toString());
		sb.append(new StringBuilder().append(" in Years: ").append(Utils.makeString(activeYears)).toString());
		sb.append(new StringBuilder().append(" on Jdays: ").append(Utils.makeString(activeJdays)).toString());
		sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
		return sb.toString();
	}

	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, List<IDisturbance> distList) {
		if (isActiveNow(isStepStart, clock)) {
			// When no pool has this name, a warning is logged, nothing is scheduled for this step,
			// and the call returns normally.
			SpatialData pool = gS.getSpatialDataPool(spatialDataName);
			if (pool == null) {
				VelmaSimulatorEngine.anonLogger.warning(new StringBuilder().append("FAIL! ").append(getShortDetailsText())
						.append(" cannot find spatial data pool=\"").append(spatialDataName).append("\"").toString());
				return;
			}
			// The disturbances get their own copy of the date, so they keep this day even as the
			// clock moves on.
			Calendar nowDate = (Calendar) clock.getNow().clone();
			File spatialDataFullFile = new File(spatialDataFileFullName);
			// A relative name is resolved against the model directory each time the model fires,
			// so maps/cover.asc becomes maps/cover.asc inside modelDirectory; an absolute name is
			// used as given.
			if (!spatialDataFullFile.isAbsolute()) {
				spatialDataFullFile = new File(modelDirectory, spatialDataFileFullName);
			}
			// The disturbance takes one-based layers.
			for (int layer = 1; layer <= pool.getLayerCount(); layer++) {
				// One disturbance is made per layer, numbered 1 to getLayerCount(). A three-layer
				// pool gets three disturbances with the same date and file, and a pool with no
				// layers gets none and no warning.
				IDisturbance iDisturbance = new SetSpatialDataByMapDisturbance(nowDate, spatialDataFullFile.getPath(), spatialDataName, layer);
				distList.add(iDisturbance);
				VelmaSimulatorEngine.anonLogger.info(new StringBuilder().append("Scheduled at ")
						.append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ")
						.append(iDisturbance.getDetailsText()).toString());
			}
		}
	}

	/**
	 * True only when the phase matches occursAtStepStart and the loop, year and day of year are
	 * all selected. For example, at the step end of clock loop 0 on day 45 of 2001, it needs
	 * occursAtStepStart false, with 1, 2001 and 45 in the three sets.
	 */
	private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
		// The clock loop is zero-based; configured loops are one-based.
		return (occursAtStepStart == isStepStart)
				&& activeLoops.contains(clock.getLoop() + 1)
				&& activeYears.contains(clock.getYear())
				&& activeJdays.contains(clock.getDayOfYear());
	}
}
