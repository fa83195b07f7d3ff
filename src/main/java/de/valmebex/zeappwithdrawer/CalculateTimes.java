package de.valmebex.zeappwithdrawer;

import android.content.Context;
import android.database.Cursor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's time rules: day windows, the home time zone shift, pauses, target times, day, week and
 * month sums, the running total and the special-day counters. Stored dates are shifted by
 * getReverseOffsetDate, the same way StampOpenDBHandler.timeWithOffset shifts them.
 */
public class CalculateTimes {

    static final long ONE_DAY = 86400000L;
    static final double ONE_HOUR = 1000.0 * 60 * 60;

    private final ZEPreferences mPrefs;
    private final StampOpenDBHandler openHandler;

    /**
     * The pause of the day last passed to calculateOneDay; 0 for a special day.
     */
    public double reportPause;

    public CalculateTimes(Context context) {
        mPrefs = new ZEPreferences(context);
        openHandler = StampOpenDBHandler.getInstance(context);
    }

    // time and zone

    public long getLocalTimeInMillis() {
        return System.currentTimeMillis();
    }

    public long getLocalTimeInMillis(long date) {
        return date;
    }

    /**
     * month is 0-based, as DatePicker reports it.
     */
    public long getLocalTimeInMillis(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Sets the given fields of date; -1 keeps that field. Seconds and milliseconds become 0.
     */
    public long getLocalTimeInMillis(long date, int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        if (year != -1) c.set(Calendar.YEAR, year);
        if (month != -1) c.set(Calendar.MONTH, month);
        if (day != -1) c.set(Calendar.DAY_OF_MONTH, day);
        if (hour != -1) c.set(Calendar.HOUR_OF_DAY, hour);
        if (minute != -1) c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public long getHomeTimeInMillis() {
        return getHomeTimeInMillis(getLocalTimeInMillis());
    }

    public long getHomeTimeInMillis(long date) {
        return getOffsetDate(date);
    }

    public long getHomeTimeInMillis(long date, int year, int month, int day, int hour, int minute) {
        return getOffsetDate(getLocalTimeInMillis(date, year, month, day, hour, minute));
    }

    /**
     * Shifts a local time the way StampOpenDBHandler.timeWithOffset shifts a stamp before storing
     * it: date + device offset - home offset.
     */
    public long getReverseOffsetDate(long date) {
        return date + TimeZone.getDefault().getOffset(date) - TimeZone.getTimeZone(mPrefs.homeTimeZone).getOffset(date);
    }

    /**
     * Undoes getReverseOffsetDate, for showing a stored date.
     */
    public long getOffsetDate(long date) {
        return date - TimeZone.getDefault().getOffset(date) + TimeZone.getTimeZone(mPrefs.homeTimeZone).getOffset(date);
    }

    // days

    public long getBeginOfDay(long date) {
        return getLocalTimeInMillis(date, -1, -1, -1, 0, 0);
    }

    public long getEndOfDay(long date) {
        return getLocalTimeInMillis(date, -1, -1, -1, 23, 59);
    }

    public long getEndOfMonth(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return getLocalTimeInMillis(date, -1, -1, c.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59);
    }

    /**
     * Target hours of the weekday of date; 0 on a day off.
     */
    public double getDailyWorkingHours(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return mPrefs.workingHours[c.get(Calendar.DAY_OF_WEEK)];
    }

    /**
     * Stamps of one day, paired in and out. A running interval of today ends now.
     */
    private class Day {
        boolean hasEntries;
        String special;
        double gross;
        long firstIn;
        long firstOut;
        long lastOut;

        Day(long date) {
            Cursor cursor = openHandler.getEntriesBetweenFromTableTimes(getReverseOffsetDate(getBeginOfDay(date)),
                    getReverseOffsetDate(getEndOfDay(date)));
            hasEntries = cursor.getCount() > 0;
            long in = 0;
            while (cursor.moveToNext()) {
                long time = getOffsetDate(cursor.getLong(1));
                String type = cursor.getString(2);
                if (type.equals("ein")) {
                    in = time;
                    if (firstIn == 0) firstIn = time;
                } else if (type.equals("aus")) {
                    if (in != 0) {
                        gross += (time - in) / ONE_HOUR;
                        if (firstOut == 0) firstOut = time;
                        lastOut = time;
                    }
                    in = 0;
                } else {
                    special = type;
                }
            }
            cursor.close();
            long now = getLocalTimeInMillis();
            if (in != 0 && in <= now && getBeginOfDay(date) == getBeginOfDay(now)) {
                gross += (now - in) / ONE_HOUR;
                lastOut = now;
            }
        }

        double pauseStamped() {
            return (lastOut != 0 && mPrefs.pausestamped) ? (lastOut - firstIn) / ONE_HOUR - gross : 0;
        }

        double firstInterval() {
            return (lastOut != 0 && mPrefs.pausestamped && mPrefs.pausestampedCheckfirst) ? (firstOut - firstIn) / ONE_HOUR : 0;
        }
    }

    // today

    /**
     * The time today's target hours are reached, the pause included.
     */
    public long getShouldTime() {
        return getReachedTime(getDailyWorkingHours(getLocalTimeInMillis()));
    }

    /**
     * The time today's maximum hours are reached, the pause included.
     */
    public long getMaxTime() {
        return getReachedTime(mPrefs.maxHours);
    }

    private long getReachedTime(double hours) {
        long now = getLocalTimeInMillis();
        Day day = new Day(now);
        double stamped = (day.firstIn != 0 && mPrefs.pausestamped) ? (now - day.firstIn) / ONE_HOUR - day.gross : 0;
        double gross = hours;
        for (int i = 0; i < 2; i++) {
            gross = hours + getPause(gross, stamped, day.firstInterval(), now);
        }
        return now + (long) ((gross - day.gross) * ONE_HOUR);
    }

    // pause

    /**
     * A pause stored for the day wins. Otherwise the pause rules apply to the gross hours: the
     * first pause after pauseAfter1 hours, the second after pauseAfter2, each only as far as the
     * hours go past the threshold. A stamped pause counts toward it, unless the first interval
     * alone was already longer than pauseAfter1 and that check is on.
     */
    public double getPause(double gross, double pauseStamped, double firstInterval, long day) {
        double stored = openHandler.getPause(getReverseOffsetDate(getBeginOfDay(day)), getReverseOffsetDate(getEndOfDay(day)));
        if (stored != 24.0) {
            return stored;
        }
        double pause = 0;
        if (gross > mPrefs.pauseAfter2) {
            pause = Math.min(mPrefs.pauseDuration2, mPrefs.pauseDuration1 + gross - mPrefs.pauseAfter2);
        } else if (gross > mPrefs.pauseAfter1) {
            pause = Math.min(mPrefs.pauseDuration1, gross - mPrefs.pauseAfter1);
        }
        if (mPrefs.pausestampedCheckfirst && firstInterval > mPrefs.pauseAfter1) {
            pauseStamped = 0;
        }
        return Math.max(0, pause - pauseStamped);
    }

    public boolean isSpecialPause(long day) {
        return openHandler.getPauseId(getReverseOffsetDate(getBeginOfDay(day)), getReverseOffsetDate(getEndOfDay(day))) != 0;
    }

    // day, week, month

    /**
     * The day's net hours with its factor, as MainActivity.buildTable computes them: -2.0 for a
     * day without entries, which stays out of the totals, and -1.0 for a special day booked as 0
     * hours (a compensation day), whose overtime still counts.
     */
    public double calculateOneDay(long date) {
        reportPause = 0;
        Day day = new Day(date);
        if (!day.hasEntries) {
            return -2.0;
        }
        double total = day.gross;
        if (day.special != null && !day.special.equals("gaz")) {
            total = getDailyWorkingHours(date);
        }
        double pause = getPause(day.gross, day.pauseStamped(), day.firstInterval(), date);
        if (mPrefs.rounding.equals("2")) {
            total = Math.round(total * 100) / 100.0;
            pause = Math.round(pause * 100) / 100.0;
        }
        if (day.special == null) {
            total -= pause;
            reportPause = pause;
        }
        total = total * openHandler.getFactor(getReverseOffsetDate(getBeginOfDay(date)), getReverseOffsetDate(getEndOfDay(date)));
        if (day.special != null && total == 0) {
            return -1.0;
        }
        return total;
    }

    public double calculateOneDayOverime(long date, double hours) {
        return hours - getDailyWorkingHours(date);
    }

    /**
     * Hours, overtime and manual bookings of the days from first, in 24-hour steps; first should
     * lie at noon.
     */
    private double[] sumDays(long first, long last) {
        double[] sums = new double[3];
        for (long date = first; date <= last; date += ONE_DAY) {
            double hours = calculateOneDay(date);
            if (hours != -2.0) {
                if (hours == -1.0) {
                    hours = 0;
                }
                double overtime = calculateOneDayOverime(date, hours);
                if (mPrefs.rounding.equals("2")) {
                    overtime = Math.round(overtime * 100) / 100.0;
                }
                sums[0] += hours;
                sums[1] += overtime;
            }
            sums[2] += openHandler.getManualBooking(getReverseOffsetDate(getBeginOfDay(date)), getReverseOffsetDate(getEndOfDay(date)));
        }
        return sums;
    }

    private double[] sumWeek(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        int back = (c.get(Calendar.DAY_OF_WEEK) - mPrefs.weekstartint + 7) % 7;
        long first = getLocalTimeInMillis(date, -1, -1, -1, 12, 0) - back * ONE_DAY;
        return sumDays(first, first + 6 * ONE_DAY);
    }

    private double[] sumMonth(long date) {
        long first = getLocalTimeInMillis(date, -1, -1, 1, 12, 0);
        return sumDays(first, getEndOfMonth(date));
    }

    public double calculateOneWeek(long date) {
        return sumWeek(date)[0];
    }

    public double calculateOneWeekOvertimeAbsolut(long date) {
        return sumWeek(date)[1];
    }

    public double calculateOneWeekManuals(long date) {
        return sumWeek(date)[2];
    }

    public double calculateOneMonth(long date) {
        return sumMonth(date)[0];
    }

    public double calculateOneMonthOvertime(long date) {
        return sumMonth(date)[1];
    }

    public double calculateOneMonthManuals(long date) {
        return sumMonth(date)[2];
    }

    // totals

    /**
     * The toolbar total: overtime and manual bookings over all time ("1"), the month ("2") or the
     * week ("3") of date, formatted with its sign and kept as the stored total.
     */
    public String calculateAll(long date) {
        double[] sums;
        switch (mPrefs.totalSelection) {
            case "2":
                sums = sumMonth(date);
                break;
            case "3":
                sums = sumWeek(date);
                break;
            default:
                long last = Math.max(openHandler.getLastStamp(), openHandler.getLastManual());
                sums = sumFromFirstEntry(getOffsetDate(last));
                break;
        }
        String total = getSignedTimeString(sums[1] + sums[2]);
        mPrefs.updatePreferenceString("pref_total_time", total);
        return total;
    }

    /**
     * Overtime and manual bookings from the first entry up to the day of date, formatted with its
     * sign.
     */
    public String calculateUntil(long date) {
        double[] sums = sumFromFirstEntry(date);
        return getSignedTimeString(sums[1] + sums[2]);
    }

    private double[] sumFromFirstEntry(long last) {
        // both answer 1 for an empty table
        long firstStamp = openHandler.getFirstStamp();
        long firstManual = openHandler.getFirstManual();
        long first = firstStamp == 1 ? firstManual : firstManual == 1 ? firstStamp : Math.min(firstStamp, firstManual);
        if (first == 1) {
            return new double[3];
        }
        return sumDays(getLocalTimeInMillis(getOffsetDate(first), -1, -1, -1, 12, 0), getEndOfDay(last));
    }

    // counters

    public long calculateVacation(long date) {
        return openHandler.getVacation(date);
    }

    public long calculateCompensation(long date) {
        return openHandler.getCompensation(date);
    }

    public long calculateSick(long date) {
        return openHandler.getSick(date);
    }

    /**
     * True in the year of the first entry, and while there is none.
     */
    public boolean isFirstYear(long date) {
        long first = openHandler.getFirstStamp();
        return first == 1 || year(first) == year(date);
    }

    /**
     * Vacation days carried over into the year of date: each earlier year's allowance and
     * corrections, less the days taken, from the year of the first entry on.
     */
    public long calculateVacationWithRemaining(long date) {
        long first = openHandler.getFirstStamp();
        if (first == 1) {
            return 0;
        }
        long remaining = 0;
        for (int y = year(first); y < year(date); y++) {
            long midYear = getLocalTimeInMillis(y, 6, 1, 12, 0);
            remaining += getVacationOfYear(midYear) - openHandler.getVacation(midYear);
        }
        return remaining;
    }

    /**
     * Vacation days still available in the year of date, after those taken up to date.
     */
    public long calculateRemainingVacation(long date) {
        long available = getVacationOfYear(date) - openHandler.getVacationUnilDateInYear(date);
        if (mPrefs.calcRemainingVacation) {
            available += calculateVacationWithRemaining(date);
        }
        return available;
    }

    private long getVacationOfYear(long date) {
        String days = isFirstYear(date) && mPrefs.calcRemainingVacation ? mPrefs.vacationFirstYear : mPrefs.vacation;
        return (int) ZEPreferences.parseDouble(days) + openHandler.getVacationCorrectionFromYear(date);
    }

    private static int year(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return c.get(Calendar.YEAR);
    }

    public double roundTo2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Hours as h:mm (format "2") or as a decimal, with "+" in front of values that are not
     * negative.
     */
    String getSignedTimeString(double time) {
        String text;
        if (mPrefs.format.equals("2")) {
            long minutes = Math.round(Math.abs(time) * 60);
            text = (minutes / 60) + ":" + String.format(Locale.getDefault(), "%02d", minutes % 60);
        } else {
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
            df.applyPattern("##0.00");
            text = df.format(Math.abs(roundTo2(time)));
        }
        return (roundTo2(time) < 0 ? "-" : "+") + text;
    }
}
