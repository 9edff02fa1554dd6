/*
 * Exercises SimulatorClock, a calendar that advances one day per call over a span of years and can
 * repeat that span for several loops. Most tests build a clock, call incrementDay in a loop and
 * check at each step that year, month, day of month, day of year, step counters and loop flags
 * agree with one another and with counts worked out in the test. Local helpers supply a
 * divisible-by-four year count, a field-by-field date match and two start-offset variants. Two
 * tests check numeric properties of those helpers and of millisecond day arithmetic rather than
 * the clock itself.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Each test builds its own clock, so no state is shared between tests apart from the constant
 * tables below.
 */
public class SimulatorClockTest {

    /**
     * Index 0 is January, so a one-based month number m maps to entry m - 1.
     */
    public static final String MONTH_TEXT_SHORT[] = new String[] {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
        "Aug", "Sep", "Oct", "Nov", "Dec",
    };

    /**
     * Month lengths for a year of 365 days, indexed like MONTH_TEXT_SHORT.
     */
    public static final int MONTH_DAYS_STANDARD[] =
        new int[] {31,28,31,30,31,30,31,31,30,31,30,31};

    /**
     * Same as MONTH_DAYS_STANDARD except February has 29 days, giving 366 in total.
     */
    public static final int MONTH_DAYS_LEAP[] =
        new int[] {31,29,31,30,31,30,31,31,30,31,30,31};

    /**
     * A fresh two-argument clock starts with both step counters at zero, and a single non-leap
     * year such as 1983 spans 365 days.
     */
    @Test
    public void testCtors() {
        SimulatorClock simClock = new SimulatorClock(1983, 1983);
        assertThat(simClock, notNullValue());
        assertThat(simClock.getStep(), equalTo(0));
        assertThat(simClock.getLoopStep(), equalTo(0));

        int expectCount = 365;
        int actualCount = simClock.getTotalDayCount();
        assertThat(actualCount, equalTo(expectCount));
    }

    @Test
    public void testIncrementDay() {

        // 2000 is used as the leap case and 1999 as the standard case, so each month table is
        // walked through a year of matching length.
        this.testIncrementDayHelper("Leap Year", 2000, MONTH_DAYS_LEAP);
        this.testIncrementDayHelper("Standard Year", 1999, MONTH_DAYS_STANDARD);

    }

    /**
     * Walks one year month by month, checking that the clock starts each month on day 1 with the
     * expected short name, then advancing it by that month's length. After each month, the overall
     * step must equal the running day total, and the loop step must equal the zero-based day of
     * the year.
     */
    private void testIncrementDayHelper(final String prefix, final int testYear, final int monthDays[]) {

        SimulatorClock simClock = new SimulatorClock(testYear, testYear);
        int sumDay = 0;
        for (int mDay = 0; mDay < monthDays.length; mDay++) {

            String msg = prefix + " First Day of Month";
            assertTrue(msg, simClock.getDayOfMonth() == 1);
            assertThat(msg, simClock.getMonString(), equalTo(MONTH_TEXT_SHORT[mDay]));
            // The static getMonString takes a one-based month, hence mDay + 1 against the
            // zero-based table index.
            assertThat(msg, SimulatorClock.getMonString(mDay + 1), equalTo(MONTH_TEXT_SHORT[mDay]));

            // Exactly monthDays[mDay] increments move the clock from day 1 of this month to day 1
            // of the next one, which is what the next pass of the outer loop asserts.
            for (int iDay = 0; iDay < monthDays[mDay]; iDay++) {
                simClock.incrementDay();
            }

            // sumDay is cumulative: in 1999, after January it is 31 and after February it is 59,
            // and getStep must match it each time.
            sumDay += monthDays[mDay];
            int stepDay = simClock.getStep();
            int loopDay = simClock.getLoopStep();

            msg = prefix + " Sanity Check (expect equal): loopDay=" + loopDay
                    + ", stepDay=" + stepDay
                    + ", sumDay=" + sumDay;
            assertTrue(msg, stepDay == sumDay);
            // After December the clock sits on day 1 of the following year, so this check also
            // requires the loop step to fall back to 0 when a one-year run wraps.
            assertTrue(msg, loopDay == simClock.getDayOfYear() - 1);
        }
    }

