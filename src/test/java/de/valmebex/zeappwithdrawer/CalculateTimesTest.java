/*
 * Robolectric tests that store stamps, pauses, manual hours, factors and vacation corrections
 * through TestSupport's database handler. They change preferences, then compare CalculateTimes
 * results for days, weeks, months, totals and vacation with values worked by hand. Each test
 * starts after TestSupport.reset(). A new CalculateTimes is built after every preference change.
 */
package de.valmebex.zeappwithdrawer;

import static de.valmebex.zeappwithdrawer.TestSupport.db;
import static de.valmebex.zeappwithdrawer.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The rules of CalculateTimes on stamps stored through StampOpenDBHandler (defaults: Mon-Fri 8 h,
 * pause 0.5 h after 6 h and 0.75 h after 9 h, week from Monday).
 */
@RunWith(RobolectricTestRunner.class)
public class CalculateTimesTest {

    /**
     * One hour in milliseconds.
     */
    static final long H = 3600000L;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Local time, month from 1. */
    static long at(int y, int m, int d, int h, int min) {
        // clear() zeroes the seconds and milliseconds so stamps fall on exact minutes, and
        // Calendar months count from 0, hence m - 1.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTimeInMillis();
    }

    /** Stamps in and out by turns at the given hhmm times of the day. */
    static void stamp(int y, int m, int d, int... hhmm) {
        for (int i = 0; i < hhmm.length; i++) {
            // 1415 splits into hour 14 and minute 15. Even positions stamp "ein" and odd positions
            // stamp "aus".
            db().insertStamp(at(y, m, d, hhmm[i] / 100, hhmm[i] % 100), i % 2 == 0 ? "ein" : "aus");
        }
    }

    static void special(int y, int m, int d, String type) {
        // A special day is stored as a stamp at 11:59 whose kind is the type.
        db().insertStamp(at(y, m, d, 11, 59), type);
    }

    static CalculateTimes calc() {
        return new CalculateTimes(TestSupport.context());
    }

    static double day(int y, int m, int d) {
        // Noon lies well inside the day, away from midnight edges.
        return calc().calculateOneDay(at(y, m, d, 12, 0));
    }

    static void set(String key, Object value) {
        if (value instanceof Boolean) {
            // commit() writes synchronously, so the next CalculateTimes sees the value.
            prefs().edit().putBoolean(key, (Boolean) value).commit();
        } else {
            prefs().edit().putString(key, (String) value).commit();
        }
    }

    @Test
    public void pauseRules() {
        stamp(2024, 3, 4, 800, 1400);              // 6 h: no pause yet
        stamp(2024, 3, 5, 800, 1415);              // 6.25 h: pause only as far as past 6 h
        stamp(2024, 3, 6, 800, 1630);              // 8.5 h
        // 8:00 to 17:06 is 9.1 h. The pause is 0.5 h plus the 0.1 h past 9 h, so 9.1 - 0.6 = 8.5.
        stamp(2024, 3, 7, 800, 1706);              // 9.1 h: 0.5 + 0.1
        stamp(2024, 3, 8, 800, 1800);              // 10 h: 0.75
        assertEquals(6.0, day(2024, 3, 4), 1e-6);
        assertEquals(6.0, day(2024, 3, 5), 1e-6);
        assertEquals(8.0, day(2024, 3, 6), 1e-6);
        assertEquals(8.5, day(2024, 3, 7), 1e-6);
        assertEquals(9.25, day(2024, 3, 8), 1e-6);

        // a stored pause wins over the rules
        assertFalse(calc().isSpecialPause(at(2024, 3, 6, 12, 0)));
        // The stored 0.75 h replaces the 0.5 h rule pause, so 8.5 - 0.75 = 7.75.
        db().insertPause(at(2024, 3, 6, 8, 0), 0.75);
        assertTrue(calc().isSpecialPause(at(2024, 3, 6, 12, 0)));
        assertEquals(7.75, day(2024, 3, 6), 1e-6);

        stamp(2024, 3, 11, 800, 1200, 1220, 1640); // 8.33 h with 20 min stamped between
        stamp(2024, 3, 12, 700, 1330, 1400, 1600); // 8.5 h, first interval 6.5 h, 30 min between
        // Day 11: 4 h plus 4 h 20 min is 8.333 h, less the 0.5 h rule pause. With stamped pauses
        // on, the 20 min gap counts toward it, so only 1/6 h is deducted. Day 12: 6.5 h plus 2 h,
        // and the 30 min gap covers the whole pause.
        assertEquals(8 + 1 / 3.0 - 0.5, day(2024, 3, 11), 1e-6);
        set("pref_pause_stamped", true);
        assertEquals(8 + 1 / 3.0 - 0.5 + 1 / 3.0, day(2024, 3, 11), 1e-6);
        assertEquals(8.5, day(2024, 3, 12), 1e-6);
        set("pref_pause_stamped_checkfirst", true);
        assertEquals(8 + 1 / 3.0 - 0.5 + 1 / 3.0, day(2024, 3, 11), 1e-6);
        // With checkfirst on, day 12's first interval of 6.5 h already passes 6 h without a break,
        // so 0.5 h is deducted: 8.0. Day 11's first interval is only 4 h, so it is unchanged.
        assertEquals(8.0, day(2024, 3, 12), 1e-6);

        // today, stamped in again after a stamped pause: the running interval ends now, and the
        // stamped pause is the time between, not less than nothing
        set("pref_pause_after1", "24");
        set("pref_pause_after2", "24");
        // With both pause thresholds at 24 h no rule pause applies. Worked time is a plus (now -
        // begin - 3a), which equals now - begin - 2a. The tolerance of 0.001 h is 3.6 s.
        long now = System.currentTimeMillis();
        long begin = calc().getBeginOfDay(now);
        long a = (now - begin) / 4;
        db().insertStamp(begin + a, "ein");
        db().insertStamp(begin + 2 * a, "aus");
        db().insertStamp(begin + 3 * a, "ein");
        double hours = calc().calculateOneDay(now);
        assertEquals((System.currentTimeMillis() - begin - 2 * a) / (double) H, hours, 0.001);
    }

