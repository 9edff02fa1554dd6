/*
 * Holds the schedule and eligibility settings that a disturbance model reads from its properties,
 * and answers whether the current step and a given cell qualify. The constructor hands the
 * properties to Utils.initializeObjectProperties, together with the Calibration and
 * InitializationDefault annotation types that mark the settable initialize methods and fields
 * below. modelDirectory is assigned before that call, so initializeCellFilter can resolve relative
 * map names against it. isEligibleNow gates a step; the other protected checks gate a single cell.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntArrayLineLoader;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base of the models that schedule a disturbance on the active loops, years and Julian days for
 * every cell whose cover, cover age and cell filter make it eligible.
 */
public abstract class BasicDisturbanceModel implements IDisturbanceModel {

	protected File modelDirectory;
	/**
	 * These sets start empty, and an empty loop or year set makes isEligibleNow false on every
	 * step until it is initialized.
	 */
	protected Set<Integer> activeLoops = new TreeSet<Integer>();
	protected Set<Integer> activeYears = new TreeSet<Integer>();
	protected List<IntegerRange> activeJdays = new ArrayList<IntegerRange>();
	/**
	 * An empty set leaves no cell eligible, because isEligibleCover only tests membership.
	 */
	protected Set<Integer> applicableCoverIds = new TreeSet<Integer>();
	/**
	 * Element 0 is the minimum age and element 1 the maximum; any later entries are ignored, and
	 * an empty list sets no limit.
	 */
	protected List<Integer> ageThresholds = new ArrayList<Integer>();
	protected AgeModifier ageM = new AgeModifier();
	/** Cells this model may disturb; null when no cell filter map is given. */
	protected Set<Integer> filteredCells = null;