    /**
     * Compares the clock's total day count with the local divisible-by-four helper for every start
     * and end pair in 1975..2099 with start <= end. That range holds no year, such as 1900 or
     * 2100, where the divisible-by-four rule and the Gregorian rule disagree.
     */
    @Test
    public void testDayCount() {

        int initialYear = 1975;
        int finalYear = 2099;
        for (int endYear = initialYear; endYear <= finalYear; endYear++) {
            for (int startYear = initialYear; startYear <= endYear; startYear++) {

                int vDays = getDayCount(startYear, endYear);
                // The four-argument constructor is given the same span twice, so the run covers
                // exactly startYear..endYear.
                final SimulatorClock simClock = new SimulatorClock(
                        startYear, endYear, startYear, endYear);
                int jDays = simClock.getTotalDayCount();
                String msg = "Day Count [" + startYear + "," + endYear + "]"
                        + " VELMA=" + vDays
                        + ", Java=" + jDays;
                assertTrue(msg, vDays == jDays);
            }
        }
    }

    /**
     * Table-driven check of the static getDayCount. Each index across the four arrays forms one
     * case, so the arrays must stay the same length.
     */
    @Test
    public void testStaticGetDayCount() {

        // give the set of tests with corresponding expected counts and names
        final int startYears[] =   new int[] {1901, 2000, 1999, 1970, 1971, 1972, 1937};
        final int endYears[] =     new int[] {1901, 2000, 2001, 1972, 1973, 1974, 1939};
        // Worked counts: 1999..2001 is 365 + 366 + 365 = 1096, 1970..1972 is 365 + 365 + 366 =
        // 1096, and 1937..1939 has no leap year, giving 3 * 365 = 1095.
        final int expectDayCounts[] = new int[] {365,  366, 1096, 1096, 1096, 1096, 1095};
        final String testText[] = new String[] {
            "non-leap start == end",
            "leap start == end",
            "3 year span with leap in middle",
            "3 year span with leap at end",
            "3 year span with leap in middle",
            "3 year span with leap at start",
            "3 year space no leap year",
        };
        for (int iTest = 0; iTest < startYears.length; iTest++) {

            int startYear = startYears[iTest];
            int endYear = endYears[iTest];
            int expectDayCount = expectDayCounts[iTest];
            // The formatted message is printed as well as used in the assertion, so every case
            // appears in the test output even when it passes.
            int actualDayCount = SimulatorClock.getDayCount(startYear, endYear);
            String msg = String.format(
                    "Test [%1$s,%2$s] %3$s : Expect=%4$s, Actual=%5$s",
                    startYear, endYear, testText[iTest], expectDayCount, actualDayCount);
            System.out.println(msg);
            assertThat(msg, actualDayCount, equalTo(expectDayCount));
        }
    }

    /**
     * Runs a four-year span for four loops and checks at each day that the one-based and
     * zero-based day-of-year values differ by exactly one.
     */
    @Test
    public void testGetZeroBasedDayOfYear() {

        int startYear = 2000;
        int endYear = 2003;
        int nLoops = 4;
        SimulatorClock simClock = new SimulatorClock(
                startYear, endYear, startYear, endYear, nLoops);

        int jDayActual;
        int iDayActual;
        int iNow = 0;

        // The loop stops only when the clock reports all loops done, so iNow ends up counting
        // every step of every loop.
        while (!simClock.isAllLoopsDone()) {

            iDayActual = simClock.getZeroBasedDayOfYear();
            jDayActual = simClock.getDayOfYear();

            String msg = "Year=" + simClock.getYear()
                + " iNow=" + iNow
                + " iDayActual=" + iDayActual
                + " jDayActual=" + jDayActual;
            assertThat(msg, jDayActual, equalTo(iDayActual + 1));

            simClock.incrementDay();
            iNow++;
        }

        int iDayExpect = 0;
        int jDayExpect = 1;
        // 1461 is 366 for 2000 plus 365 for each of 2001..2003, and four loops give 5844 steps.
        int iNowExpect = 1461 * 4;    // days in 2000..2003 * #loops = 5844
        // When all loops are done the clock is on the first day of a year, so the zero-based day
        // is 0 and the one-based day is 1.
        assertThat("iDay after loops", simClock.getZeroBasedDayOfYear(), equalTo(iDayExpect));
        assertThat("jDay after loops", simClock.getDayOfYear(), equalTo(jDayExpect));
        assertThat("iNow after loops", iNow, equalTo(iNowExpect));

        // The same total is derived a second way, from the static span count times the clock's own
        // loop count.
        assertThat(
                "iNow crosscheck",
                iNow,
                equalTo(SimulatorClock.getDayCount(startYear, endYear) *
                        simClock.getNumberOfLoops()));
    }

