/*
 * Tests, for a disturbance that recurs on a mapped schedule, whether a cell is eligible on a
 * simulation step; subclasses supply the model name. The constructor passes the configuration
 * properties, with the Calibration and InitializationDefault annotation classes, to
 * Utils.initializeObjectProperties, which sets the marked fields and runs the marked initialize
 * methods. Two of those methods load a grid of record ids, one per cell, and a table from id to
 * OccurrenceDataRecord, and together they give each cell its yearly schedule. The protected
 * isEligible methods separately check the step phase, the Julian day window, the cell's cover id
 * and the scheduled year.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntArrayLineLoader;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base of the models whose disturbance recurs in each cell by a mapped occurrence record: a map
 * gives each cell the id of a record, and the record says every how many years, counted from a
 * known year, the disturbance occurs there. It occurs within a window of Julian days.
 */
public abstract class MappedOccurrenceDisturbanceModel implements IDisturbanceModel {

	/**
	 * Set in the constructor before the properties are applied, because getDataFile resolves
	 * relative file names against it while the map and the table load.
	 */
	protected File modelDirectory;
	/**
	 * Empty until initializeApplicableCoverIds runs, and isEligibleCover is false for every cell
	 * while it is empty.
	 */
	protected Set<Integer> applicableCoverIds = new TreeSet<Integer>();
	/** cell index -> occurrence data id */
	protected Map<Integer, Integer> occurrenceDataIdMap = new HashMap<Integer, Integer>();
	/** occurrence data id -> record */
	protected Map<Integer, OccurrenceDataRecord> occurrenceDataTable = new HashMap<Integer, OccurrenceDataRecord>();
	/**
	 * A no-argument AgeModifier until initializeAgeModification replaces it.
	 */
	protected AgeModifier ageM = new AgeModifier();

	@Description("The first Julian day [1, 366] of each year on which the disturbance can occur.")
	@InitializationDefault("1")
	@Calibration
	protected int jDayApplicableStart;

	/**
	 * If jDayApplicableStart is greater than this value, isEligibleThisJday is false on every day.
	 */
	@Description("The last Julian day [1, 366] of each year on which the disturbance can occur.")
	@InitializationDefault("366")
	@Calibration
	protected int jDayApplicableStop;

	@Description({
		"When \"true\", the disturbance occurs at the start of the applicable simulation steps.",
		"When \"false\" (default) it occurs at the end."
	})
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	@Description({
		"The comma-separated list of the cover species ids (single ids or dash-separated ranges) of the cells",
		"this disturbance may occur in. Cells of any other cover are never disturbed."
	})
	@Calibration
	public void initializeApplicableCoverIds(String propertyText) {
		// Cleared first so that a repeated call replaces the set instead of adding to it.
		applicableCoverIds.clear();
		Utils.parseNumberSet(applicableCoverIds, propertyText, 0, Integer.MAX_VALUE);
	}

	@Description({
		"The name of the Grid ASCII (.asc) map that gives each cell the id of its occurrence data record.",
		"A relative name is resolved against the input data location."
	})
	@Calibration
	public void initializeOccurrenceDataIdMap(String propertyText) throws Exception {
		// The grid header gives the row and column counts, which size the id array to one entry
		// per cell.
		File mapFile = getDataFile(propertyText);
		SpatialFileHeader header = new SpatialFileHeader();
		header.load(mapFile);
		int[] dataIds = new int[header.getRowCount() * header.getColCount()];
		IoUtils.loadSpatialArray(mapFile, new IntArrayLineLoader(dataIds));
		// The map is rebuilt whole on each call, and each cell index is the position of its id in
		// the loaded array.
		occurrenceDataIdMap.clear();
		for (int iCell = 0; iCell < dataIds.length; iCell++) {
			occurrenceDataIdMap.put(iCell, dataIds[iCell]);
		}
	}