	@Description({
		"The comma-separated list of loop index numbers (range [1, nth-Loop]) in which the disturbance occurs.",
		"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
		"For example, in a simulation run for 10 loops, this text selects loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"
	})
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		// Cleared first, so a later initialization replaces the loops rather than merging with
		// them.
		activeLoops.clear();
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}

	@Description({
		"The comma-separated list of years in which the disturbance occurs.",
		"Entries in the list may be either single years or start-end (dash-separated) ranges, e.g. 2000-2005"
	})
	@Calibration
	public void initializeActiveYears(String propertyText) {
		activeYears.clear();
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}

	@Description({
		"The comma-separated list of Julian days on which the disturbance occurs.",
		"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges, e.g. 1, 30-90, 365"
	})
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		activeJdays.clear();
		// The upper bound of 366 lets leap-year days be listed.
		Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
	}

	@Description({
		"The comma-separated list of the cover species ids (single ids or dash-separated ranges) of the cells",
		"this disturbance may occur in. Cells of any other cover are never disturbed."
	})
	@Calibration
	public void initializeApplicableCoverIds(String propertyText) {
		applicableCoverIds.clear();
		Utils.parseNumberSet(applicableCoverIds, propertyText, 0, Integer.MAX_VALUE);
	}

	@Description({
		"The minimum age (in years) of a cell's cover for the disturbance to occur in the cell,",
		"optionally followed by the maximum age, e.g. \"40\" or \"40 120\".",
		"(Defaults to 0: covers of any age.)"
	})
	@InitializationDefault("0")
	@Calibration
	public void initializeAgeThreshold(String propertyText) {
		ageThresholds.clear();
		// Trimming first means leading blanks cannot produce an empty first token. Commas and
		// whitespace both separate, so "40, 120" gives [40, 120]. Blank text yields one empty
		// token, which is skipped and leaves no thresholds. A non-numeric token makes
		// Integer.parseInt throw NumberFormatException.
		for (String token : propertyText.trim().split("[,\\s]+")) {
			if (!token.isEmpty()) ageThresholds.add(Integer.parseInt(token));
		}
	}

	@Description({
		"(Optional) Specifies the number of years to subtract or add to the age of the cover in affected cells when the disturbance occurs.",
		"To set the cell's cover age to a specific number of years, specify a number, n, without any sign prefix.",
		"To add n years to a cell's cover age, prefix a plus (+) sign to the number n.",
		"To subtract n years to a cell's cover age, prefix a minus (-) sign to the number n.",
		"Subtraction halts at zero (e.g. a cover age of 7, given -10 as the modifier will result in 0, not -3 as the modified age)."
	})
	@InitializationDefault("+0")
	@Calibration
	public void initializeAgeModification(String propertyText) {
		ageM = new AgeModifier(propertyText);
	}

	@Description({
		"(Optional) The name of a Grid ASCII (.asc) map of the cells this disturbance may occur in:",
		"cells with a value greater than zero are eligible. A relative name is resolved against the input data location.",
		"When no map is given (default), every cell is eligible."
	})
	@InitializationDefault("")
	@Calibration
	public void initializeCellFilter(String propertyText) throws Exception {
		// Reset before the empty check, so an empty name given after an earlier map removes that
		// filter.
		filteredCells = null;
		if (Utils.isNullOrEmpty(propertyText)) return;
		File mapFile = new File(propertyText);
		// Relies on modelDirectory, which the constructor sets before properties are applied.
		if (!mapFile.isAbsolute()) mapFile = new File(modelDirectory, propertyText);
		SpatialFileHeader header = new SpatialFileHeader();
		header.load(mapFile);
		// The array is sized from the header's rows times columns, and each array position is then
		// used as the cell index.
		int[] mapValues = new int[header.getRowCount() * header.getColCount()];
		IoUtils.loadSpatialArray(mapFile, new IntArrayLineLoader(mapValues));
		filteredCells = new HashSet<Integer>();
		for (int iCell = 0; iCell < mapValues.length; iCell++) {
			// Cells whose map value is zero or negative stay out of the set.
			if (mapValues[iCell] > 0) filteredCells.add(iCell);
		}
	}

	@Description({
		"When \"true\", the disturbance occurs at the start of the applicable simulation steps.",
		"When \"false\" (default) it occurs at the end."
	})
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	@Description({
		"This disturbance can output spatial data map (.asc) files each time it occurs.",
		"The files provide a detailed report of how this disturbance affected each watershed cell.",
		"Set \"true\" to turn on reporting and generate map files; \"false\" (default) generates none."
	})
	@InitializationDefault("false")
	@Calibration
	protected boolean enableAutomaticSpatialReporting = false;

	@Description({
		"When set true, dimensions of the output file are set to bounding box of current watershed.",
		"When set false (default), dimensions of the output file match dimensions of original DEM grid ascii file."
	})
	@InitializationDefault("false")
	@Calibration
	protected boolean trimOutputToWatershedBoundary = false;

	/**
	 * @param modelDirectory the directory against which relative data file names are resolved
	 * @param modelProps the properties that configure this model
	 */
	public BasicDisturbanceModel(File modelDirectory, Properties modelProps) {
		try {
			this.modelDirectory = modelDirectory;
			// Each annotated initialize method and field is filled from modelProps here, so any
			// parsing failure surfaces during construction.
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException is rewrapped without printing its stack trace. Every
			// other failure is printed first, so callers always receive an
			// IllegalArgumentException.
			throw new IllegalArgumentException(ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException(ex);
		}
	}

	public abstract String getModelNameText();

	@Override
	public String getShortDetailsText() {
		return new StringBuilder(getModelNameText()).append(" coverIds=[").append(Utils.makeCompactString(applicableCoverIds)).append("]").toString();
	}

	/**
	 * @return true in the configured step phase of an active loop, year and Julian day
	 */
	protected boolean isEligibleNow(boolean isStepStart, ISimulatorClock clock) {
		// The clock's loop is an index [0, n-1]; activeLoops holds loop numbers [1, n].
		return (isStepStart == occursAtStepStart)
				&& activeLoops.contains(clock.getLoop() + 1)
				&& activeYears.contains(clock.getYear())
				&& IntegerRange.isInRange(activeJdays, clock.getDayOfYear());
	}

	protected boolean isEligibleCover(int iCell, GlobalState gS) {
		// Only membership counts: a cover id missing from the set, or an empty set, rejects the
		// cell.
		return applicableCoverIds.contains(gS.getCoverIdAt(iCell));
	}

	/**
	 * @return true if the cell's cover age is at least the minimum and at most the maximum age threshold
	 */
	protected boolean isEligibleAge(int iCell, GlobalState gS) {
		int age = gS.getCoverAgeAt(iCell);
		// Example: with thresholds [40, 120], ages 39 and 121 fail while 40 and 120 pass. With
		// [40] alone, any age of 40 or more passes.
		return (ageThresholds.isEmpty() || age >= ageThresholds.get(0))
				&& (ageThresholds.size() < 2 || age <= ageThresholds.get(1));
	}

	protected boolean isEligibleFilteredCell(int iCell) {
		// A null set means no map was given, so every cell passes this check.
		return filteredCells == null || filteredCells.contains(iCell);
	}
}