    /**
     * Steps through 1999 and 2000 one day at a time, checking that both getDaysInMonth overloads
     * agree with a fixed table. February gets one extra day when isLeapYear is true.
     */
    @Test
    public void testGetDaysInMonth() {

        final int expectDays[] =
            new int[] {31,28,31,30,31,30,31,31,30,31,30,31};

        SimulatorClock simClock = new SimulatorClock(1999, 2000);
        int dayCount = simClock.getTotalDayCount();
        
        // The loop runs getTotalDayCount times, 365 + 366 = 731, so every day of both years is
        // checked.
        for (int i = 0; i < dayCount; i++) {
            
            // getMonth is one-based, so 1 is subtracted to index the zero-based expectDays table.
            int iMonth = simClock.getMonth() - 1;
            int monthDays = simClock.getDaysInMonth();
            int monthDays2 = simClock.getDaysInMonth(simClock.getYear(), simClock.getMonth());
            int expected = expectDays[iMonth];
            if (simClock.isLeapYear() && iMonth == 1) {
                expected += 1;
            }

            String msg = simClock.getDateString()
                    + " monthDays=" + monthDays
                    + " expected=" + expected;
            assertTrue(msg, monthDays == expected);

            msg = simClock.getDateString()
                    + " monthDays=" + monthDays
                    + " monthDays2=" + monthDays2;
            assertTrue(msg, monthDays == monthDays2);

            simClock.incrementDay(true);
        }

        // These three years test February alone: 1900 and 1901 against isLeapYear's verdict, and
        // 2000 as a year divisible by 400.
        this.confirmLeapMonthDays(1900);
        this.confirmLeapMonthDays(1901);
        this.confirmLeapMonthDays(2000);
    }

    /**
     * Advances a one-year clock until it leaves January and then checks the length of February.
     * The expected value depends on the clock's own isLeapYear, so this checks getDaysInMonth
     * against isLeapYear rather than against a fixed rule.
     */
    private void confirmLeapMonthDays(final int year) {

        final int expectDays[] =
            new int[] {31,28,31,30,31,30,31,31,30,31,30,31};

        SimulatorClock simClock = new SimulatorClock(year, year);
        int iMonth = 0;
        // The condition reassigns iMonth on every pass and loops while the zero-based month is 0,
        // so the clock stops on 1 February after 31 increments.
        while ((iMonth = simClock.getMonth() - 1) < 1) {
            simClock.incrementDay(true);
        }

        iMonth = simClock.getMonth() - 1;
        int monthDays = simClock.getDaysInMonth();
        int expected = expectDays[iMonth];
        if (simClock.isLeapYear() && iMonth == 1) {
            expected += 1;
        }

        String msg = simClock.getDateString()
                + " monthDays=" + monthDays
                + " expected=" + expected;
        assertTrue(msg, monthDays == expected);
    }

    /**
     * A single-year clock reports the length of its current year: 366 for 2000 and 365 for 1998.
     */
    @Test
    public void testGetDaysInYear() {

        SimulatorClock simClock = new SimulatorClock(2000, 2000);
        assertTrue("Leap Year", simClock.getDaysInYear() == 366);
        simClock = new SimulatorClock(1998, 1998);
        assertTrue("Non-leap Year", simClock.getDaysInYear() == 365);
    }

    /**
     * Checks that getNow hands back a Calendar whose changes do not feed back into the clock.
     * Calendar.MONTH is zero-based, so the clock's month 1 appears there as 0.
     */
    @Test
    public void testGetNow() {

        ISimulatorClock sourceClock = new SimulatorClock(2000, 2000);
        assertTrue("source at 2000-1-1", sourceClock.getYear() == 2000
                && sourceClock.getMonth() == 1
                && sourceClock.getDayOfYear() == 1);

        Calendar calNow = sourceClock.getNow();
        assertTrue(
                "target also at jday 1",
                calNow.get(Calendar.YEAR) == 2000
                        && calNow.get(Calendar.MONTH) == 0
                        && calNow.get(Calendar.DAY_OF_YEAR) == 1);

        // Moving the returned calendar back one day crosses into 1999, giving December as month 11
        // and day 365 of that year, while the clock still reports 2000-01-01.
        calNow.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue("source date unchanged", sourceClock.getYear() == 2000
                && sourceClock.getMonth() == 1
                && sourceClock.getDayOfYear() == 1);
        assertTrue(
                "target date changed",
                calNow.get(Calendar.YEAR) == 1999
                        && calNow.get(Calendar.MONTH) == 11
                        && calNow.get(Calendar.DAY_OF_YEAR) == 365);
    }