	@Description({
		"The name of the file of occurrence data records, one a line: id, occurrence frequency (in years), known occurrence year.",
		"E.g. \"3 5 2003\" makes the disturbance occur in 1998, 2003, 2008... in each cell mapped to id 3.",
		"A frequency of 0 means never. A first line that does not start with a number is a header.",
		"A .csv name means comma-separated fields, any other whitespace-separated."
	})
	@Calibration
	public void initializeOccurrenceDataTable(String propertyText) throws Exception {
		File tableFile = getDataFile(propertyText);
		String fieldSepPattern = IoUtils.getFieldDelimiterPattern(tableFile.getName());
		occurrenceDataTable.clear();
		for (String line : IoUtils.loadStrings(tableFile.getPath())) {
			if (!Utils.startsWithNumber(line.trim())) continue;
			String[] tokens = line.trim().split(fieldSepPattern);
			// Fields are read in the order id, frequency, known year. A repeated id keeps the
			// record of its last line, since put replaces the earlier one.
			occurrenceDataTable.put(Integer.parseInt(tokens[0].trim()),
					new OccurrenceDataRecord(Integer.parseInt(tokens[1].trim()), Integer.parseInt(tokens[2].trim())));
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
		// Replaces the previous modifier whole; AgeModifier parses the sign prefix.
		ageM = new AgeModifier(propertyText);
	}

	/**
	 * @param modelDirectory the directory against which relative data file names are resolved
	 * @param modelProps the properties that configure this model
	 */
	public MappedOccurrenceDisturbanceModel(File modelDirectory, Properties modelProps) {
		try {
			this.modelDirectory = modelDirectory;
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException from initialization is wrapped again without a printed
			// trace, and any other exception is printed and then wrapped, so callers only ever see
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
		// Gives, for example, the model name, then " coverIds=[" with the compact id list, then "
		// jDays=[1-366]" with the default window.
		return new StringBuilder(getModelNameText())
				.append(" coverIds=[").append(Utils.makeCompactString(applicableCoverIds)).append("]")
				.append(" jDays=[").append(jDayApplicableStart).append("-").append(jDayApplicableStop).append("]").toString();
	}

	/**
	 * True only for the phase that matches occursAtStepStart; with the default false, only
	 * end-of-step calls pass.
	 */
	protected boolean isEligibleStepPhase(boolean isStepStart) {
		return isStepStart == occursAtStepStart;
	}

	/**
	 * Both bounds are inclusive: with start 100 and stop 120, days 100 and 120 pass and day 99
	 * does not.
	 */
	protected boolean isEligibleThisJday(ISimulatorClock clock) {
		int jDay = clock.getDayOfYear();
		return jDay >= jDayApplicableStart && jDay <= jDayApplicableStop;
	}

	/**
	 * Reads the cover id the global state holds for the cell at call time, so a cover change
	 * earlier in the run changes the result.
	 */
	protected boolean isEligibleCover(int iCell, GlobalState gS) {
		return applicableCoverIds.contains(gS.getCoverIdAt(iCell));
	}

	/**
	 * @return true if the cell's occurrence record schedules the disturbance in the clock's year
	 */
	protected boolean isEligibleThisYear(int iCell, ISimulatorClock clock, GlobalState gS) {
		// Frequency 5 and known year 2003: in 2008, (2008 - 2003) % 5 is 0, so true; in 2006 it is
		// 3, so false; in 1998 it is -5 % 5, which is 0 in Java, so true. A frequency of 0 or less
		// fails the first test, so the modulo never divides by zero.
		OccurrenceDataRecord record = occurrenceDataTable.get(occurrenceDataIdMap.get(iCell));
		int frequency = record.getOccursFrequency();
		return frequency > 0 && (clock.getYear() - record.getKnownOccursYear()) % frequency == 0;
	}

	private File getDataFile(String fileName) {
		File dataFile = new File(fileName);
		// Absolute names are used as they are; relative names are taken under modelDirectory.
		return dataFile.isAbsolute() ? dataFile : new File(modelDirectory, fileName);
	}
}
