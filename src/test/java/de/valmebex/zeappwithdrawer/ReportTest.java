/*
 * Drives the report screen end to end under Robolectric. Each test seeds the singleton database
 * through TestSupport, opens the screen from the main screen's drawer, sets the from and to dates
 * through the date-picker dialogs, then creates exports and checks the written file text. fill()
 * and stamp() build the shared data set from local-time instants made by at(). create() clicks
 * radio buttons before exporting, so a choice made in one call stays selected for the next.
 * assertInOrder() checks expected fragments in sequence, and chosen() checks the chooser intent
 * each export started.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The report screen, opened from the drawer, over a range set with its date pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        main = TestSupport.startMain();
    }

    /**
     * Local time in 2024; month is 1-based and shifted for Calendar's 0-based months, and clear()
     * leaves seconds and milliseconds at zero. Example: at(3, 4, 12) is 4 Mar 2024 12:00:00.000 in
     * the default zone.
     */
    static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inserts an "ein" stamp and an "aus" stamp at whole hours on one day; stamp(2, 29, 8, 16)
     * gives 8 hours gross.
     */
    static void stamp(int month, int day, int in, int out) {
        TestSupport.db().insertStamp(at(month, day, in), "ein");
        TestSupport.db().insertStamp(at(month, day, out), "aus");
    }

    /**
     * 25 Feb to 11 Mar 2024: stamps on both sides of the range 26 Feb - 8 Mar, and in it a note,
     * a vacation day, a manual booking, a factor and a changed pause.
     */
    static void fill() {
        StampOpenDBHandler db = TestSupport.db();
        stamp(2, 25, 10, 12);
        stamp(2, 29, 8, 16);
        stamp(3, 4, 8, 17);
        db.insertNote(at(3, 4, 12), "Meeting");
        db.insertStamp(at(3, 5, 12), "vacation");
        db.insertManual(at(3, 6, 12), 1.5, "Korrektur");
        stamp(3, 7, 9, 13);
        db.insertFactor(at(3, 7, 12), 1.5);
        stamp(3, 8, 8, 16);
        db.insertPause(at(3, 8, 12), 1.0);
        stamp(3, 11, 8, 12);
    }

    /**
     * Builds ReportActivity from the intent the drawer item made the main screen start, then sets
     * both ends of the range.
     */
    private ReportActivity open(int fromMonth, int fromDay, int toMonth, int toDay) {
        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_report, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        pick(report, R.id.reportFrom, fromMonth, fromDay);
        pick(report, R.id.reportTo, toMonth, toDay);
        return report;
    }

    /**
     * Clicking the date field opens a DatePickerDialog. The date is set on the dialog and
     * confirmed with its positive button, and idling the main looper lets the field's text update
     * before the caller reads it.
     */
    private static void pick(ReportActivity report, int id, int month, int day) {
        report.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) TestSupport.latestDialog();
        dialog.updateDate(2024, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the radio buttons, then the create button, and returns the file written.
     */
    static String create(android.app.Activity screen, int... radios) throws Exception {
        for (int id : radios) {
            screen.findViewById(id).performClick();
        }
        screen.findViewById(R.id.buttonCreateReport).performClick();
        return TestSupport.export(screen);
    }

    /**
     * Asserts that text holds the parts in this order.
     */
    static void assertInOrder(String text, String... parts) {
        // at is where the next part may start. Example: text "a;b;c" with parts "a", "c" finds "a"
        // at 0, moves to 1, then finds "c" at 4. A match before at does not count, so parts cannot
        // overlap.
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("'" + part + "' after " + at + " in\n" + text, found >= 0);
            at = found + part.length();
        }
    }

    /**
     * The chooser the screen started last, and the intent it offers.
     */
    static Intent chosen(android.app.Activity screen, String action, String type) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        assertEquals(type, intent.getType());
        // A view intent carries its file as data; a share intent carries it in the EXTRA_STREAM
        // list, of which only the first entry is checked.
        Uri uri = action.equals(Intent.ACTION_VIEW) ? intent.getData()
                : intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", uri.getScheme());
        assertEquals("de.example.zeappwithdrawer.provider", uri.getAuthority());
        // substring(5) drops "text/", so "text/csv" expects a .csv name with 8 digits, an
        // underscore and 6 digits after Export_.
        assertTrue(uri.getPath(), uri.getPath().matches("/exports/Export_\\d{8}_\\d{6}\\." + type.substring(5)));
        return intent;
    }

    @Test
    public void dayReportAsCsvSharedAndAsHtmlOpened() throws Exception {
        fill();
        ReportActivity report = open(2, 26, 3, 8);
        assertEquals("26.02.2024", ((TextView) report.findViewById(R.id.reportFrom)).getText().toString());
        assertEquals("08.03.2024", ((TextView) report.findViewById(R.id.reportTo)).getText().toString());

        String csv = create(report);
        // 29 Feb: 8:00 gross less the 0:30 pause is 7:30, which is 0:30 under 8 target hours.
        // Durations sum 7:30+8:30+8:00+6:00+7:00 = 37:00 without the manual booking. Overtime sums
        // -0:30+0:30+0:00-2:00-1:00 plus the manual 1:30, giving -1:30.
        assertInOrder(csv, "\"Datum\";\"Ein\";\"Aus\";\"Dauer\";\"Pause\";\"Überstunden\";\"Kommentar\"\n",
                "\"Thu, 29.02.2024\";\"08:00\";\"16:00\";\"7:30\";\"0:30\";\"-0:30\";",
                "\"Mon, 04.03.2024\";\"08:00\";\"17:00\";\"8:30\";\"0:30\";\"0:30\"; \"Meeting\"\n",
                "\"Tue, 05.03.2024\";\"Urlaub\";;\"8:00\";\"---\";\"0:00\"\n",
                "Manuelle Buchung;;;;;\"1:30\";\"Korrektur\"\n",
                "\"Thu, 07.03.2024\";\"09:00\";\"13:00\";\"6:00\";\"0:00\";\"-2:00\";\"Faktor 150%\"",
                "\"Fri, 08.03.2024\";\"08:00\";\"16:00\";\"7:00\";\"1:00\";\"-1:00\";",
                "\"Summe\";;;\"37:00\";;\"-1:30\";;\n");
        assertFalse(csv, csv.contains("25.02.2024") || csv.contains("11.03.2024"));
        chosen(report, Intent.ACTION_SEND_MULTIPLE, "text/csv");

        // In HTML the 6 Mar day, which has only the manual booking, gets its own full-width date
        // row.
        String html = create(report, R.id.reportRadioHTML, R.id.radioOpen);
        assertInOrder(html, "<td>Thu, 29.02.2024</td><td>08:00</td><td>16:00</td>",
                "<td>7:30</td><td>0:30</td><td>-0:30</td>",
                "<td>Mon, 04.03.2024</td><td>08:00</td><td>17:00</td>",
                "<td>8:30</td><td>0:30</td><td>0:30</td><td>&nbsp;Meeting</td>",
                "<td>Tue, 05.03.2024</td><td colspan=\"2\">Urlaub</td><td>8:00</td><td>---</td><td>0:00</td>",
                "<td colspan=\"7\">Wed, 06.03.2024</td>",
                "<td colspan=\"5\">Manuelle Buchung</td><td>1:30</td><td>Korrektur</td>",
                "<td>6:00</td><td>0:00</td><td>-2:00</td><td>Faktor 150%&nbsp;</td>",
                "<td>7:00</td><td>1:00</td><td>-1:00</td>",
                "Summe</td>", ">37:00</td>", ">-1:30</td>");
        assertFalse(html, html.contains("25.02.2024") || html.contains("11.03.2024"));
        Intent view = chosen(report, Intent.ACTION_VIEW, "text/html");
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void weeksAndMonthsStepThroughTheRangeWithTheChosenSeparator() throws Exception {
        TestSupport.prefs().edit().putString("pref_csv_separator", "2").commit();
        fill();
        ReportActivity report = open(2, 26, 3, 8);

        String weeks = create(report, R.id.radioAnsichtWoche);
        // The week of 26 Feb holds only 29 Feb (7:30, -0:30). The week of 4 Mar sums
        // 8:30+8:00+6:00+7:00 = 29:30 and 0:30+0:00-2:00-1:00 = -2:30.
        assertInOrder(weeks, "\"Woche\",\"Dauer\",\"Überstunden\"\n",
                "26.02.2024\",\"7:30\",\"-0:30\"\n",
                "04.03.2024\",\"29:30\",\"-2:30\"\n",
                "\"Manuelle Buchung\",,\"1:30\"\n",
                "\"Summe\",\"37:00\",\"-1:30\"\n");
        // Header, two weeks, manual booking and sum; split drops the trailing empty string after
        // the last newline.
        assertEquals(weeks, 5, weeks.split("\n").length);
        assertInOrder(create(report, R.id.reportRadioHTML), "26.02.2024</td><td>7:30</td><td>-0:30</td>",
                "04.03.2024</td><td>29:30</td><td>-2:30</td>", "Manuelle Buchung</td><td>1:30</td>",
                ">37:00</td>", ">-1:30</td>");

        // whole months: 25 Feb and 11 Mar count in them
        String months = create(report, R.id.radioAnsichtMonat, R.id.reportRadioCSV);
        // February adds 25 Feb: 2:00+7:30 = 9:30 and +2:00-0:30 = 1:30, so that Sunday counts no
        // target. March adds 11 Mar with 4:00 worked and -4:00, giving 33:30 and -6:30. The sums
        // are then 43:00 and -3:30.
        assertInOrder(months, "\"Monat\",\"Dauer\",\"Überstunden\"\n",
                "\"February 2024\",\"9:30\",\"1:30\"\n",
                "\"March 2024\",\"33:30\",\"-6:30\"\n",
                "\"Manuelle Buchung\",,\"1:30\"\n",
                "\"Summe\",\"43:00\",\"-3:30\"\n");
        assertEquals(months, 5, months.split("\n").length);
        assertInOrder(create(report, R.id.reportRadioHTML), "February 2024</td><td>9:30</td><td>1:30</td>",
                "March 2024</td><td>33:30</td><td>-6:30</td>", "Manuelle Buchung</td><td>1:30</td>",
                ">43:00</td>", ">-3:30</td>");
        // a range ending on the 2nd still holds its month
        pick(report, R.id.reportTo, 3, 2);
        assertInOrder(create(report, R.id.reportRadioCSV), "\"February 2024\"", "\"March 2024\",\"33:30\"");
    }

    // a compensation day in the morning, worked in the afternoon
    @Test
    public void specialDayFollowedByStamps() throws Exception {
        TestSupport.db().insertStamp(at(3, 5, 11), "gaz");
        stamp(3, 5, 13, 15);
        stamp(3, 5, 16, 18);
        ReportActivity report = open(3, 5, 3, 5);
        String csv = create(report);
        // Splitting on the word gives one more piece than it has occurrences, so the label appears
        // exactly once although the day spans three rows.
        assertEquals(csv, 1, csv.split("Ausgleichstag").length - 1);
        assertInOrder(csv, "\"Tue, 05.03.2024\";\"Ausgleichstag\";;", "\"13:00\";\"15:00\";;;;\n",
                ";\"16:00\";\"18:00\";");
        String html = create(report, R.id.reportRadioHTML);
        assertEquals(html, 1, html.split("Ausgleichstag").length - 1);
        assertInOrder(html, "Ausgleichstag</td>", "<td>13:00</td><td>15:00</td>", "<td>16:00</td><td>18:00</td>");
    }

    @Test
    public void daysStepOnceEachOverTheClockChange() throws Exception {
        // Both the java.util and the ICU default zones are moved; the finally block restores them
        // even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        android.icu.util.TimeZone.setICUDefault(null);
        try {
            // 27 Oct 2024 has 25 hours there
            stamp(10, 27, 8, 17);
            stamp(10, 28, 8, 17);
            String csv = create(open(10, 26, 10, 28));
            // Header, two day rows and sum: 26 Oct has no stamps, and 27 Oct appears once despite
            // its 25 hours.
            assertEquals(csv, 4, csv.split("\n").length);
            // 08:00 to 17:00 is 9 hours of wall time after the early-morning switch, so 8:30 after
            // the pause. All of Sunday's time counts as overtime, and Monday's is 0:30 over, for
            // totals of 17:00 and 9:00.
            assertInOrder(csv, "\"Sun, 27.10.2024\";\"08:00\";\"17:00\";\"8:30\";\"0:30\";\"8:30\";",
                    "\"Mon, 28.10.2024\";\"08:00\";\"17:00\";\"8:30\";\"0:30\";\"0:30\";",
                    "\"Summe\";;;\"17:00\";;\"9:00\"");
        } finally {
            TestSupport.restoreZone();
        }
    }
}