    /**
     * Builds a clock whose run covers 2000..2004 for three loops and checks getOffsetClock going
     * backward, forward, before the run start and past the end of all loops.
     */
    @Test
    public void testGetOffsetClock() {

        // The five arguments are read here in the order used by runClockInSimulatorLoop: full
        // range, run range, loop count. The clock starts on 1 January of the run's start year,
        // 2000.
        ISimulatorClock sourceClock = new SimulatorClock(1990, 2010, 2000, 2004, 3);
        assertTrue("source at 2000-1-1",
                confirmClockAt(sourceClock, 2000, 1, 1, 1));
        assertTrue("source at new year's day", sourceClock.isStartOfYear());

        // 2000 is a leap year, so 366 increments move the clock from 2000-01-01 to 2001-01-01.
        for (int iStep = 0; iStep < 366; iStep++) {
            sourceClock.incrementDay();
        }
        System.out.println(sourceClock.getClockStateString());
        assertTrue("source at 2001-1-1",
                confirmClockAt(sourceClock, 2001, 1, 1, 1));
        assertTrue("source at new year's day", sourceClock.isStartOfYear());

        int offsetSteps = -1;
        // An offset of -1 from 2001-01-01 gives 2000-12-31, which is day 366 because 2000 has 366
        // days.
        ISimulatorClock offsetClock = sourceClock.getOffsetClock(offsetSteps);
        System.out.println(offsetClock.getClockStateString());
        assertTrue(
                "offset at 2000-31-12",
                confirmClockAt(offsetClock, 2000, 12, 31, 366));
        assertTrue("offset at year's end", offsetClock.isEndOfYear());

        // Stepping the offset clock forward by the size of the offset must bring it back to the
        // source's day, as compared by isSameDay.
        for (int iStep = 0; iStep < Math.abs(offsetSteps); iStep++) {
            offsetClock.incrementDay();
        }
        assertTrue(
                "offset incremented back to source",
                SimulatorClock.isSameDay(offsetClock.getNow(),
                        sourceClock.getNow()));

        offsetSteps = 1;
        // An offset of +1 gives 2 January, which is neither the first nor the last day of the
        // year.
        offsetClock = sourceClock.getOffsetClock(offsetSteps);
        System.out.println(offsetClock.getClockStateString());
        assertTrue(
                "offset at 2001-1-2",
                confirmClockAt(offsetClock, 2001, 1, 2, 2));
        assertTrue(
                "offset at neither start nor end of year",
                !offsetClock.isStartOfYear() && !offsetClock.isEndOfYear());

        // The source is at step 366, so this asks for 367 days back, one day before the run began.
        // The assertions expect the result to stop at the run's first day rather than go earlier.
        offsetSteps = -(sourceClock.getStep() + 1);
        offsetClock = sourceClock.getOffsetClock(offsetSteps);
        assertTrue(
                "offset past source start stops at start",
                confirmClockAt(offsetClock, 2000, 1, 1, 1));
        assertTrue("offsetClock at starting new year's day",
                offsetClock.isStartOfYear());

        // One step beyond the total of all loops is past the end of the run, and the offset clock
        // is then expected to report all loops done.
        offsetSteps = 1 + sourceClock.getTotalAllLoopsCount();
        offsetClock = sourceClock.getOffsetClock(offsetSteps);
        System.out.println(offsetClock.getClockStateString());
        assertTrue("offsetClock past done marker",
                offsetClock.isAllLoopsDone());
    }

