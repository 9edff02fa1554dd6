/*
 * Schedules, on chosen loops, years and days of year, a reset of up to four biomass nitrogen pools
 * from map files. Each call of apply rebuilds the pool-to-file map from the four file-name
 * options, dropping blank ones and resolving relative names against the model directory. Then, if
 * the clock matches the selections and at least one pool has a file, it appends one
 * SetBiomassPoolsByMapDisturbance carrying that map and today's date to the caller's list. The
 * pool values are written later by that disturbance.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Model that sets the biomass nitrogen pools (leaf, above-ground stem, below-ground stem, root)
 * from external map files on configured loops/years/Jdays, through a SetBiomassPoolsByMapDisturbance.
 * A pool whose map file name is left empty is not set.
 */
public class SetBiomassPoolsByMapDisturbanceModel implements IDisturbanceModel {

	/**
	 * Rebuilds the loop selection; its bound starts at 1 to match the clock loop plus one used in
	 * isActiveNow.
	 */
	@Description({ "The comma-separated list of loop index number (range [1, nth-Loop]) in which the biomass pools are set.",
			"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
			"A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
			"For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10" })
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		if (activeLoops == null) {
			activeLoops = new TreeSet<Integer>();
		}
		// Clearing first makes re-initialization replace the previous selection rather than merge
		// with it.
		activeLoops.clear();
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}

	@Description({ "The comma-separated list of Year in which the biomass pools are set.",
			"Entries in the list may be either single years or start-end (dash-separated) ranges.",
			"For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005" })
	@Calibration
	public void initializeActiveYears(String propertyText) {
		if (activeYears == null) {
			activeYears = new TreeSet<Integer>();
		}
		activeYears.clear();
		// Any non-negative year is accepted; years outside the run stay in the set and never
		// match.
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}

	@Description({ "The comma-separated list of Julian days on which the biomass pools are set.",
			"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
			"For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365" })
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new TreeSet<Integer>();
		}
		activeJdays.clear();
		// Day 366 only matches in leap years.
		Utils.parseNumberSet(activeJdays, propertyText, 1, 366);
	}

	protected Set<Integer> activeLoops;
	protected Set<Integer> activeYears;
	protected Set<Integer> activeJdays;

	@Description({ "Boolean flag that specifies whether the biomass pools are set at the start or end of applicable simulation steps.",
			"When \"true\", the biomass pools are set at the start.  ",
			"When \"false\" (default) the biomass pools are set at the end." })
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	/**
	 * The four file names are kept raw; trimming and path resolution happen in putMapFileName on
	 * every call.
	 */
	@Description({ "The name of the map file of Leaf Biomass N (gN/m2) values, or empty to leave the pool as is.",
			"A name that is not a fully-qualified path+name is resolved against the disturbance models directory." })
	@InitializationDefault("")
	@Calibration
	private String biomassLeafNFileName = "";

	@Description({ "The name of the map file of Above-ground Stem Biomass N (gN/m2) values, or empty to leave the pool as is.",
			"A name that is not a fully-qualified path+name is resolved against the disturbance models directory." })
	@InitializationDefault("")
	@Calibration
	private String biomassAgStemNFileName = "";

	@Description({ "The name of the map file of Below-ground Stem Biomass N (gN/m2) values, or empty to leave the pool as is.",
			"A name that is not a fully-qualified path+name is resolved against the disturbance models directory." })
	@InitializationDefault("")
	@Calibration
	private String biomassBgStemNFileName = "";

	@Description({ "The name of the map file of Root Biomass N (gN/m2, all layers) values, or empty to leave the pool as is.",
			"Each cell's value is spread over the soil layers by its cover's root distribution.",
			"A name that is not a fully-qualified path+name is resolved against the disturbance models directory." })
	@InitializationDefault("")
	@Calibration
	private String biomassRootNFileName = "";

	private File modelDirectory;

	/**
	 * Argument errors from property setup are rethrown wrapped. Other failures print a stack trace
	 * and become a bare IllegalArgumentException, so construction fails either way.
	 */
	public SetBiomassPoolsByMapDisturbanceModel(File modelDirectory, Properties modelProps) {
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
		return "Set Biomass Pools By Map Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(getShortDetailsText());
		sb.append(new StringBuilder().append(" in Loops: ").append(Utils.makeString(activeLoops)).toString());
		sb.append(new StringBuilder().append(" in Years: ").append(Utils.makeString(activeYears)).toString());
		sb.append(new StringBuilder().append(" on Jdays: ").append(Utils.makeString(activeJdays)).toString());
		// Lists only pools with a non-blank file name, showing the resolved paths, in the pool
		// enum's order because the map is an EnumMap.
		for (Map.Entry<GlobalState.SpatialPool, String> entry : getPoolMapFileNames().entrySet()) {
			sb.append(String.format(" %1$s from file \"%2$s\"", entry.getKey(), entry.getValue()));
		}
		return sb.toString();
	}

	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, List<IDisturbance> distList) {
		// The map is built before the activity check, so on inactive steps it is built and then
		// discarded.
		Map<GlobalState.SpatialPool, String> poolMapFileNames = getPoolMapFileNames();
		// Active steps with all four names blank schedule nothing.
		if (isActiveNow(isStepStart, clock) && !poolMapFileNames.isEmpty()) {
			// The disturbance keeps its own copy of today's date.
			Calendar nowDate = (Calendar) clock.getNow().clone();
			// The disturbance copies the map into its own EnumMap. For a path that does not exist,
			// it retries the name relative to the input data location.
			IDisturbance iDisturbance = new SetBiomassPoolsByMapDisturbance(nowDate, poolMapFileNames);
			distList.add(iDisturbance);
			VelmaSimulatorEngine.anonLogger.info(new StringBuilder().append("Scheduled at ")
					.append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ")
					.append(iDisturbance.getDetailsText()).toString());
		}
	}

	/**
	 * @return the resolved map file name of each pool that has one
	 */
	private Map<GlobalState.SpatialPool, String> getPoolMapFileNames() {
		// A fresh EnumMap is built on each call, so later option changes show up at the next
		// firing, and iteration follows the enum's declaration order.
		Map<GlobalState.SpatialPool, String> poolMapFileNames = new EnumMap<>(GlobalState.SpatialPool.class);
		putMapFileName(poolMapFileNames, GlobalState.SpatialPool.BIOMASS_LEAF_N, biomassLeafNFileName);
		putMapFileName(poolMapFileNames, GlobalState.SpatialPool.BIOMASS_AG_STEM_N, biomassAgStemNFileName);
		putMapFileName(poolMapFileNames, GlobalState.SpatialPool.BIOMASS_BG_STEM_N, biomassBgStemNFileName);
		putMapFileName(poolMapFileNames, GlobalState.SpatialPool.BIOMASS_ROOT_N, biomassRootNFileName);
		return poolMapFileNames;
	}

	private void putMapFileName(Map<GlobalState.SpatialPool, String> poolMapFileNames, GlobalState.SpatialPool pool, String fileName) {
		// Null, empty and whitespace-only names are skipped, which leaves that pool out of the map
		// and so untouched.
		if (!Utils.isNullOrEmpty(fileName) && !fileName.trim().isEmpty()) {
			// The trimmed name is used, so " leaf.asc " becomes leaf.asc inside modelDirectory,
			// while an absolute name is kept as is.
			File mapFile = new File(fileName.trim());
			if (!mapFile.isAbsolute()) {
				mapFile = new File(modelDirectory, fileName.trim());
			}
			poolMapFileNames.put(pool, mapFile.getPath());
		}
	}

	/**
	 * Phase is compared first, so the sets are only read when the step phase matches
	 * occursAtStepStart. For example, clock loop 2 matches a configured loop 3.
	 */
	private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
		// The clock loop is zero-based; configured loops are one-based.
		return (occursAtStepStart == isStepStart)
				&& activeLoops.contains(clock.getLoop() + 1)
				&& activeYears.contains(clock.getYear())
				&& activeJdays.contains(clock.getDayOfYear());
	}
}
