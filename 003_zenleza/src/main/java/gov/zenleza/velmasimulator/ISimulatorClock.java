package gov.zenleza.velmasimulator;

import java.util.Calendar;

/**
 * The simulation's day clock. One step is one day. A run covers the simulation years
 * [getStartYear(), getEndYear()] and repeats them getNumberOfLoops() times.
 * <p>
 * Counters: getStep() counts every day since the simulation start over all loops; getLoopStep()
 * counts the days since the start of the current loop (it indexes the driver data, whose row 0 is
 * January 1 of the start year); getLoop() is the zero-based loop index.
 * <p>
 * Months and days of month are 1-based. getDayOfYear() is 1..366, getZeroBasedDayOfYear() 0..365.
 */
public interface ISimulatorClock {

	/**
	 * @return the number of days stepped since the simulation start, over all loops.
	 */
	int getStep();

	/**
	 * @return the number of days stepped since the start of the current loop; 0 on each loop's
	 * first day.
	 */
	int getLoopStep();

	/**
	 * @return the zero-based index of the current loop; equals getNumberOfLoops() once all loops
	 * are done.
	 */
	int getLoop();

	/**
	 * @return how many times the simulation years are run.
	 */
	int getNumberOfLoops();

	/**
	 * @return the first simulation year.
	 */
	int getStartYear();

	/**
	 * @return the last simulation year.
	 */
	int getEndYear();

	/**
	 * @return the current calendar year.
	 */
	int getYear();

	/**
	 * @return the current month, 1 (January) to 12 (December).
	 */
	int getMonth();

	/**
	 * @return the current day of the month, starting at 1.
	 */
	int getDayOfMonth();

	/**
	 * @return the current day of the year (Julian day), 1 to 366.
	 */
	int getDayOfYear();

	/**
	 * @return the current day of the year counted from 0, i.e. getDayOfYear() - 1.
	 */
	int getZeroBasedDayOfYear();

	/**
	 * @return 366 when the current year is a leap year, else 365.
	 */
	int getDaysInYear();

	/**
	 * @return the number of days of the current month.
	 */
	int getDaysInMonth();

	/**
	 * @return the number of steps of the whole run: the days of the simulation years times the
	 * number of loops.
	 */
	int getTotalAllLoopsCount();

	/**
	 * @return a copy of the current date; changing it leaves the clock unchanged.
	 */
	Calendar getNow();

	/**
	 * @return the current date as "yyyy-MM-dd".
	 */
	String getDateString();

	/**
	 * @return the three-letter English name of the current month, e.g. "Jan".
	 */
	String getMonString();

	/**
	 * @return the one-based loop of the number of loops, e.g. "Loop 1/3".
	 */
	String getLoopString();

	/**
	 * @return a one-line description of the clock's range and position.
	 */
	String getClockStateString();

	/**
	 * A new clock moved offsetSteps days from this one (negative is earlier). The target is kept
	 * within the run: it stops at the simulation start, and at the all-loops-done state.
	 *
	 * @param offsetSteps the number of days to move
	 * @return the new clock; this clock is unchanged.
	 */
	ISimulatorClock getOffsetClock(int offsetSteps);

	/**
	 * Steps one day. After the last day of a loop the loop index advances, the loop step returns
	 * to 0 and the date stands on January 1 of the year after the end year until resetCalendar()
	 * is called.
	 */
	void incrementDay();

	/**
	 * Puts the date back to January 1 of the start year; the step counters are unchanged.
	 */
	void resetCalendar();

	/**
	 * @return true once every day of every loop has been stepped.
	 */
	boolean isAllLoopsDone();

	/**
	 * @return true on the first step of a loop (loop step 0), including the all-loops-done state.
	 */
	boolean isAtLoopStart();

	/**
	 * @return true only before the first day has been stepped.
	 */
	boolean isAtSimulationStart();

	/**
	 * @return true on January 1.
	 */
	boolean isStartOfYear();

	/**
	 * @return true on December 31.
	 */
	boolean isEndOfYear();
}