    /**
     * isAtSimulationStart must be true right after construction and false after every later
     * increment, including the final one that completes all loops.
     */
    @Test
    public void testIsAtSimulatorStart() {

        ISimulatorClock clock = new SimulatorClock(1975, 2025, 1985, 1995, 3);
        assertTrue("clock at specified start date",
                confirmClockAt(clock, 1985, 1, 1, 1));
        assertTrue("isSimulatorStart true after object construction",
                clock.isAtSimulationStart());

        while (!clock.isAllLoopsDone()) {
            clock.incrementDay();
            String msg = "At " + clock.getClockStateString()
                    + " isSimulatorStart should be false";
            assertFalse(msg, clock.isAtSimulationStart());
        }
    }

    /**
     * Returns true only when year, month, day of month and day of year all match. Day of year is
     * checked as well, so the assertion also catches a clock whose date fields disagree with each
     * other.
     */
    private boolean confirmClockAt(final ISimulatorClock clock,
            final int year, final int month, final int monthDay,
            final int jDay) {

        if (clock.getYear() == year
                && clock.getMonth() == month
                && clock.getDayOfMonth() == monthDay
                && clock.getDayOfYear() == jDay) {
            return true;
        }

        return false;
    }

    /**
     * Repeats the spans of testStaticGetDayCount as separate assertions, each with its own
     * message.
     */
    @Test
    public void testGetDayCount() {

        String msg;
        int dayCount;

        msg = "Static: one non-leap year";
        dayCount = SimulatorClock.getDayCount(1901, 1901);
        assertTrue(msg, dayCount == 365);

        msg = "Static: one leap year";
        dayCount = SimulatorClock.getDayCount(2000, 2000);
        assertTrue(msg, dayCount == 366);

        msg = "Static: three-year span with leap year";
        // 1999..2001 contains one 366-day year, so 365 + 366 + 365 = 1096.
        dayCount = SimulatorClock.getDayCount(1999, 2001);
        assertTrue(msg, dayCount == 1096);

        msg = "Static: another three-year span with leap year";
        dayCount = SimulatorClock.getDayCount(1970, 1972);
        assertTrue(msg, dayCount == 1096);

        msg = "Static: three-year span with no leap year";
        dayCount = SimulatorClock.getDayCount(1937, 1939);
        assertTrue(msg, dayCount == 1095);
    }

    /**
     * Over 1800..2100, the loop step and the day of run must both equal the number of increments
     * made so far. The day of year is checked only at the start, where it must be step + 1.
     */
    @Test
    public void testClockSyncro() {

        SimulatorClock simClock = new SimulatorClock(1800, 2100);
        int totalDays = simClock.getTotalDayCount();

        int step = simClock.getLoopStep();
        int rDay = simClock.getDayOfRun();
        int jDay = simClock.getDayOfYear();
        String msg = "Initial : step=" + step
                + " rDay=" + rDay
                + " jDay=" + jDay;
        assertThat(msg, step, equalTo(0));
        assertThat(msg, rDay, equalTo(step));
        assertThat(msg, jDay, equalTo(step + 1));

        // Only one loop is run here, so the loop step never resets within these totalDays
        // iterations.
        for (int iDay = 0; iDay < totalDays; iDay++) {

            step = simClock.getLoopStep();
            rDay = simClock.getDayOfRun();
            jDay = simClock.getDayOfYear();
            msg = simClock.getDateString()
                    + " : iDay=" + iDay
                    + " step=" + step
                    + " rDay=" + rDay
                    + " jDay=" + jDay;

            assertThat(msg, step, equalTo(iDay));
            assertThat(msg, rDay, equalTo(step));

            simClock.incrementDay(true);
        }
    }

    /**
     * Runs the full loop-by-loop walk for one, two, three and four loops over a non-leap year, a
     * span with one leap year in the middle, and a span starting with a leap year.
     */
    @Test
    public void testClockInSimulatorLoop() {

        final boolean silently = true;
        for (int nLoops = 1; nLoops < 5; nLoops++) {
            this.runClockInSimulatorLoop(
                    2003, 2003, 2003, 2003, nLoops, silently);
            this.runClockInSimulatorLoop(
                    1999, 2001, 1999, 2001, nLoops, silently);
            this.runClockInSimulatorLoop(
                    2000, 2003, 2000, 2003, nLoops, silently);
        }
    }

