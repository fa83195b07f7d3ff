/*
 * Drives the premium timesheet end to end under Robolectric. It turns premium on, seeds stamps, a
 * note, a vacation day, a manual booking and a "gaz" day, then opens TimesheetActivity from the
 * drawer's intent and picks March 2024 in the month dialog. After filling the three header fields,
 * it checks the generated HTML piece by piece, runs the report a second time with the open option,
 * and rebuilds the activity to see that the header text survives.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The premium timesheet, opened from the drawer, for a month chosen in its picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static String text(TimesheetActivity sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    @Test
    public void monthWithHeaderSharedOpenedAndHeaderKept() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        TestSupport.prefs().edit().putBoolean("pref_is_premium", true).commit();
        // MainActivity was started before premium was stored, so it is cycled through pause and
        // resume before the drawer is used.
        main.pause().resume();
        // The 29 February entry lies before March, so it can only reach the report through the
        // carried-over overtime line.
        ReportTest.stamp(2, 29, 8, 16);
        ReportTest.stamp(3, 4, 8, 17);
        TestSupport.db().insertNote(ReportTest.at(3, 4, 12), "Meeting");
        TestSupport.db().insertStamp(ReportTest.at(3, 5, 12), "vacation");
        TestSupport.db().insertManual(ReportTest.at(3, 6, 12), 1.5, "Korrektur");
        TestSupport.db().insertStamp(ReportTest.at(3, 7, 11), "gaz");   // and work in the afternoon
        // A second row for 7 March, the afternoon work beside the gaz entry; the report lists both
        // rows under that date.
        ReportTest.stamp(3, 7, 13, 15);

        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_timesheet, 0);
        // Robolectric records the started activity instead of launching it, so the test builds
        // TimesheetActivity from the recorded intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<TimesheetActivity> controller = Robolectric.buildActivity(TimesheetActivity.class, intent).setup();
        TimesheetActivity sheet = controller.get();

        sheet.findViewById(R.id.timesheet_month).performClick();
        AlertDialog picker = (AlertDialog) TestSupport.latestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPickerMonth)).setValue(3);
        NumberPicker year = picker.findViewById(R.id.numberPickerYear);
        // Displayed values are indexed from value 1, hence getValue() - 1; the year picker must
        // already stand on 2024, since only the month is set.
        assertEquals("2024", year.getDisplayedValues()[year.getValue() - 1]);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the month label is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("March 2024", text(sheet, R.id.timesheet_month));

        ((TextView) sheet.findViewById(R.id.edittext_name)).setText("ACME GmbH");
        ((TextView) sheet.findViewById(R.id.edittext_employee)).setText("Erika Muster");
        ((TextView) sheet.findViewById(R.id.edittext_address)).setText("Street 1\nTown");
        String html = ReportTest.create(sheet);
        long month = sheet.mReportMonth;
        ReportTest.chosen(sheet, Intent.ACTION_SEND_MULTIPLE, "text/html");
        // The totals give 168:00, which is the 21 weekdays of March 2024 at the 8:00 daily target
        // shown. The overall balance of -4:30 is the previous -0:30 plus this month's -4:00.
        ReportTest.assertInOrder(html, "<h1>Stundenzettel March 2024</h1>",
                "ACME GmbH <br />", "Erika Muster <br />", "Street 1<br />Town <br />",
                // a day without entries: date over three columns, then its target
                "<tr id=\"even\"><td colspan=\"3\">Fri, 3/1/24</td><td>8:00</td><td colspan=\"4\">",
                "<td colspan=\"3\">Sun, 3/3/24</td><td>0:00</td>",
                "<td>Mon, 3/4/24</td><td>08:00</td><td>17:00</td>",
                "<td>8:00</td><td>8:30</td><td>0:30</td><td>0:30</td><td>&nbsp;Meeting</td>",
                "<td>Tue, 3/5/24</td><td colspan=\"2\">Urlaub</td><td>8:00</td><td>8:00</td><td>---</td><td>0:00</td>",
                "<td colspan=\"3\">Wed, 3/6/24</td><td>8:00</td>",
                "<td colspan=\"6\">Manuelle Buchung</td><td>1:30</td><td>Korrektur</td>",
                "<td>Thu, 3/7/24</td><td colspan=\"2\">Ausgleichstag</td><td>8:00</td><td>2:00</td><td>---</td><td>-6:00</td>",
                "<td>Thu, 3/7/24</td><td>13:00</td><td>15:00</td>",
                "<td colspan=\"3\">Sun, 3/31/24</td>",
                ">168:00</td>", ">18:30</td>", ">-4:00</td>",
                "Überstunden bis Vormonat</td><td>-0:30</td>",
                "Überstunden in diesem Monat</td><td>-4:00</td>",
                "Genommener Urlaub im Jahr</td><td>1</td>",
                "Überstunden gesamt</td><td>-4:30</td>");
        // Split gives two pieces only when Ausgleichstag occurs once, so the afternoon row of 7
        // March must not repeat that label.
        assertEquals(html, 2, html.split("Ausgleichstag").length);

        ReportTest.assertInOrder(ReportTest.create(sheet, R.id.radioOpen), "<h1>Stundenzettel March 2024</h1>");
        assertEquals(month, sheet.mReportMonth);                // a second run starts where the first did
        ReportTest.chosen(sheet, Intent.ACTION_VIEW, "text/html");

        // The activity is destroyed and rebuilt from the same intent; the header text must come
        // back, so it is kept beyond the activity instance.
        controller.pause().stop().destroy();
        sheet = Robolectric.buildActivity(TimesheetActivity.class, intent).setup().get();
        assertEquals("ACME GmbH", text(sheet, R.id.edittext_name));
        assertEquals("Erika Muster", text(sheet, R.id.edittext_employee));
        assertEquals("Street 1\nTown", text(sheet, R.id.edittext_address));
    }
}
