package gov.zenleza.velmasimulator;

import java.time.Year;
import java.time.YearMonth;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Day clock of a simulation run: the simulation years [startYear, endYear] are stepped one day at
 * a time, numberOfLoops times over. The forcing (driver data) years are kept for the state text
 * only; the driver data are loaded from the start year on, so the loop step indexes them directly.
 * <p>
 * The step counters advance in incrementDay(); the date advances with them, and at a loop start it
 * stands on January 1 of endYear + 1 until resetCalendar() puts it back on January 1 of startYear.
 */
public class SimulatorClock implements ISimulatorClock {

	private static final String MONTH_TEXT[] = new String[] {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
		"Aug", "Sep", "Oct", "Nov", "Dec",
	};

	private final int forcingStartYear;
	private final int forcingEndYear;
	private final int startYear;
	private final int endYear;
	private final int numberOfLoops;
	/** Days of the simulation years, i.e. the steps of one loop. */
	private final int totalDayCount;

	private int step;
	private int loopStep;
	private int loop;
	private Calendar now;

	/**
	 * A single loop over [startYear, endYear], with forcing data for the same years.
	 */
	public SimulatorClock(final int startYear, final int endYear) {
		this(startYear, endYear, startYear, endYear, 1);
	}

	/**
	 * A single loop over [startYear, endYear], with forcing data for [forcingStartYear, forcingEndYear].
	 */
	public SimulatorClock(final int forcingStartYear, final int forcingEndYear,
			final int startYear, final int endYear) {
		this(forcingStartYear, forcingEndYear, startYear, endYear, 1);
	}

	/**
	 * numberOfLoops loops over [startYear, endYear], with forcing data for
	 * [forcingStartYear, forcingEndYear]. The clock starts on January 1 of startYear.
	 */
	public SimulatorClock(final int forcingStartYear, final int forcingEndYear,
			final int startYear, final int endYear, final int numberOfLoops) {
		this.forcingStartYear = forcingStartYear;
		this.forcingEndYear = forcingEndYear;
		this.startYear = startYear;
		this.endYear = endYear;
		this.numberOfLoops = numberOfLoops;
		this.totalDayCount = getDayCount(startYear, endYear);
		this.step = 0;
		this.loopStep = 0;
		this.loop = 0;
		this.now = new GregorianCalendar(startYear, Calendar.JANUARY, 1);
	}

	/**
	 * Copy of source with its own Calendar.
	 */
	private SimulatorClock(final SimulatorClock source) {
		this(source.forcingStartYear, source.forcingEndYear,
				source.startYear, source.endYear, source.numberOfLoops);
		this.step = source.step;
		this.loopStep = source.loopStep;
		this.loop = source.loop;
		this.now = (Calendar) source.now.clone();
	}

	/**
	 * @return the number of days of all years in [startYear, endYear] (Gregorian leap years);
	 * 0 when endYear is before startYear.
	 */
	public static int getDayCount(final int startYear, final int endYear) {
		int dayCount = 0;
		for (int year = startYear; year <= endYear; year++) {
			dayCount += Year.isLeap(year) ? 366 : 365;
		}
		return dayCount;
	}

	/**
	 * @param year the calendar year
	 * @param month 1 (January) to 12 (December)
	 * @return the number of days of that month.
	 */
	public static int getDaysInMonth(final int year, final int month) {
		return YearMonth.of(year, month).lengthOfMonth();
	}

	/**
	 * @param month 1 (January) to 12 (December)
	 * @return the three-letter English month name, e.g. "Jan".
	 */
	public static String getMonString(final int month) {
		return MONTH_TEXT[month - 1];
	}