    @Test
    public void targetTimeIsFirstInPlusTargetPlusPause() {
        for (int i = 1; i < 8; i++) {
            set(ZEPreferences.WEEKDAY_KEYS[i], "8");
        }
        long now = System.currentTimeMillis();
        // Halfway between midnight and now keeps the stamp today and in the past.
        long in = (calc().getBeginOfDay(now) + now) / 2;
        db().insertStamp(in, "ein");
        // Every weekday is set to 8 h so the test holds on any day. Target is 8 h plus 0.5 h
        // pause, and maximum is 10 h plus 0.75 h pause, each within 2 s.
        assertEquals(in + 8 * H + H / 2, calc().getShouldTime(), 2000.0);
        assertEquals(in + 10 * H + 3 * H / 4, calc().getMaxTime(), 2000.0);
    }

    @Test
    public void daysWeeksMonthsAndTotals() {
        stamp(2024, 2, 29, 800, 1630);             // Thu, last of February
        special(2024, 3, 1, "vacation");          // Fri: counts the day's 8 h
        stamp(2024, 3, 10, 800, 1630);             // Sun: 8 h overtime
        special(2024, 3, 11, "gaz");              // Mon: costs the day's 8 h
        db().insertManual(at(2024, 3, 12, 11, 59), 1.5, "");
        special(2024, 3, 16, "sick");             // Sat, a day off: 0 h
        stamp(2024, 3, 31, 800, 1630);             // Sun, last of March: 8 h overtime
        stamp(2024, 4, 1, 800, 1630);              // Mon, not in March

        assertEquals(8.0, day(2024, 3, 1), 1e-6);
        // These marker days are compared exactly: -1.0 for the compensation and sick days, -2.0
        // for the manual-entry day.
        assertEquals(-1.0, day(2024, 3, 11), 0);
        assertEquals(-1.0, day(2024, 3, 16), 0);
        assertEquals(-2.0, day(2024, 3, 12), 0);

        CalculateTimes c = calc();
        long sun = at(2024, 3, 10, 9, 0);
        long mon = at(2024, 3, 11, 9, 0);
        // The Monday-start week ending Sunday 10 March holds only Sunday's 8 h. The next week has
        // the compensation day, worth -8 h of overtime, and 1.5 manual hours.
        assertEquals(8.0, c.calculateOneWeek(sun), 1e-6);
        assertEquals(8.0, c.calculateOneWeekOvertimeAbsolut(sun), 1e-6);
        assertEquals(0.0, c.calculateOneWeek(mon), 1e-6);
        assertEquals(-8.0, c.calculateOneWeekOvertimeAbsolut(mon), 1e-6);
        assertEquals(1.5, c.calculateOneWeekManuals(mon), 1e-6);

        // 29 February: 8.5 h less the 0.5 h pause is 8 h, with no overtime.
        assertEquals(8.0, c.calculateOneMonth(at(2024, 2, 1, 0, 0)), 1e-6);
        assertEquals(0.0, c.calculateOneMonthOvertime(at(2024, 2, 1, 0, 0)), 1e-6);
        long march = at(2024, 3, 31, 23, 0);
        // March gives 8 (vacation) + 8 + 8 (Sundays) = 24 h worked. Overtime is +8 +8 -8 = 8.
        assertEquals(24.0, c.calculateOneMonth(march), 1e-6);
        assertEquals(8.0, c.calculateOneMonthOvertime(march), 1e-6);
        assertEquals(1.5, c.calculateOneMonthManuals(march), 1e-6);

        // Total over all time is 8 overtime plus 1.5 manual = 9.5 h, shown in the default h:mm
        // format as "+9:30" and also written to pref_total_time.
        assertEquals("+9:30", c.calculateAll(mon));
        assertEquals("+9:30", prefs().getString("pref_total_time", ""));
        assertEquals("+1:30", c.calculateUntil(at(2024, 3, 12, 0, 0)));

        // the week from Sunday holds Sunday's 8 h and Monday's compensation day
        set("pref_week_start", "1");
        set("pref_total_selection", "3");
        // A Sunday-start week from 10 to 16 March holds 8 h worked against the compensation day's
        // -8 h. The week total is then only the 1.5 manual hours.
        assertEquals(8.0, calc().calculateOneWeek(mon), 1e-6);
        assertEquals(0.0, calc().calculateOneWeekOvertimeAbsolut(mon), 1e-6);
        assertEquals("+1:30", calc().calculateAll(mon));
        set("pref_total_selection", "2");
        set("pref_format", "1");
        // Month selection with decimal format: 8 + 1.5 gives "+9.50".
        assertEquals("+9.50", calc().calculateAll(march));
    }