    /**
     * Drives a clock the way a simulation loop would: check state, increment, and call
     * resetCalendar whenever the clock lands on a loop start. It tracks the expected overall step,
     * loop step and loop index alongside the clock. Output is printed only when silently is false.
     */
    private void runClockInSimulatorLoop(
        final int fStart,
        final int fEnd,
        final int yStart,
        final int yEnd,
        final int nLoops,
        final boolean silently
        ) {

        SimulatorClock simClock = new SimulatorClock(
                fStart, fEnd, yStart, yEnd, nLoops);
        assertThat(
                simClock.getNumberOfLoops(),
                equalTo(nLoops));

        String msg = "STARTING TEST with fstart=" + fStart
                + " fEnd=" + fEnd
                + " yStart=" + yStart
                + " yEnd=" + yEnd
                + " nLoops=" + nLoops;
        if (!silently) { System.out.println(msg); }

        // expectStep never resets; expectLoopStep goes back to 0 and expectLoop goes up by one
        // each time a loop wraps.
        int expectLoop = 0;
        int expectLoopStep = 0;
        int expectStep = 0;
        while (true) {

            // This check sits at the top of the loop, so it runs after the resetCalendar of the
            // last wrap. That is why the date is expected back on 1 January of yStart, with the
            // step equal to the total over all loops.
            if (simClock.isAllLoopsDone()) {

                if (!silently) {
                    System.out.println("After stepByDay: "
                        + simClock.getTimingString());
                }

                assertThat(msg, simClock.isAllLoopsDone(), equalTo(true));
                assertThat(msg, simClock.isAtLoopStart(), equalTo(true));
                assertThat(msg,
                        simClock.getStep(),
                        equalTo(simClock.getTotalAllLoopsCount()));
                assertThat(
                        msg,
                        simClock.getYear(),
                        equalTo(yStart));
                assertThat(
                        msg, simClock.getMonth(), equalTo(1));
                assertThat(
                        msg, simClock.getDayOfMonth(), equalTo(1));
                assertThat(
                        msg,
                        simClock.getDayOfYear(),
                        equalTo(1));

                break;
            }
            msg = "In stepByDay: "
                + simClock.getTimingString();

            // On the first day of a year the day of year must be 1. On the last day, checked
            // below, it must equal that year's length, 365 or 366.
            if (simClock.isStartOfYear()) {
                if (!silently) { System.out.println(msg); }
                assertThat(msg, simClock.getDayOfYear(), equalTo(1));
            }

            assertThat(msg, simClock.getLoop(),      equalTo(expectLoop));
            assertThat(msg, simClock.getLoopStep(), equalTo(expectLoopStep));
            assertThat(msg, simClock.getStep(),     equalTo(expectStep));

            if (simClock.isEndOfYear()) {
                if (!silently) { System.out.println(msg); }
                assertThat(
                        simClock.getDayOfYear(),
                        equalTo(simClock.getDaysInYear()));
            }

            // The counters are bumped right after the increment so they match the clock's state on
            // the next pass.
            simClock.incrementDay();
            expectStep++;
            expectLoopStep++;

            // On a wrap the clock first shows 1 January of yEnd + 1. For example, with 1999..2001
            // it shows 2002-01-01, and only resetCalendar moves the date back to yStart.
            if (simClock.isAtLoopStart()) {

                assertThat(
                        simClock.isStartOfYear(),
                        equalTo(simClock.isAtLoopStart()));

                assertThat(
                        msg,
                        simClock.getYear(),
                        equalTo(yEnd + 1));
                assertThat(msg, simClock.getMonth(), equalTo(1));
                assertThat(
                        msg, simClock.getDayOfMonth(), equalTo(1));
                assertThat(
                        msg,
                        simClock.getDayOfYear(),
                        equalTo(1));

                // Without this call the date would keep running past yEnd. The loop only calls it
                // on a wrap, so the counters keep their values while the date goes back to 1
                // January of yStart.
                simClock.resetCalendar();

                assertThat(
                        msg,
                        simClock.getYear(),
                        equalTo(yStart));
                assertThat(
                        msg, simClock.getMonth(), equalTo(1));
                assertThat(
                        msg, simClock.getDayOfMonth(), equalTo(1));
                assertThat(
                        msg,
                        simClock.getDayOfYear(),
                        equalTo(1));

                expectLoopStep = 0;
                expectLoop++;

                if (!silently) {
                    System.out.println("End of Run: Loop "
                        + simClock.getLoop()
                        + "/"
                        + simClock.getNumberOfLoops());
                }
            }

            // Only reports; the checks for the finished state run at the top of the next pass.
            if (simClock.isAllLoopsDone()) {
                if (!silently) { System.out.println("End of Loops"); }
            }
        }
    }

