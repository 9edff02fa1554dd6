package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Schedules a {@link WaterDrainDisturbance} at the start of each active step. Its drains, one
 * {@link WaterDrainRecord} each, move part of an inlet cell's surface water to outlet cells further
 * down the computational (sid) order, or out of the watershed. The drains are checked against the
 * watershed on the first apply, and a drain that fails a check is dropped whole.
 */
public class WaterDrainDisturbanceModel implements IDisturbanceModel {

	/**
	 * The value of waterDrainDataFileName that names no file.
	 */
	protected static final String NO_FILE_NAME = "NONE";

	@Description({ "The comma-separated list of loop index number (range [1, nth-Loop]) in which the water drains are active.",
			"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
			"For example, in a simulation run for 10 loops, this text activates the drains in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10" })
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		if (activeLoops == null) {
			activeLoops = new TreeSet<Integer>();
		}
		activeLoops.clear();
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}

	@Description({ "The comma-separated list of Years in which the water drains are active.",
			"Entries in the list may be either single years or start-end (dash-separated) ranges.",
			"For example in a simulation run between 1995 and 2010, this text activates the drains in 2000 through 2005, inclusive: 2000-2005" })
	@Calibration
	public void initializeActiveYears(String propertyText) {
		if (activeYears == null) {
			activeYears = new TreeSet<Integer>();
		}
		activeYears.clear();
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}

	@Description({ "The comma-separated list of Julian days on which the water drains are active.",
			"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
			"For example, this text activates the drains on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365" })
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new ArrayList<IntegerRange>();
		}
		activeJdays.clear();
		Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
	}

	protected Set<Integer> activeLoops;
	protected Set<Integer> activeYears;
	protected List<IntegerRange> activeJdays;

	@Description({ "The name of a comma-separated values (.csv) file that specifies one water drain per record,",
			"or NONE for no file. A name that is not a fully-qualified path+name is resolved against the disturbance models directory.",
			"A non-numeric first record is a header and is skipped. Each record holds, in this order:",
			"Field 0 : Linear cell index of the inlet cell",
			"Field 1 : Fraction [0.0, 1.0] of the inlet cell's surface water removed each day,",
			"          optionally followed by a colon and the most water (mm) removed per day, e.g. 0.5:12.0",
			"Field 2 : The number of outlet/fraction pairs that follow",
			"[ . . . ] Pairs of outlet cell index and the fraction [0.0, 1.0] of the removed water it receives.",
			"An empty outlet cell index, and the removed water that the fractions leave over, leave the watershed.",
			"Every outlet must follow the inlet in the watershed's computational order, and the fractions must add up to 1.0 or less." })
	@Calibration
	protected String waterDrainDataFileName = NO_FILE_NAME;

	/**
	 * The drains as read, before any check.
	 */
	List<WaterDrainRecord> initialWaterDrainsData;

	/**
	 * The drains that are applied: after the first apply, those of initialWaterDrainsData that
	 * passed the checks.
	 */
	List<WaterDrainRecord> waterDrainsData;

	private boolean validated = false;

	/**
	 * The constructor the DisturbanceModelManager calls: the drains are read from the file named by
	 * waterDrainDataFileName.
	 */
	public WaterDrainDisturbanceModel(File modelDirectory, Properties modelProps) {
		initializeProperties(modelProps);
		List<String> drainConfigs = new ArrayList<String>();
		if (!Utils.isNullOrEmpty(waterDrainDataFileName) && !NO_FILE_NAME.equalsIgnoreCase(waterDrainDataFileName.trim())) {
			File dataFile = new File(waterDrainDataFileName.trim());
			if (!dataFile.isAbsolute()) {
				dataFile = new File(modelDirectory, waterDrainDataFileName.trim());
			}
			try {
				List<String> lines = Files.readAllLines(dataFile.toPath());
				for (int iLine = 0; iLine < lines.size(); iLine++) {
					String line = (iLine == 0) ? UtfBom.bomRemover(lines.get(iLine)) : lines.get(iLine);
					// A non-numeric first record is a header; blank records are skipped.
					if ((iLine == 0 && !Utils.startsWithNumber(line.trim())) || line.trim().isEmpty()) {
						continue;
					}
					drainConfigs.add(line);
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException(new StringBuilder("FAIL! Cannot load Water Drain Data file=\"")
						.append(dataFile.getPath()).append("\" exception=").append(ex.toString()).toString(), ex);
			}
		}
		loadDrains(drainConfigs);
	}

	/**
	 * Takes the drains from the given records instead of a file.
	 *
	 * @param drainConfigs one drain record text each, in the file's record layout
	 */
	public WaterDrainDisturbanceModel(Properties modelProps, List<String> drainConfigs) {
		initializeProperties(modelProps);
		loadDrains(drainConfigs);
	}

	private void initializeProperties(Properties modelProps) {
		try {
			Utils.initializeObjectProperties(this, Calibration.class, null, modelProps);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * A record that does not parse fails the model, naming the record.
	 */
	private void loadDrains(List<String> drainConfigs) {
		initialWaterDrainsData = new ArrayList<WaterDrainRecord>();
		for (int i = 0; i < drainConfigs.size(); i++) {
			WaterDrainRecord wdr = new WaterDrainRecord();
			try {
				wdr.parseRecord(drainConfigs.get(i));
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException(String.format("FAIL! Water Drain record %1$s \"%2$s\": %3$s",
						i + 1, drainConfigs.get(i), ex.getMessage()), ex);
			}
			initialWaterDrainsData.add(wdr);
		}
		waterDrainsData = new ArrayList<WaterDrainRecord>(initialWaterDrainsData);
	}

	/**
	 * @return true once the drains have been checked against the watershed, at the first apply
	 */
	public boolean hasBeenValidated() {
		return validated;
	}

	@Override
	public String getShortDetailsText() {
		return "Water Drain Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder(getShortDetailsText());
		sb.append(String.format(" with %1$s drains", waterDrainsData.size()));
		sb.append(" Active on");
		sb.append(new StringBuilder(" Loops=[").append(Utils.makeCompactString(activeLoops)).append("]").toString());
		sb.append(new StringBuilder(" Years=[").append(Utils.makeCompactString(activeYears)).append("]").toString());
		sb.append(new StringBuilder(" Jdays=[").append(IntegerRange.makeCompactString(activeJdays)).append("]").toString());
		sb.append(String.format(" using data from file \"%1$s\"", waterDrainDataFileName));
		return sb.toString();
	}

	/**
	 * Water drains act at the start of a step only: the engine applies them cell by cell, between
	 * each cell's vertical water balance and its runoff.
	 */
	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {
		if (!validated) {
			validateDrains(simEngine.getGlobalState());
		}
		if (isStepStart && isActiveNow(clock) && !waterDrainsData.isEmpty()) {
			Calendar nowDate = (Calendar) clock.getNow().clone();
			WaterDrainDisturbance iDisturbance = new WaterDrainDisturbance(nowDate, waterDrainsData);
			distList.add(iDisturbance);
			VelmaSimulatorEngine.anonLogger.info(new StringBuilder("Scheduled at ")
					.append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ")
					.append(iDisturbance.getDetailsText()).toString());
		}
	}

	private boolean isActiveNow(ISimulatorClock clock) {
		// The clock's loop is 0-based and activeLoops is 1-based.
		return activeLoops.contains(clock.getLoop() + 1) && activeYears.contains(clock.getYear())
				&& IntegerRange.isInRange(activeJdays, clock.getDayOfYear());
	}

	/**
	 * Keeps only the drains whose inlet is a watershed cell, whose outlets follow the inlet in the
	 * sid order (so each outlet cell is processed after its water arrives in the same step), name
	 * no outlet twice, and whose outlet fractions add up to 1.0 or less.
	 */
	protected void validateDrains(GlobalState gS) {
		Map<Integer, Integer> sidPositions = new HashMap<Integer, Integer>();
		for (int i = 0; i < gS.getSidCount(); i++) {
			sidPositions.put(gS.getSidAt(i), i);
		}
		List<WaterDrainRecord> validDrains = new ArrayList<WaterDrainRecord>();
		for (WaterDrainRecord wdr : initialWaterDrainsData) {
			String failText = getValidationFailText(wdr, sidPositions);
			if (failText == null) {
				validDrains.add(wdr);
			} else {
				VelmaSimulatorEngine.anonLogger.warning(String.format("%1$s: DROPPED drain with inlet=%2$s: %3$s",
						getShortDetailsText(), wdr.getInlet(), failText));
			}
		}
		waterDrainsData = validDrains;
		validated = true;
	}

	/**
	 * @return the reason the drain fails, or null when it passes
	 */
	private static String getValidationFailText(WaterDrainRecord wdr, Map<Integer, Integer> sidPositions) {
		Integer inletPosition = sidPositions.get(wdr.getInlet());
		if (inletPosition == null) {
			return "Drain inlet not in watershed";
		}
		Set<Integer> outletCells = new HashSet<Integer>();
		double fractionSum = 0.0;
		for (int i = 0; i < wdr.getNumberOfOutlets(); i++) {
			WaterDrainRecord.WaterDrainOutlet outlet = wdr.getOutlet(i);
			fractionSum += outlet.getOutletFraction();
			if (!outlet.hasOutletIndex()) {
				continue;
			}
			Integer outletPosition = sidPositions.get(outlet.getOutletIndex());
			if (outletPosition == null) {
				return String.format("Drain outlet not in watershed: outlet=%1$s", outlet.getOutletIndex());
			}
			if (outletPosition <= inletPosition) {
				return String.format("Drain outlet out-of-sid-order: outlet=%1$s at sid position %2$s is not after inlet at sid position %3$s",
						outlet.getOutletIndex(), outletPosition, inletPosition);
			}
			if (!outletCells.add(outlet.getOutletIndex())) {
				return String.format("Drain outlet repeated: outlet=%1$s", outlet.getOutletIndex());
			}
		}
		// A small tolerance lets decimal fractions such as 0.1 + 0.2 + 0.7 pass.
		if (fractionSum > 1.0 + 1.0e-9) {
			return String.format("Drain outlet fractions add up to %1$s, more than 1.0", fractionSum);
		}
		return null;
	}
}