    @Test
    public void factorAndRounding() {
        stamp(2024, 3, 6, 800, 1520);              // 7 h 20 min less 0.5 h pause
        // 8:00 to 15:20 is 7.333 h, less 0.5 h pause.
        assertEquals(6.8333333, day(2024, 3, 6), 1e-6);
        set("pref_rounding", "2");
        assertEquals(6.83, day(2024, 3, 6), 1e-9);
        // Rounding "2" keeps two decimals: 6.83, and 6.83 - 8 = -1.17 for the week.
        assertEquals(-1.17, calc().calculateOneWeekOvertimeAbsolut(at(2024, 3, 6, 0, 0)), 1e-9);
        db().insertFactor(at(2024, 3, 6, 8, 0), 1.5);
        assertEquals(6.83 * 1.5, day(2024, 3, 6), 1e-9);
        special(2024, 3, 7, "vacation");
        db().insertFactor(at(2024, 3, 7, 8, 0), 0.5);
        // A vacation day counts the day's 8 h, and the factor 0.5 halves it.
        assertEquals(4.0, day(2024, 3, 7), 1e-9);
    }

    @Test
    public void vacationCarriedOver() {
        special(2022, 6, 1, "vacation");           // first year: 10 days + 2, 3 taken
        special(2022, 6, 2, "vacation");
        special(2022, 6, 3, "vacation");
        db().insertVacationCorrection(at(2022, 1, 10, 12, 0), 2);
        special(2023, 6, 1, "vacation");           // 30 days, 1 taken
        special(2024, 3, 1, "vacation");
        special(2024, 7, 1, "vacation");
        set("pref_vacation_first_year", "10");
        long may2024 = at(2024, 5, 1, 12, 0);
        // Without carry-over, 2024 gives 30 days less the one taken before May.
        assertEquals(29, calc().calculateRemainingVacation(may2024));
        set("pref_calculate_rem_vacation", true);
        CalculateTimes c = calc();
        assertTrue(c.isFirstYear(at(2022, 12, 31, 12, 0)));
        assertFalse(c.isFirstYear(at(2023, 1, 1, 12, 0)));
        // First year: 10 + 2 correction - 3 taken leaves 9, which carries into 2023. 2023 leaves
        // 30 - 1 = 29, so 2024 carries 9 + 29 = 38, and remaining is 30 + 38 - 1 = 67.
        assertEquals(0, c.calculateVacationWithRemaining(at(2022, 8, 1, 12, 0)));
        assertEquals(9, c.calculateVacationWithRemaining(at(2023, 8, 1, 12, 0)));
        assertEquals(38, c.calculateVacationWithRemaining(may2024));
        assertEquals(67, c.calculateRemainingVacation(may2024));
        // Both 2024 vacation days count here, including July's.
        assertEquals(2, c.calculateVacation(may2024));
    }
}