    /**
     * The loop runs totalDays + 1 times, so it also checks the day after the run's last day, which
     * is 1 January 1981. isEndOfYear must be true exactly on 31 December.
     */
    @Test
    public void testIsEndOfYear() {

        SimulatorClock simClock = new SimulatorClock(1975, 1980);
        int totalDays = simClock.getTotalDayCount();

        for (int iDay = 0; iDay <= totalDays; iDay++) {

            boolean isYearEnd = simClock.isEndOfYear();
            String msg =
                simClock.getDateString()
                + " isYearEnd="
                + isYearEnd;

            assertTrue(msg, isYearEnd==(
                simClock.getMonth()==12
                && simClock.getDayOfMonth()==31));

            simClock.incrementDay(true);
        }
    }

    /**
     * A one-year clock starts on day 1 of the year, and one increment moves it to day 2.
     */
    @Test
    public void testGetDayOfYear() {

        SimulatorClock simClock = new SimulatorClock(1983, 1983);
        String msg;
        int jDay;

        msg = simClock.getDateString() + " initial DayOfYear should be 1";
        jDay = simClock.getDayOfYear();
        assertTrue(msg, jDay == 1);

        simClock.incrementDay();
        msg = simClock.getDateString() + " next DayOfYear should be 2";
        jDay = simClock.getDayOfYear();
        assertTrue(msg, jDay == 2);
    }

    /**
     * Checks the two-argument constructor's total against the local helper for spans from 1975 to
     * each end year up to 2008. 2000 is the only century year in range and is leap under both
     * rules.
     */
    @Test
    public void testGetTotalDayCount() {

        final int startYear = 1975;
        final int finalYear = 2008;
        for (int stopYear = startYear; stopYear <= finalYear; stopYear++) {

            SimulatorClock simClock = new SimulatorClock(startYear, stopYear);
            int simDays = simClock.getTotalDayCount();
            int utilDays = getDayCount(startYear, stopYear);
            String msg = "Expect equal: simDays=" + simDays + " utilDays="
                    + utilDays;
            assertTrue(msg, simDays == utilDays);
        }
    }

    /**
     * Checks the local helper against a second loop that writes out the same divisible-by-four
     * rule with separate int and float quotients. End years run up to 2009 because the outer bound
     * is exclusive.
     */
    @Test
    public void testFlawedGetDayCount() {

        final int eStartYear = 1975;
        final int eFinalYear = 2010;
        final int sStartYear = 1975;
        for (int eyear = eStartYear; eyear < eFinalYear; eyear++) {
            for (int syear = sStartYear; syear <= eyear; syear++) {

                int dayCount = getDayCount(syear, eyear);

                int ostep = 0; // use this as a check ...
                for (int i = syear; i <= eyear; i++) {
                    final int iiy = i / 4;
                    final float ffy = i / 4.0f;

                    // iiy is widened to float for this comparison. The two are equal only when i
                    // divides by four with no remainder: 2000 gives 500 and 500.0, while 1999
                    // gives 499 and 499.75.
                    if (ffy == iiy) {
                        ostep = ostep + 366;
                    } else {
                        ostep = ostep + 365;
                    }
                }
                String msg = "dayCount=" + dayCount + " == " + "ostep="
                        + ostep;
                assertTrue(msg, dayCount == ostep);
            }
        }
    }

    /**
     * The original algorithm (from VELMA) does not give a correct total
     * day count when the period crosses over non-leap years that
     * are evenly divisible by 4.
     * 
     * @param startYear
     *            the start year
     * @param endYear
     *            the end year
     * 
     * @return total day count for all the years in the period.
     */
    @Deprecated
    private static int getDayCount(final int startYear, final int endYear) {
        // The int quotient i / 4 is promoted to float and compared with i / 4.0f, so a year counts
        // 366 days exactly when it is divisible by four, including years such as 1900 and 2100.
        int dayCount = 0;
        for (int i = startYear; i <= endYear; i++) {
            dayCount += (i / 4 == i / 4.0f) ? 366 : 365;
        }
        return dayCount;
    }

