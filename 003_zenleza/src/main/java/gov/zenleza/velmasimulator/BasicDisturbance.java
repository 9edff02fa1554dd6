/*
 * Holds the state shared by disturbance events: the date, a list of affected cell indices, an
 * age-modification rule and two output switches. The three-argument constructor copies each input,
 * so later changes by the caller do not reach the event. Subclasses supply the display name, which
 * getDetailsText joins with the date, cell count and age rule. isSameDate matches the event to a
 * day by calendar date alone, and parseWhen turns year/month/day text into a Calendar.
 */
package gov.zenleza.velmasimulator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class BasicDisturbance implements IDisturbance {

    protected Calendar when;
    protected List<Integer> where;
    protected AgeModifier ageM;
    protected boolean enableAutomaticSpatialReporting = false;
    protected boolean trimOutputToWatershedBoundary = false;

    public BasicDisturbance(String[] tokens) {
        parseData(tokens);
    }

    public BasicDisturbance(Calendar when, List<Integer> where, AgeModifier ageModifier) {
        // Copy the year, month and day into a new calendar rather than keeping the caller's instance.
        if (when != null) {
            int year = when.get(Calendar.YEAR);
            int month = when.get(Calendar.MONTH);
            int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
            // getInstance starts from the current moment, so the copy keeps today's time of day;
            // isSameDate ignores those fields.
            this.when = Calendar.getInstance();
            this.when.set(year, month, dayOfMonth);
        } else {
            throw new IllegalArgumentException("Calendar argument is null.");
        }

        // A null list becomes an empty one, so getDetailsText reports zero cells instead of
        // failing.
        this.where = (where == null) ? new ArrayList<Integer>() : new ArrayList<Integer>(where);
        ageM = (ageModifier == null) ? new AgeModifier() : new AgeModifier(ageModifier);
    }

    public abstract String getDisturbanceNameText();

    public void setAutomaticSpatialReporting(boolean enable) {
        this.enableAutomaticSpatialReporting = enable;
    }

    public void setTrimOutputtoWatershedBoudnary(boolean trim) {
        this.trimOutputToWatershedBoundary = trim;
    }

    @Override
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDisturbanceNameText());
        sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
        sb.append(String.format(" for %1$s total cells,", where.size()));
        sb.append(String.format(" age modification rule is: [%s]", ageM.getAgeModifierStateText()));
        return sb.toString();
    }

    @Override
    public Calendar getWhen() {
        return when;
    }

    /**
     * A null argument gives false; MONTH is zero-based in both calendars, so the raw fields
     * compare directly.
     */
    @Override
    public boolean isSameDate(Calendar other) {
        boolean sameDate = false;
        if (other != null) {
            int year = when.get(Calendar.YEAR);
            int otherYear = other.get(Calendar.YEAR);
            int month = when.get(Calendar.MONTH);
            int otherMonth = other.get(Calendar.MONTH);
            int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
            int otherDayOfMonth = other.get(Calendar.DAY_OF_MONTH);
            sameDate = ((year == otherYear) && (month == otherMonth) && (dayOfMonth == otherDayOfMonth));
        }
        return sameDate;
    }

    /**
     * Returns null when the text is null or does not match yyyy/MM/dd; the exception is only
     * printed, so callers must check the result.
     */
    public static Calendar parseWhen(String whenText) {
        Calendar when = null;
        try {
            DateFormat fmtDate = new SimpleDateFormat("yyyy/MM/dd");
            Date dateParsed = fmtDate.parse(whenText);
            when = Calendar.getInstance();
            when.setTime(dateParsed);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return when;
    }

}
