/*
 * Schedules disturbances that change one layer of a named spatial data pool using values from a
 * grid map file, on the configured loops, years and Julian days. The constructor fills the
 * calibration fields from the model properties, then turns the CellOutcome and MapValueMode pair
 * into a single (cell, map) function. The target pool is found once, on the first apply, from the
 * providers given through setSpatialDataProvider, and is then cached. Each later apply that falls
 * in an active step and the configured phase adds one ModifySpatialDataByMapDisturbance to the
 * caller's list, carrying the pool, layer, file path and function.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.ILayeredDataFlt;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;

public class ModifySpatialDataByMapDisturbanceModel implements IDisturbanceModel {
	/**
	 * Base directory that a relative map file name is joined to in apply.
	 */
	private File modelDirectory;
	// REGION Calibration Properties
	protected Set<Integer> activeLoops;
	/**
	 * Calendar years, matched exactly against the clock's year.
	 */
	protected Set<Integer> activeYears;
	/**
	 * Julian day ranges; a day is active when IntegerRange.isInRange finds it in any of them.
	 */
	protected List<IntegerRange> activeJdays;

	public static enum CellOutcome {
		AUGMENT, REPLACE
	};

	public static enum MapValueMode {
		VALUE, FRACTION
	};

	/**
	 * The set is reused and cleared first, so new property text replaces the earlier loops rather
	 * than adding to them; the parser is given a lower bound of 1.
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
		activeLoops.clear();
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}

	/**
	 * Same clear-then-parse pattern as the loops, but with a lower bound of 0, so any non-negative
	 * year parses and nothing ties it to the run's span.
	 */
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
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}

	/**
	 * Kept as ranges rather than single days and bounded to 1..366; the list is cleared first so a
	 * new text replaces the ranges.
	 */
	@Description({ "The comma-separated list of Julian days on which the spatial data pool is set.",
			"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
			"A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
			"For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365" })
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new ArrayList<IntegerRange>();
		}
		activeJdays.clear();
		Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
	}

	/**
	 * Compared with the isStepStart flag that apply receives, so the model fires in only one of
	 * the two phases of each step.
	 */
	@Description(
			{ "Boolean flag that specifies whether the spatial data pool is set at the start or end of applicable simulation steps.",
					"When \"true\", the specified spatial data is set at the start.  ",
					"When \"false\" (default) the specified spatial data is set at the end." })
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	/**
	 * A relative name is joined to modelDirectory in apply; this class never opens the file and
	 * only passes its path on.
	 */
	@Description({
			"The name of the Grid ASCII (.asc) file containing the data values used to modify the spatial data pool.",
			"Unless the filename is a fully-specified path + name, it is assumed to reside relative to the directory",
			"location specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters." })
	@Calibration
	private String spatialDataFileFullName = "";

	@Description("The key-name of the spatial data pool that this disturbance affects.")
	@Calibration
	private String spatialDataName = "";

	/**
	 * Passed unchanged to each disturbance; this class does no range check on it.
	 */
	@Description("The layer (in the range [1, 4]) of the spatial data pool that this disturbance affects.")
	@InitializationDefault("1")
	@Calibration
	private int spatialDataLayer;

	/**
	 * The text is upper-cased first, so "augment" is accepted; an unknown name or null text is
	 * rethrown as a RuntimeException whose message names the cause.
	 */
	@Description({
			"Set to either AUGMENT or REPLACE to determine how the SpatialData's cells are modified.",
			"MapValueMode and CellOutcome together determine how values from the specified .asc map file",
			"modify cell values in the specified simulation SpatialData.",
			"Here are the possible CellOutcome and MapValueMode combinations, with their modification results:",
			"REPLACE and VALUE => modified cellValue = mapValue",
			"REPLACE and FRACTION => modified cellValue = cellValue * mapValue",
			"AUGMENT and VALUE => modified cellValue = celValue + mapValue",
			"AUGMENT and FRACTION => modified cellValue = celValue + (cellValue * mapValue)",
			"Either or both of the SpatialData cell and map values may be negative values.",
			"No sign-checking is performed: a cell can be assigned a negative value result." })
	@InitializationDefault("REPLACE")
	@Calibration
	protected void setCellOutcome(String propertyText) {
		try {
			this.outcome = CellOutcome.valueOf(propertyText.toUpperCase());
		} catch (IllegalArgumentException argEx) {
			throw new RuntimeException(
					new StringBuilder().append("FAIL! setCellOutcome unrecognized parameter value propertyText=")
							.append(propertyText).toString(),
					argEx);
		} catch (NullPointerException npeEx) {
			throw new RuntimeException("FAIL! setCellOutcome value cannot be left null.", npeEx);
		} catch (Exception ex) {
			throw new RuntimeException("FAIL! exception while trying setCellOutcome", ex);
		}
	}

	/**
	 * Defaults to REPLACE and is read only in the constructor, where it chooses mapOp.
	 */
	private CellOutcome outcome = CellOutcome.REPLACE;

	/**
	 * Parses like setCellOutcome, but failures are rethrown as IllegalArgumentException instead.
	 */
	@Description({
			"Set to either VALUE or FRACTION to determine how the SpatialData's cells are modified.",
			"MapValueMode and CellOutcome together determine how values from the specified .asc map file",
			"modify cell values in the specified simulation SpatialData.",
			"Here are the possible MapValueMode and CellOutcome combinations, with their modification results:",
			"VALUE and REPLACE => modified cellValue = mapValue",
			"FRACTION and REPLACE => modified cellValue = cellValue * mapValue",
			"VALUE and AUGMENT => modified cellValue = celValue + mapValue",
			"FRACTION and AUGMENT => modified cellValue = celValue + (cellValue * mapValue)",
			"Either or both of the SpatialData cell and map values may be negative values.",
			"No sign-checking is performed: a cell can be assigned a negative value result." })
	@InitializationDefault("VALUE")
	@Calibration
	protected void setMapValueMode(String propertyText) {
		try {
			this.mapMode = MapValueMode.valueOf(propertyText.toUpperCase());
		} catch (IllegalArgumentException argEx) {
			throw new IllegalArgumentException(
					new StringBuilder().append("FAIL! setMapValueMode unrecognized parameter value propertyText=")
							.append(propertyText).toString(),
					argEx);
		} catch (NullPointerException npeEx) {
			throw new IllegalArgumentException("FAIL! setMapValueMode value cannot be left null.", npeEx);
		} catch (Exception ex) {
			throw new IllegalArgumentException("FAIL! exception while trying setMapValueMode", ex);
		}
	}

	/**
	 * Read together with outcome only in the constructor, so a later change does not rebuild
	 * mapOp.
	 */
	private MapValueMode mapMode = MapValueMode.VALUE;
	// -- END Calibration Properties

	private BiFunction<Float, Float, Float> mapOp;
	/**
	 * Set in the constructor's finally block so the first apply resolves spatialDataTarget;
	 * cleared there so resolution runs once.
	 */
	private boolean requiresApplyInitialization = false;

	/**
	 * Candidate owners of the target pool; when none holds it, the engine's global state is asked
	 * instead.
	 */
	private List<ISpatialDataProvider> availableSpatialDataProviders = null;
	/**
	 * Pool resolved on the first apply and shared by every disturbance this model creates
	 * afterwards.
	 */
	private ILayeredDataFlt spatialDataTarget = null;

	/**
	 * Properties must be loaded before mapOp is chosen, because outcome and mapMode come from
	 * them.
	 */
	public ModifySpatialDataByMapDisturbanceModel(File modelDirectory, Properties modelProps) {
		super();
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);

			this.modelDirectory = modelDirectory;

			// The four branches fix the (cell, map) function once. With cell 10 and map 0.2:
			// AUGMENT+VALUE gives 10.2, AUGMENT+FRACTION gives 12, REPLACE+VALUE gives 0.2 and
			// REPLACE+FRACTION gives 2.
			if (outcome == CellOutcome.AUGMENT && mapMode == MapValueMode.VALUE) {
				this.mapOp = (c, m) -> {
					return c + m;
				};
			} else if (outcome == CellOutcome.AUGMENT && mapMode == MapValueMode.FRACTION) {
				this.mapOp = (c, m) -> {
					return c + c * m;
				};
			} else if (outcome == CellOutcome.REPLACE && mapMode == MapValueMode.VALUE) {
				this.mapOp = (c, m) -> {
					return m;
				};
			} else if (outcome == CellOutcome.REPLACE && mapMode == MapValueMode.FRACTION) {
				this.mapOp = (c, m) -> {
					return c * m;
				};
			} else {
				throw new IllegalArgumentException(new StringBuilder().append("FAIL! invalid mapOp configuration: outcome=")
						.append(outcome).append(" mapMode=").append(mapMode).toString());
			}

		} catch (IllegalArgumentException iaex) {
			throw new IllegalArgumentException(iaex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		} finally {
			requiresApplyInitialization = true;
		}
	}

	@Override
	public String getShortDetailsText() {
		return "Modify Spatial Data By Map Disturbance Model";
	}

	/**
	 * Shows the file name as configured, not the path that apply resolves.
	 */
	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(getShortDetailsText());
		sb.append(new StringBuilder().append(" for ").append(spatialDataName).toString());
		sb.append(new StringBuilder().append(" at Layer=").append(spatialDataLayer).toString());
		sb.append(new StringBuilder().append(" in Loops: ").append(Utils.makeCompactString(activeLoops)).toString());
		sb.append(new StringBuilder().append(" in Years: ").append(Utils.makeCompactString(activeYears)).toString());
		sb.append(new StringBuilder().append(" on Jdays: ").append(IntegerRange.makeCompactString(activeJdays)).toString());
		sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
		return sb.toString();
	}

	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {
		// Lookup order: first the provider that reports the pool, then the engine's global state,
		// then a provider field of type ILayeredDataFlt named after the pool.
		if (requiresApplyInitialization) {
			// if there are multiple provider instances select the first one where the pool
			// exists
			ISpatialDataProvider poolProvider = selectSpatialDataProvider(availableSpatialDataProviders, spatialDataName);
			spatialDataTarget = (poolProvider == null) ? simEngine.getGlobalState().getSpatialDataPool(spatialDataName)
					: poolProvider.getSpatialDataPool(spatialDataName);

			// Null here means neither pool lookup found the name, so the providers' fields are
			// searched by reflection.
			if (spatialDataTarget == null) {
				// search for a pool that isn't associated with a pool provider instance
				spatialDataTarget = selectDataAccessor(availableSpatialDataProviders, spatialDataName);
			}
			// Cleared even when the target stays null, so resolution is not retried on later
			// calls.
			requiresApplyInitialization = false;
		}

		if (isActiveNow(isStepStart, clock)) {
			// Cloned so the disturbance keeps this step's date even if the clock later changes its
			// Calendar.
			Calendar nowDate = (Calendar) clock.getNow().clone();

			// An absolute path is used as is; a relative one is joined to modelDirectory.
			File spatialDataFullFile = new File(spatialDataFileFullName);
			if (!spatialDataFullFile.isAbsolute()) {
				spatialDataFullFile = new File(modelDirectory, spatialDataFileFullName);
			}

			// Every disturbance made by this model shares the same target pool and mapOp.
			ModifySpatialDataByMapDisturbance iDisturbance = new ModifySpatialDataByMapDisturbance(nowDate,
					spatialDataFullFile.getPath(), spatialDataName, spatialDataLayer, spatialDataTarget, mapOp);
			distList.add(iDisturbance);
			VelmaSimulatorEngine.anonLogger.info(new StringBuilder().append("Scheduled at ")
					.append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ")
					.append(iDisturbance.getDetailsText()).toString());
		}
	}

	public void setSpatialDataProvider(List<ISpatialDataProvider> availablePoolProviders) {
		this.availableSpatialDataProviders = availablePoolProviders;
	}

	/**
	 * Returns the first non-null provider whose getSpatialDataPool gives a pool for the name; null
	 * when the list is null or empty or no provider has the pool.
	 */
	private ISpatialDataProvider selectSpatialDataProvider(List<ISpatialDataProvider> availablePoolProviders, String spatialDataName) {
		if (availablePoolProviders == null || availablePoolProviders.isEmpty()) {
			return null;
		}
		for (ISpatialDataProvider poolProvider : availablePoolProviders) {
			if (poolProvider == null) {
				continue;
			}
			if (poolProvider.getSpatialDataPool(spatialDataName) != null) {
				return poolProvider;
			}
		}
		return null;
	}

	// looks up an ILayeredDataFlt field named dataSourceName on the providers via reflection
	private ILayeredDataFlt selectDataAccessor(List<ISpatialDataProvider> availablePoolProviders, String dataSourceName) {
		// Only fields declared on each provider's own class are scanned, not inherited ones, and
		// the first field typed exactly ILayeredDataFlt with a matching name wins. A security,
		// argument or access failure ends the whole search and returns null.
		try {
			for (ISpatialDataProvider poolProvider : availablePoolProviders) {
				Class<?> iProviderClass = poolProvider.getClass();
				Field[] fields = iProviderClass.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.getType().equals(ILayeredDataFlt.class) && field.getName().equals(dataSourceName)) {
						return (ILayeredDataFlt) field.get(poolProvider);
					}
				}
			}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		return null;
	}

	/**
	 * Needs the right phase plus a match in loops, years and day ranges; the clock's loop is
	 * zero-based, so its loop 0 is checked as loop 1.
	 */
	private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
		boolean isCorrectStepPhase = occursAtStepStart == isStepStart;
		int iLoop = clock.getLoop() + 1;
		int iYear = clock.getYear();
		int jDay = clock.getDayOfYear();

		if (isCorrectStepPhase && activeLoops.contains(iLoop) && activeYears.contains(iYear) && IntegerRange.isInRange(activeJdays, jDay)) {
			return true;
		}

		return false;
	}

	/**
	 * Unlike isActiveNow, this takes a loop number already counted from 1 and ignores the step
	 * phase.
	 */
	public boolean isActiveAtStep(int iLoop, int iYear, int jDay) {
		if (activeLoops.contains(iLoop) && activeYears.contains(iYear) && IntegerRange.isInRange(activeJdays, jDay)) {
			return true;
		}
		return false;
	}

	public String getSpatialDataName() {
		return spatialDataName;
	}

	public int getSpatialDataLayer() {
		return spatialDataLayer;
	}
}