    /**
     * Shows that truncating a millisecond difference to whole days can make two consecutive dates
     * give the same day count, while rounding up with Math.ceil separates them. The
     * GregorianCalendar constructors use the default time zone, so these assertions depend on how
     * that zone treats the dates.
     */
    @Test
    public void testFlawedGetDaysFromMillis() {

        GregorianCalendar start = new GregorianCalendar(1975, 0, 1);
        GregorianCalendar agCal = new GregorianCalendar(1975, 1, 23);
        GregorianCalendar bgCal = new GregorianCalendar(1975, 1, 24);

        long mStart = start.getTimeInMillis();
        long mAgCal = agCal.getTimeInMillis();
        long mBgCal = bgCal.getTimeInMillis();
        String msg;

        msg = "mSec Values: mStart=" + mStart + " mAgCal=" + mAgCal
                + " mBgCal=" + mBgCal;
        System.out.println(msg);

        assertTrue(msg, mStart != mAgCal);
        assertTrue(msg, mStart != mBgCal);
        assertTrue(msg, mAgCal != mBgCal);

        long mAdiff = mAgCal - mStart;
        long mBdiff = mBgCal - mStart;

        msg = "mSec Diffs: mAdiff=" + mAdiff + " mBdiff=" + mBdiff;
        System.out.println(msg);
        assertTrue(msg, mAdiff != mBdiff);

        // Integer division drops any fraction at each stage. A difference one hour short of 54
        // days therefore becomes 53 days, the same as a difference of exactly 53 days.
        int mAdays = (int) (((mAdiff / 1000) / 60) / 60) / 24;
        int mBdays = (int) (((mBdiff / 1000) / 60) / 60) / 24;

        msg = "Expect (incorrect) equal: mAdays=" + mAdays + " mBdays=" + mBdays;
        System.out.println(msg);
        // The assertion expects the two truncated counts to be equal.
        assertFalse(msg, mAdays != mBdays);


        double dMsecs;
        double days;

        dMsecs = mAdiff;
        days = (((dMsecs / 1000) / 60) / 60) / 24;
        // Math.ceil rounds a fractional count up while leaving an exact one unchanged: 53.96
        // becomes 54 while 53.0 stays 53, so the two dates come out different.
        mAdays = (int) Math.ceil(days);

        dMsecs = mBdiff;
        days = (((dMsecs / 1000) / 60) / 60) / 24;
        mBdays = (int) Math.ceil(days);

        msg = "Expect (correct) not-equal: mAdays=" + mAdays + " mBdays=" + mBdays;
        System.out.println(msg);
        assertTrue(msg, mAdays != mBdays);
    }

    /**
     * Prints the start offsets from both helper variants for start years 1969..1979 against a base
     * year of 1969. Nothing is asserted, so this test can only fail by throwing.
     */
    @Test
    public void testGetStartDayOffset() {

        int forceStart, startYear, days;

        forceStart = 1969;

        System.out.println("BAD OFFSET SEQUENCE");
        for (startYear = 1969; startYear <= 1979; startYear++) {
            days = this.getBadStartDayOffset(forceStart, startYear);
            System.out.println(String.format("[%1$s,%2$s]=%3$s", forceStart, startYear, days));
        }

        System.out.println("GOOD OFFSET SEQUENCE");
        for (startYear = 1969; startYear <= 1979; startYear++) {
            days = this.getStartDayOffset(forceStart, startYear);
            System.out.println(String.format("[%1$s,%2$s]=%3$s", 
                    forceStart, startYear, days));
        }
    }

    /**
     * Counts the days from baseYear through the year before startYear, but only when that earlier
     * year is strictly after baseYear. For base 1969 and start 1970 it therefore returns 0,
     * whereas getStartDayOffset returns 365.
     */
    @Deprecated
    private int getBadStartDayOffset(int baseYear, int startYear) {
        int preStartYear = startYear - 1;
        int startDay = (preStartYear > baseYear)
                ? SimulatorClock.getDayCount(baseYear, preStartYear)
                : 0;
        return startDay;
    }

    /**
     * Returns the number of days from 1 January of baseYear to 1 January of startYear, or 0 when
     * startYear is not after baseYear. For base 1969 and start 1971 it gives 365 + 365 = 730.
     */
    private int getStartDayOffset(int baseYear, int startYear) {

        int startDay = 0;
        if (startYear > baseYear) {
            startDay = SimulatorClock.getDayCount(baseYear, startYear - 1);
        }
        return startDay;
    }
}