	/**
	 * @return true when both Calendars stand on the same day of the same year.
	 */
	public static boolean isSameDay(final Calendar a, final Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public int getStep() {
		return step;
	}

	@Override
	public int getLoopStep() {
		return loopStep;
	}

	@Override
	public int getLoop() {
		return loop;
	}

	@Override
	public int getNumberOfLoops() {
		return numberOfLoops;
	}

	@Override
	public int getStartYear() {
		return startYear;
	}

	@Override
	public int getEndYear() {
		return endYear;
	}

	/**
	 * @return the days of one loop: all days of [startYear, endYear].
	 */
	public int getTotalDayCount() {
		return totalDayCount;
	}

	@Override
	public int getTotalAllLoopsCount() {
		return totalDayCount * numberOfLoops;
	}

	@Override
	public int getYear() {
		return now.get(Calendar.YEAR);
	}

	@Override
	public int getMonth() {
		return now.get(Calendar.MONTH) + 1;
	}

	@Override
	public int getDayOfMonth() {
		return now.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getDayOfYear() {
		return now.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public int getZeroBasedDayOfYear() {
		return getDayOfYear() - 1;
	}

	/**
	 * @return the days from January 1 of startYear to the current date, worked out from the date
	 * (the counters' twin: it equals getLoopStep() while the date follows the loop).
	 */
	public int getDayOfRun() {
		int year = getYear();
		int yearsBefore = (year > startYear) ? getDayCount(startYear, year - 1) : 0;
		return yearsBefore + getZeroBasedDayOfYear();
	}

	/**
	 * @return true when the current year is a (Gregorian) leap year.
	 */
	public boolean isLeapYear() {
		return Year.isLeap(getYear());
	}

	@Override
	public int getDaysInYear() {
		return isLeapYear() ? 366 : 365;
	}

	@Override
	public int getDaysInMonth() {
		return getDaysInMonth(getYear(), getMonth());
	}

	@Override
	public Calendar getNow() {
		return (Calendar) now.clone();
	}

	@Override
	public String getDateString() {
		return String.format("%1$04d-%2$02d-%3$02d", getYear(), getMonth(), getDayOfMonth());
	}

	@Override
	public String getMonString() {
		return getMonString(getMonth());
	}

	@Override
	public String getLoopString() {
		return "Loop " + (loop + 1) + "/" + numberOfLoops;
	}

	/**
	 * @return the position of the clock: loop, counters and date.
	 */
	public String getTimingString() {
		return new StringBuilder()
				.append("loop=").append(loop + 1).append("/").append(numberOfLoops)
				.append(" step=").append(step)
				.append(" loopStep=").append(loopStep)
				.append(" date=").append(getDateString())
				.append(" jday=").append(getDayOfYear())
				.toString();
	}

	@Override
	public String getClockStateString() {
		return new StringBuilder("SimulatorClock[")
				.append("forcing=").append(forcingStartYear).append("-").append(forcingEndYear)
				.append(" years=").append(startYear).append("-").append(endYear)
				.append(" ").append(getTimingString())
				.append(isAllLoopsDone() ? " ALL LOOPS DONE" : "")
				.append("]").toString();
	}

	@Override
	public ISimulatorClock getOffsetClock(final int offsetSteps) {
		SimulatorClock offsetClock = new SimulatorClock(this);
		int target = Math.max(0, Math.min(step + offsetSteps, getTotalAllLoopsCount()));
		int targetLoop = target / totalDayCount;
		offsetClock.step = target;
		offsetClock.loop = targetLoop;
		offsetClock.loopStep = target - targetLoop * totalDayCount;
		if (targetLoop == loop) {
			// Same loop: the date moves with the steps.
			offsetClock.now.add(Calendar.DAY_OF_YEAR, target - step);
		} else {
			// Another loop: its date is its loop step counted from January 1 of startYear.
			offsetClock.resetCalendar();
			offsetClock.now.add(Calendar.DAY_OF_YEAR, offsetClock.loopStep);
		}
		return offsetClock;
	}

	@Override
	public void incrementDay() {
		incrementDay(false);
	}

	/**
	 * Steps one day.
	 *
	 * @param resetAtLoopStart when true and the step starts a new loop, the date is put back on
	 * January 1 of startYear at once (as resetCalendar() does).
	 */
	public void incrementDay(final boolean resetAtLoopStart) {
		step++;
		loopStep++;
		now.add(Calendar.DAY_OF_YEAR, 1);
		if (loopStep >= totalDayCount) {
			loop++;
			loopStep = 0;
			if (resetAtLoopStart) {
				resetCalendar();
			}
		}
	}

	@Override
	public void resetCalendar() {
		now = new GregorianCalendar(startYear, Calendar.JANUARY, 1);
	}

	@Override
	public boolean isAllLoopsDone() {
		return loop >= numberOfLoops;
	}

	@Override
	public boolean isAtLoopStart() {
		return loopStep == 0;
	}

	@Override
	public boolean isAtSimulationStart() {
		return step == 0;
	}

	@Override
	public boolean isStartOfYear() {
		return getMonth() == 1 && getDayOfMonth() == 1;
	}

	@Override
	public boolean isEndOfYear() {
		return getMonth() == 12 && getDayOfMonth() == 31;
	}
}
