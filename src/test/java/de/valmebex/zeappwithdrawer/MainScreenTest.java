/*
 * Drives MainActivity under Robolectric as a user would, and checks the table rows, title and
 * toolbar total against stamps written into the database beforehand. Each private helper performs
 * one user action: picking a date, a toolbar or drawer menu item, a button, a time-picker dialog
 * or the back key. Each then waits for the total through TestSupport, so the next assertion sees
 * the refreshed screen. Times are parsed and formatted in the JVM default zone, which one test
 * changes and the After method puts back.
 */
package de.valmebex.zeappwithdrawer;

import static de.valmebex.zeappwithdrawer.TestSupport.cell;
import static de.valmebex.zeappwithdrawer.TestSupport.db;
import static de.valmebex.zeappwithdrawer.TestSupport.prefs;
import static de.valmebex.zeappwithdrawer.TestSupport.rows;
import static de.valmebex.zeappwithdrawer.TestSupport.startMain;
import static de.valmebex.zeappwithdrawer.TestSupport.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The main screen, driven through the buttons, menu, drawer, table
 * cells and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Captured when the test instance is built, before any test body calls setZone, so restoreZone
     * can put back the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide, so without this a changed zone would carry over into
        // later tests.
        setZone(zone);
    }

    /** On a device TimeZone.setDefault also drops ICU's cached zone; the host JDK does not. */
    private static void setZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        android.icu.util.TimeZone.setICUDefault(null);
    }

    private static long at(String when) throws Exception {
        // Parses in the default zone as it stands at call time, so a test that switches zone must
        // do so before stamping, as the daylight-saving test does.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(when).getTime();
    }

    private static void stamp(String type, String... whens) throws Exception {
        for (String when : whens) {
            db().insertStamp(at(when), type);
        }
    }

    private static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Taps the title and picks the date in the date picker (month 1-12). */
    private static void pick(MainActivity a, int year, int month, int day) throws Exception {
        a.findViewById(R.id.toolbar_title).performClick();
        DatePickerDialog dialog = (DatePickerDialog) TestSupport.latestDialog();
        // DatePicker months run from 0, so a March given as 3 is passed on as 2.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForTotal(a);
    }

    private static void menu(MainActivity a, int id) throws Exception {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestSupport.waitForTotal(a);
    }

    private static void drawer(MainActivity a, int id) throws Exception {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        TestSupport.waitForTotal(a);
    }

    private static void click(MainActivity a, int id) throws Exception {
        tap(a, a.findViewById(id));
    }

    private static void tap(MainActivity a, View view) throws Exception {
        view.performClick();
        TestSupport.waitForTotal(a);
    }

    /** Sets the time picker of the open dialog and presses one of its buttons. */
    private static void time(MainActivity a, int hour, int minute, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) TestSupport.latestDialog();
        TimePicker picker = dialog.findViewById(R.id.standardTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(button).performClick();
        TestSupport.waitForTotal(a);
    }

    private static void press(MainActivity a, int button) throws Exception {
        ((AlertDialog) TestSupport.latestDialog()).getButton(button).performClick();
        TestSupport.waitForTotal(a);
    }

    private static TextView cellAt(MainActivity a, int row, int column) {
        TableLayout table = a.findViewById(R.id.tableLayout1);
        // Row 0 is the header row, so data rows start at index 1; the cast fails if the view at
        // that column is not a TextView.
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
    }

    private static void back(MainActivity a) throws Exception {
        // Both halves of the key press are sent, as a real back key delivers them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitForTotal(a);
    }

    private static String today() {
        // Uses the same pattern as the toolbar title, for example "Wed, 13.03.2024", so the two
        // compare as plain strings.
        return new SimpleDateFormat("EEE, dd.MM.yyyy", Locale.US).format(System.currentTimeMillis());
    }

    // also the target end line, after an unpaired in stamp
    @Test
    public void stampInShowsRunningIntervalAndStampOutClosesIt() throws Exception {
        TestSupport.noonNow();
        // Truncates the clock to a whole minute and goes back four hours, for example 12:00:37
        // gives 08:00, so this stamp is earlier than the one the button adds.
        long early = System.currentTimeMillis() / 60000 * 60000 - 4 * 3600000L;
        stamp("ein", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(early));
        MainActivity a = startMain().get();
        // An in stamp with no following out shows a placeholder end and duration.
        String unpaired = new SimpleDateFormat("HH:mm", Locale.US).format(early) + " | --:-- | ---";

        click(a, R.id.button_stamp_in);
        // Read back from the database because the button stamps the current clock, not a chosen
        // time.
        long in = db().getLastIn();
        String hhmm = new SimpleDateFormat("HH:mm", Locale.US).format(in);
        List<String> rows = rows(a);
        assertEquals(unpaired, rows.get(1));
        // The new interval is still running, so its end cell holds a time and its duration only a
        // few minutes.
        assertTrue(rows.toString(), rows.get(2).matches(hhmm + " \\| \\d\\d:\\d\\d \\| 0:0\\d"));
        assertEquals(Color.BLUE, cellAt(a, 2, 1).getCurrentTextColor());
        // The expected target time is the in time plus 8 hours plus 30 minutes; for example, in at
        // 12:00 gives 20:30.
        assertEquals("Sollzeit erreicht um "
                + new SimpleDateFormat("HH:mm", Locale.US).format(in + 8 * 3600000L + 1800000L), rows.get(4));

        click(a, R.id.button_stamp_out);
        rows = rows(a);
        // Header, unpaired in, closed pair and summary; the target-time line is gone once nothing
        // is running.
        assertEquals(4, rows.size());
        assertEquals(unpaired, rows.get(1));
        assertTrue(rows.toString(), rows.get(2).matches(hhmm + " \\| \\d\\d:\\d\\d \\| 0:0\\d"));
        // Only minutes were worked, so the balance against 8 hours is -7:5x, or -8:00 if the
        // minute count is zero, hence the [78].
        assertTrue(rows.toString(), rows.get(3).matches("Pause: 0:00 \\| Gesamt: 0:0\\d \\| -[78]:\\d\\d"));
        assertFalse(cellAt(a, 2, 1).getCurrentTextColor() == Color.BLUE);
        // the all-time total is the day's overtime
        assertEquals(cellAt(a, 3, 2).getText().toString(), total(a));
    }

    @Test
    public void menuStampAddsInAndOutAtChosenTimes() throws Exception {
        MainActivity a = startMain().get();
        pick(a, 2024, 3, 13);

        menu(a, R.id.action_stamp);
        // The neutral button records an in stamp at the chosen time and the negative button an out
        // stamp, as the resulting row shows.
        time(a, 8, 0, DialogInterface.BUTTON_NEUTRAL);
        menu(a, R.id.action_stamp);
        time(a, 12, 30, DialogInterface.BUTTON_NEGATIVE);

        // 08:00 to 12:30 is 4:30 with no pause taken off, and 4:30 against a target of 8:00 leaves
        // -3:30.
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "08:00 | 12:30 | 4:30", "Pause: 0:00 | Gesamt: 4:30 | -3:30"),
                rows(a));
    }

    // also an out stamp without partner
    @Test
    public void tappingATimeEditsOrDeletesTheStamp() throws Exception {
        stamp("ein", "2024-03-13 08:00");
        stamp("aus", "2024-03-13 12:00");
        MainActivity a = startMain().get();
        pick(a, 2024, 3, 13);

        tap(a, cell(a, "12:00"));
        // Editing the out stamp moves it, so the pair now lasts 5:15.
        time(a, 13, 15, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("08:00 | 13:15 | 5:15", rows(a).get(1));

        tap(a, cell(a, "08:00"));
        // The first negative press leads to a confirmation; answering it with negative keeps the
        // stamp, as the unchanged row shows.
        press(a, DialogInterface.BUTTON_NEGATIVE);
        press(a, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("08:00 | 13:15 | 5:15", rows(a).get(1));

        tap(a, cell(a, "08:00"));
        press(a, DialogInterface.BUTTON_NEGATIVE);
        // Confirming with the positive button deletes the in stamp, leaving the out stamp without
        // a partner.
        press(a, DialogInterface.BUTTON_POSITIVE);
        assertEquals("--:-- | 13:15 | ---", rows(a).get(1));
        // Placeholder cells get no listener, so there is nothing to edit there.
        assertFalse(cell(a, "--:--").hasOnClickListeners());
    }

    @Test
    public void runningCellStampsOut() throws Exception {
        MainActivity a = startMain().get();
        click(a, R.id.button_stamp_in);
        long in = db().getLastIn();

        // Row 1, column 1 is the end cell of the running interval, which stamps out rather than
        // editing.
        tap(a, cellAt(a, 1, 1));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(in);
        // Setting the picker to the in time's own hour and minute must give an out stamp equal to
        // the in stamp, so the comparison below is exact.
        time(a, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DialogInterface.BUTTON_POSITIVE);

        assertEquals(in, db().getLastOut());
        assertFalse(cellAt(a, 1, 1).getCurrentTextColor() == Color.BLUE);
    }

    @Test
    public void browseByButtonsPickerTodayAndBackKey() throws Exception {
        MainActivity a = startMain().get();
        pick(a, 2024, 3, 13);
        assertEquals("Wed, 13.03.2024", title(a));
        click(a, R.id.button_forward);
        assertEquals("Thu, 14.03.2024", title(a));
        a.findViewById(R.id.toolbar_title).performClick();
        DatePicker shown = ((DatePickerDialog) TestSupport.latestDialog()).getDatePicker();
        // The picker opens on the shown day; its month is 0-based, so 2 is March.
        assertEquals("2024-2-14", shown.getYear() + "-" + shown.getMonth() + "-" + shown.getDayOfMonth());
        click(a, R.id.button_back);
        click(a, R.id.button_back);
        assertEquals("Tue, 12.03.2024", title(a));
        menu(a, R.id.action_today);
        assertEquals(today(), title(a));

        // back key: another day -> today
        click(a, R.id.button_back);
        back(a);
        assertEquals(today(), title(a));
        // drawer -> day view of today -> list mode off -> leave
        menu(a, R.id.action_table);
        drawer(a, R.id.nav_weekly);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        back(a);
        // The back key only starts closing the drawer; stepping the looper and calling
        // computeScroll plays the slide frames so isDrawerOpen can turn false.
        for (int i = 0; i < 20; i++) { // animation frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The back press closed the drawer alone; the week view, with its range title, is still
        // shown.
        assertTrue(title(a).contains(" - "));
        // Each further back press undoes one level: week view to the day view of today, list mode
        // to the day table, and only then leaving the activity.
        back(a);
        assertEquals(today(), title(a));
        assertEquals("Datum | Zeit | Typ | Aktion", rows(a).get(0));
        back(a);
        assertEquals("Ein | Aus | Dauer", rows(a).get(0));
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    // month steps from the 31st
    @Test
    public void monthForwardFromTheLastDayShowsTheNextMonth() throws Exception {
        MainActivity a = startMain().get();
        // Starting on 31 January, each forward step must land in the next month and skip none,
        // even though February has no 31st.
        pick(a, 2024, 1, 31);
        drawer(a, R.id.nav_monthly);
        assertEquals("January 2024", title(a));
        click(a, R.id.button_forward);
        assertEquals("February 2024", title(a));
        click(a, R.id.button_forward);
        assertEquals("March 2024", title(a));
        click(a, R.id.button_back);
        assertEquals("February 2024", title(a));
    }

    // also a compensation day (-1 day, 2 h worked) alone in its week
    @Test
    public void weekAndMonthViewsShowDaysTotalsManualsNotesAndNoData() throws Exception {
        stamp("ein", "2024-03-11 08:00");
        stamp("aus", "2024-03-11 17:00");
        db().insertManual(at("2024-03-12 11:59"), 1.5, "Zug");
        db().insertNote(at("2024-03-13 11:59"), "Arzt");
        stamp("vacation", "2024-03-14 11:59");
        // gaz is the compensation-day type, shown as Ausgleichstag in the week of 4 March.
        stamp("gaz", "2024-03-04 11:59");
        stamp("ein", "2024-03-04 13:00");                    // and work in the afternoon
        stamp("aus", "2024-03-04 15:00");
        ActivityController<MainActivity> controller = startMain();
        MainActivity a = controller.get();
        pick(a, 2024, 3, 13);

        drawer(a, R.id.nav_weekly);
        assertEquals("11.03. - 17.03.2024", title(a));
        // Monday's 9:00 less a 0:30 pause is 8:30, +0:30, and the vacation day counts 8:00, +0:00.
        // The week sums to 16:30 and +0:30, while the 1.5-hour manual booking shows as +1:30 on
        // its own line and stays out of the week total.
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "", "Mon, 11.03.", "08:00 | 17:00 | 9:00",
                "Pause: 0:30 | Gesamt: 8:30 | +0:30", "", "Tue, 12.03.", "Manuelle Buchung: +1:30 - Zug",
                "", "Wed, 13.03.", "Notiz: Arzt", "", "Thu, 14.03.", "Urlaub", " | Gesamt: 8:00 | +0:00",
                "", " | Woche: 16:30 | +0:30", " | Manuell: +1:30"), rows(a));

        click(a, R.id.button_back);
        List<String> rows = rows(a);
        // The compensation day keeps a target of 8:00, so its 2:00 of work gives -6:00.
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "", "Mon, 04.03.", "Ausgleichstag",
                "13:00 | 15:00 | 2:00", " | Gesamt: 2:00 | -6:00", "", " | Woche: 2:00 | -6:00"), rows);
        click(a, R.id.button_back);
        // Two weeks back, 26 February to 3 March, has no stamps.
        assertEquals("Keine Daten in dieser Woche", rows(a).get(2));

        drawer(a, R.id.nav_monthly);
        // The month view takes the month of the shown day, which is in February after the week
        // steps.
        assertEquals("February 2024", title(a));
        assertEquals("Keine Daten in diesem Monat", rows(a).get(2));
        click(a, R.id.button_forward);
        assertEquals("March 2024", title(a));
        rows = rows(a);
        // March adds up to 8:30 + 8:00 + 2:00 = 18:30, and +0:30 - 6:00 = -5:30, with the manual
        // booking again listed apart.
        assertEquals(" | Gesamt: 18:30 | -5:30", rows.get(rows.size() - 2));
        assertEquals(" | Manuell: +1:30", rows.get(rows.size() - 1));

        // notes hidden by setting: the note and its day's heading are gone
        prefs().edit().putBoolean("pref_show_comments", false).commit();
        // The activity reads the setting again after pause and resume; the date and week view are
        // then chosen anew.
        controller.pause().resume();
        pick(a, 2024, 3, 13);
        drawer(a, R.id.nav_weekly);
        rows = rows(a);
        assertTrue(rows.contains("Mon, 11.03.") && !rows.contains("Wed, 13.03.") && !rows.contains("Notiz: Arzt"));
    }

    @Test
    public void listModeShowsEveryEntryWithEditAndDelete() throws Exception {
        stamp("ein", "2024-03-13 08:00");
        stamp("aus", "2024-03-13 12:00");
        MainActivity a = startMain().get();
        pick(a, 2024, 3, 13);

        menu(a, R.id.action_table);
        // Each stamp gets its own row, with edit and delete cells in columns 3 and 4.
        assertEquals(Arrays.asList("Datum | Zeit | Typ | Aktion", "Wed, 13.03.2024 | 08:00 | Ein | Ändern | Löschen",
                "Wed, 13.03.2024 | 12:00 | Aus | Ändern | Löschen"), rows(a));

        // Edits the out row's time to 12:45, then deletes the in row after confirming.
        tap(a, cellAt(a, 2, 3));
        time(a, 12, 45, DialogInterface.BUTTON_NEUTRAL);
        tap(a, cellAt(a, 1, 4));
        press(a, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Datum | Zeit | Typ | Aktion", "Wed, 13.03.2024 | 12:45 | Aus | Ändern | Löschen"),
                rows(a));

        menu(a, R.id.action_table);
        // Back in the day table, the remaining out stamp has no partner.
        assertEquals("--:-- | 12:45 | ---", rows(a).get(1));
    }

    @Test
    public void toolbarTotalFollowsTheTotalSelection() throws Exception {
        stamp("ein", "2024-02-29 08:00", "2024-03-01 08:00", "2024-03-04 08:00");
        stamp("aus", "2024-02-29 17:00", "2024-03-01 18:00", "2024-03-04 16:00");
        ActivityController<MainActivity> controller = startMain();
        MainActivity a = controller.get();
        // With the default selection the total spans all days; the day balances of +0:30, +1:15
        // and -0:30 sum to +1:15.
        assertEquals("+1:15", total(a));

        prefs().edit().putBoolean("pref_is_premium", true).putString("pref_total_selection", "3").commit();
        controller.pause().resume();
        pick(a, 2024, 3, 1);
        // Selection 3 with 1 March shown gives +1:45, the two days of that week (29 February and 1
        // March); the week of 4 March gives -0:30, and today's empty week +0:00.
        assertEquals("+1:45", total(a));
        click(a, R.id.button_forward);
        assertEquals("+1:45", total(a));
        click(a, R.id.button_forward);
        click(a, R.id.button_forward);
        assertEquals("-0:30", total(a));
        menu(a, R.id.action_today);
        assertEquals("+0:00", total(a));

        prefs().edit().putString("pref_total_selection", "2").commit();
        controller.pause().resume();
        pick(a, 2024, 3, 1);
        // Selection 2 sums the shown month: March is +1:15 - 0:30 = +0:45, and February, reached
        // with the back button, is +0:30.
        assertEquals("+0:45", total(a));
        a.findViewById(R.id.button_back).performClick();
        // computed off the UI thread: the progress bar stands in for the total until it is posted
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressbar_total_small).getVisibility());
        TestSupport.waitForTotal(a);
        assertEquals("+0:30", total(a));
    }

    // pairs and their rules: pause, factor, out and in stamps without partner
    @Test
    public void dayTableRules() throws Exception {
        stamp("ein", "2024-03-13 08:00", "2024-03-13 12:30", "2024-03-14 08:00", "2024-03-14 14:00",
                "2024-03-15 10:00", "2024-03-15 13:00");
        stamp("aus", "2024-03-13 12:00", "2024-03-13 17:30", "2024-03-14 12:00", "2024-03-14 13:00");
        db().insertFactor(at("2024-03-13 11:59"), 1.5);
        MainActivity a = startMain().get();
        pick(a, 2024, 3, 13);
        // On 13 March the 12:00 to 12:30 gap is the pause, 9:00 worked becomes 8:30, and the 150%
        // factor turns that into 12:45, which is +4:45 against 8:00.
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "08:00 | 12:00 | 4:00", "12:30 | 17:30 | 5:00",
                "Pause: 0:30 | Gesamt: 8:30 (150%) | +4:45"), rows(a));

        click(a, R.id.button_forward);
        // The unpaired out and in stamps get their own rows and add nothing, so only 4:00 counts,
        // giving -4:00.
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "08:00 | 12:00 | 4:00", "--:-- | 13:00 | ---",
                "14:00 | --:-- | ---", "Pause: 0:00 | Gesamt: 4:00 | -4:00"), rows(a));
        // the all-time total counts the same: +4:45 - 4:00 - 8:00
        assertEquals("-7:15", total(a));

        click(a, R.id.button_forward);                      // two in stamps: a row each
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "10:00 | --:-- | ---", "13:00 | --:-- | ---",
                "Pause: 0:00 | Gesamt: 0:00 | -8:00"), rows(a));
    }

    // day and week steps across the end of daylight saving time, on Sunday 26.10.2025 in Berlin
    @Test
    public void stepsKeepTheirDayAcrossDaylightSaving() throws Exception {
        // The zone is set before any stamp is parsed, so the stamps fall on Berlin wall-clock
        // times.
        setZone(TimeZone.getTimeZone("Europe/Berlin"));
        // With "1" the week starts on Sunday, as the 26.10. - 01.11. title shows.
        prefs().edit().putString("pref_week_start", "1").commit();
        stamp("ein", "2025-10-26 08:00", "2025-10-27 08:00");
        stamp("aus", "2025-10-26 09:00", "2025-10-27 09:00");
        MainActivity a = startMain().get();
        pick(a, 2025, 10, 26);
        click(a, R.id.button_forward);
        // 26 October 2025 has 25 hours in Berlin, so a step of 24 hours from its midnight would
        // stay on the 26th.
        assertEquals("Mon, 27.10.2025", title(a));

        drawer(a, R.id.nav_weekly);
        assertEquals("26.10. - 01.11.2025", title(a));
        List<String> rows = rows(a);
        // Each day must appear exactly once, neither doubled nor skipped because of the longer
        // day.
        assertEquals(1, Collections.frequency(rows, "Sun, 26.10."));
        assertEquals(1, Collections.frequency(rows, "Mon, 27.10."));
    }
}
