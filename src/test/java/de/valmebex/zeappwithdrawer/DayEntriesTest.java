/*
 * Robolectric tests of what the user enters for one day on the main screen: special days over a
 * range, manual bookings, notes, and pause and factor overrides. They also cover the drawer
 * counters, the launcher shortcuts, the start-up dialogs and the keep-screen-on flag. Data is
 * seeded through CalculateTimesTest's static helpers and TestSupport's database before the
 * activity starts. The screen is then steered through toolbar menu items, clicked table cells and
 * AlertDialog buttons. startOn starts the activity and picks the day through the title's date
 * picker. press clicks a button and waits for the total, so every assertion reads the recomputed
 * screen. controller and a always hold the activity of the latest start().
 */
package de.valmebex.zeappwithdrawer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static de.valmebex.zeappwithdrawer.CalculateTimesTest.at;
import static de.valmebex.zeappwithdrawer.CalculateTimesTest.set;
import static de.valmebex.zeappwithdrawer.CalculateTimesTest.special;
import static de.valmebex.zeappwithdrawer.CalculateTimesTest.stamp;
import static de.valmebex.zeappwithdrawer.TestSupport.cell;
import static de.valmebex.zeappwithdrawer.TestSupport.context;
import static de.valmebex.zeappwithdrawer.TestSupport.db;
import static de.valmebex.zeappwithdrawer.TestSupport.latestDialog;
import static de.valmebex.zeappwithdrawer.TestSupport.prefs;
import static de.valmebex.zeappwithdrawer.TestSupport.rows;
import static de.valmebex.zeappwithdrawer.TestSupport.total;
import static de.valmebex.zeappwithdrawer.TestSupport.waitForTotal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What the user enters for a day through the main screen's menu,
 * table cells and dialogs, the drawer counters, the launcher shortcuts and the start dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DayEntriesTest {

    /**
     * Replaced by each start(); the helpers below always act on the latest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Runs after every test, because zone() changes the process-wide default zone that later tests
     * would otherwise inherit.
     */
    @After
    public void restoreZone() {
        TestSupport.restoreZone();
    }

    private static void zone(String id) {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(id));
        // Passing null clears ICU's own default zone, so ICU-based formatting looks it up anew
        // instead of keeping the old one.
        android.icu.util.TimeZone.setICUDefault(null);
    }

    private void start() throws Exception {
        controller = TestSupport.startMain();
        a = controller.get();
    }

    private void press(AlertDialog d, int which) throws Exception {
        d.getButton(which).performClick();
        waitForTotal(a);
    }

    private void pickDate(int y, int m, int d) throws Exception {
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Months here are 1-based, while updateDate takes 0-based months, so pickDate(2024, 3, 8)
        // selects March.
        picker.updateDate(y, m - 1, d);
        press(picker, BUTTON_POSITIVE);
    }

    /** Starts the app and shows the day through the date picker on the title. */
    private void startOn(int y, int m, int d) throws Exception {
        start();
        a.findViewById(R.id.toolbar_title).performClick();
        pickDate(y, m, d);
    }

    private AlertDialog menu(int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Fails if the menu item is hidden, so a test cannot reach a dialog the toolbar does not
        // offer.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        return (AlertDialog) latestDialog();
    }

    private AlertDialog tap(int id) {
        a.findViewById(id).performClick();
        return (AlertDialog) latestDialog();
    }

    private AlertDialog tap(String cellText) {
        // Finds the table cell by its shown text, such as "Pause: 0:30", so a change to the row's
        // wording breaks these taps.
        cell(a, cellText).performClick();
        return (AlertDialog) latestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void specialDaysOverARange() throws Exception {
        stamp(2024, 3, 11, 800, 1630);
        startOn(2024, 3, 8);                                   // Friday
        AlertDialog d = menu(R.id.action_spezial);
        d.findViewById(R.id.specialTo).performClick();
        pickDate(2024, 3, 11);                                 // to the stamped Monday
        press(d, BUTTON_POSITIVE);
        // Counts are read through an instant inside the year; any instant in that year would do.
        long y2024 = at(2024, 6, 1, 12, 0);
        assertEquals(1, db().getVacation(y2024));              // weekend and stamped day skipped
        // Only the Friday gets an entry: the weekend days are skipped, and the stamped Monday
        // keeps its stamps.
        assertEquals(Arrays.asList("Ein | Aus | Dauer", "Urlaub", " | Gesamt: 8:00 | +0:00"), rows(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_stamp_in).getVisibility());

        d = menu(R.id.action_spezial);
        d.findViewById(R.id.specialTo).performClick();
        pickDate(2024, 3, 10);
        ((Spinner) d.findViewById(R.id.special_spinner)).setSelection(3);
        ((Switch) d.findViewById(R.id.switch_special)).setChecked(true);
        press(d, BUTTON_POSITIVE);
        assertEquals(2, db().getSick(y2024));                  // the days off, with the switch
        // The Friday's vacation entry is left as it was by the second range.
        assertEquals(1, db().getVacation(y2024));

        // Tapping the day's entry and confirming removes it, which shows the stamp-in button
        // again.
        press(tap("Urlaub"), BUTTON_POSITIVE);
        assertEquals(0, db().getVacation(y2024));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_stamp_in).getVisibility());

        // across the spring clock change in Berlin, up to the last day
        zone("Europe/Berlin");
        set("pref_home_timezone", "Europe/Berlin");
        // Monday the 24th to Monday the 31st: the weekdays are the 24th, 25th, 27th, 28th and
        // 31st, with the stamped 26th skipped. That is 5 days, the last one after the 23-hour
        // Sunday.
        stamp(2025, 3, 26, 800, 1630);
        startOn(2025, 3, 24);
        d = menu(R.id.action_spezial);
        assertEquals("24.03.2025", text(d.findViewById(R.id.specialFrom)));
        d.findViewById(R.id.specialTo).performClick();
        pickDate(2025, 3, 31);
        press(d, BUTTON_POSITIVE);
        assertEquals(5, db().getVacation(at(2025, 6, 1, 12, 0)));
    }

    @Test
    public void manualBooking() throws Exception {
        startOn(2024, 3, 8);
        AlertDialog d = menu(R.id.action_manual);
        ((EditText) d.findViewById(R.id.exittext_manual_value_double)).setText("0");
        press(d, BUTTON_POSITIVE);
        assertEquals(context().getString(R.string.toast_no_manual), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, a.dayManual.getVisibility());

        d = menu(R.id.action_manual);
        ((EditText) d.findViewById(R.id.exittext_manual_value_double)).setText("1.5");
        ((EditText) d.findViewById(R.id.edittext_manual_value_comment)).setText("Messe");
        press(d, BUTTON_POSITIVE);
        // 1.5 hours shows as +1:30.
        assertEquals("Zeit: +1:30 Stunden\nKommentar: Messe", text(a.dayManual));
        assertEquals("+1:30", total(a));

        // Tapping the booking opens the same dialog filled with the stored value, so editing
        // replaces the booking rather than adding one.
        d = tap(R.id.day_manual);
        EditText value = d.findViewById(R.id.exittext_manual_value_double);
        assertEquals("1.5", value.getText().toString());
        value.setText("-2");
        press(d, BUTTON_POSITIVE);
        assertEquals("Zeit: -2:00 Stunden\nKommentar: Messe", text(a.dayManual));
        assertEquals("-2:00", total(a));

        // The neutral button on the header's dialog deletes the booking, so the day's balance
        // falls back to +0:00.
        press(tap(R.id.day_manual_header), BUTTON_NEUTRAL);
        assertEquals(View.INVISIBLE, a.dayManual.getVisibility());
        assertEquals("+0:00", total(a));
    }

    @Test
    public void dayNote() throws Exception {
        startOn(2024, 3, 8);
        AlertDialog d = tap(R.id.day_note_header);
        ((EditText) d.findViewById(R.id.editTextNote)).setText("Arzt");
        press(d, BUTTON_POSITIVE);
        assertEquals("Arzt", text(a.dayNote));

        d = tap(R.id.day_note);
        EditText note = d.findViewById(R.id.editTextNote);
        assertEquals("Arzt", note.getText().toString());
        note.setText("Arzt um 9");
        press(d, BUTTON_POSITIVE);
        assertEquals("Arzt um 9", text(a.dayNote));

        // The neutral button clears the note, leaving an empty text.
        press(tap(R.id.day_note), BUTTON_NEUTRAL);
        assertEquals("", text(a.dayNote));
    }

    @Test
    public void changeAndResetPause() throws Exception {
        stamp(2024, 3, 8, 800, 1630);
        startOn(2024, 3, 8);
        AlertDialog d = tap("Pause: 0:30");
        ((NumberPicker) d.findViewById(R.id.numberPickerMinute)).setValue(45);
        press(d, BUTTON_POSITIVE);
        // 8:00 to 16:30 is 8:30. The default 0:30 pause gives 8:00; with 0:45 it gives 7:45, which
        // is 0:15 short.
        assertEquals("Pause: 0:45 | Gesamt: 7:45 | -0:15", rows(a).get(2));
        // The neutral button returns to the default pause, not to zero.
        press(tap("Pause: 0:45"), BUTTON_NEUTRAL);
        assertEquals("Pause: 0:30 | Gesamt: 8:00 | +0:00", rows(a).get(2));

        // a day with only the end of a night shift
        db().insertStamp(at(2024, 3, 9, 6, 0), "aus");
        a.findViewById(R.id.button_forward).performClick();
        d = tap("Pause: 0:00");
        ((NumberPicker) d.findViewById(R.id.numberPickerMinute)).setValue(30);
        press(d, BUTTON_POSITIVE);
        // With no worked time counted for the day, the 0:30 pause alone makes the total -0:30. The
        // balance is the same, so this Saturday has no target hours.
        assertEquals("Pause: 0:30 | Gesamt: -0:30 | -0:30", rows(a).get(2));
    }

    // a home zone eight hours ahead of the device's: what is stored for the day shows on it
    @Test
    public void entriesOfTheShownDayInAnotherHomeZone() throws Exception {
        zone("Europe/Berlin");
        set("pref_home_timezone", "Asia/Tokyo");
        stamp(2024, 3, 8, 800, 1630);
        startOn(2024, 3, 8);
        AlertDialog d = tap(R.id.day_note_header);
        ((EditText) d.findViewById(R.id.editTextNote)).setText("Arzt");
        press(d, BUTTON_POSITIVE);
        assertEquals("Arzt", text(a.dayNote));

        d = menu(R.id.action_manual);
        ((EditText) d.findViewById(R.id.exittext_manual_value_double)).setText("1.5");
        press(d, BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.dayManual.getVisibility());

        d = tap("Pause: 0:30");
        ((NumberPicker) d.findViewById(R.id.numberPickerMinute)).setValue(45);
        press(d, BUTTON_POSITIVE);
        d = menu(R.id.action_faktor);
        ((NumberPicker) d.findViewById(R.id.numberPickerFactor)).setValue(21);
        press(d, BUTTON_POSITIVE);
        // 7:45 at 200 % is 15:30, or +7:30 over 8 hours. Adding the +1:30 booking gives the +9:00
        // total.
        assertEquals("Pause: 0:45 | Gesamt: 7:45 (200%) | +7:30", rows(a).get(2));
        assertEquals("+9:00", total(a));
    }

    @Test
    public void changeAndResetFactor() throws Exception {
        stamp(2024, 3, 8, 800, 1630);
        startOn(2024, 3, 8);
        AlertDialog d = menu(R.id.action_faktor);
        NumberPicker factor = d.findViewById(R.id.numberPickerFactor);
        assertEquals(11, factor.getValue());                   // 100 %
        // 16 is 150 %: 8:00 counts as 12:00, which is +4:00.
        factor.setValue(16);
        press(d, BUTTON_POSITIVE);
        assertEquals("Pause: 0:30 | Gesamt: 8:00 (150%) | +4:00", rows(a).get(2));
        assertEquals("+4:00", total(a));
        press(tap("Gesamt: 8:00 (150%)"), BUTTON_NEUTRAL);
        assertEquals("Pause: 0:30 | Gesamt: 8:00 | +0:00", rows(a).get(2));
        assertEquals("+0:00", total(a));
    }

    @Test
    public void drawerCounters() throws Exception {
        special(2023, 6, 5, "vacation");                       // first year: 10 days, 3 taken
        special(2023, 6, 6, "vacation");
        special(2023, 6, 7, "vacation");
        special(2024, 1, 8, "vacation");
        special(2024, 1, 9, "gaz");
        special(2024, 1, 10, "sick");
        // A correction of 2 days booked in 2024, on top of the year's allowance.
        db().insertVacationCorrection(at(2024, 1, 2, 12, 0), 2);
        start();
        set("pref_is_premium", true);
        set("pref_calculate_rem_vacation", true);
        set("pref_vacation_first_year", "10");
        // Only two special-day types are selected: the gaz counter shows 1 and the sick counter is
        // hidden.
        prefs().edit().putStringSet("pref_special_days", new HashSet<>(Arrays.asList("1", "2"))).commit();
        controller.pause().resume();
        a.findViewById(R.id.toolbar_title).performClick();
        pickDate(2024, 1, 15);
        View header = a.navigationView.getHeaderView(0);
        // The +7 matches the first year's remainder, 10 days less the 3 taken.
        assertEquals("1 / 32 +7", text(header.findViewById(R.id.textView_urlaubstage)));
        assertEquals("1", text(header.findViewById(R.id.textView_gaztage)));
        assertEquals(View.GONE, header.findViewById(R.id.textView_kranktage).getVisibility());

        a.navigationView.getMenu().performIdentifierAction(R.id.nav_monthly, 0);
        // Moving back a month from January shows the first year's counter: 3 of 10.
        a.findViewById(R.id.button_back).performClick();       // December 2023
        assertEquals("3 / 10", text(header.findViewById(R.id.textView_urlaubstage)));
    }

    private static String types() {
        List<String> types = new ArrayList<>();
        // Reads every stamp ever stored; column 2 is the stamp type. Sorting makes the string
        // independent of insertion order, for example "[aus, ein]".
        Cursor cursor = db().getEntriesBetweenFromTableTimes(0, Long.MAX_VALUE);
        while (cursor.moveToNext()) {
            types.add(cursor.getString(2));
        }
        cursor.close();
        types.sort(null);
        return types.toString();
    }

    private MainActivity launch(Intent intent) throws Exception {
        // Starts a fresh activity with the shortcut's intent, as the launcher would, and waits for
        // the total it computes.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForTotal(c.get());
        c.pause().resume();                                    // coming back does not repeat it
        waitForTotal(c.get());
        return c.get();
    }

    @Test
    public void launcherShortcuts() throws Exception {
        List<Intent> shortcuts = new ArrayList<>();
        XmlResourceParser xml = context().getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        // Collects each <intent> element from res/xml/shortcuts, reading its android-namespace
        // action and target class into an explicit Intent.
        for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                shortcuts.add(new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                        xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass")));
            }
        }
        assertEquals(3, shortcuts.size());
        for (int i = 1; i < 8; i++) {
            set(ZEPreferences.WEEKDAY_KEYS[i], "0");
        }
        start();                                               // the total is computed and kept
        db().insertManual(System.currentTimeMillis(), 2, "");
        // Shortcut 1 stamps out; only one 'aus' exists afterwards, so the pause and resume in
        // launch did not stamp again.
        MainActivity out = launch(shortcuts.get(1));
        assertEquals("[aus]", types());
        assertEquals("+2:00", total(out));                     // recomputed after stamping out
        // Shortcut 0 stamps in, adding the 'ein'.
        launch(shortcuts.get(0));
        assertEquals("[aus, ein]", types());
        launch(shortcuts.get(2));
        // Shortcut 2 opens the special-day dialog, recognised by its spinner.
        assertNotNull(latestDialog().findViewById(R.id.special_spinner));
    }

    @Test
    public void changelogOnceAndBackupCheckEveryTenDays() throws Exception {
        set("pref_last_version", "1.6");
        start();
        AlertDialog d = (AlertDialog) latestDialog();
        assertEquals(context().getString(R.string.version_changes), text(d.findViewById(android.R.id.message)));
        press(d, BUTTON_POSITIVE);
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        // No dialog was added by the second start, so the changelog shows once.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // a premium user as stored before the start (the stand-in's unpaid answer comes after
        // onCreate), whose last backup check is eleven days old
        set("pref_is_premium", true);
        set("pref_lastBackupCheckDate", "" + (System.currentTimeMillis() - 11 * 86400000L));
        start();
        d = (AlertDialog) latestDialog();
        assertTrue(text(d.findViewById(android.R.id.message))
                .startsWith(context().getString(R.string.dialog_foldernotvalid)));
        // The negative button opens the settings on the database screen, where the backup folder
        // is chosen.
        press(d, BUTTON_NEGATIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(screen.getFragmentManager().getFragments().get(0) instanceof SettingsActivity.DatabasePreferenceFragment);

        shown = ShadowDialog.getShownDialogs().size();
        set("pref_is_premium", true);
        start();                                               // checked less than ten days ago
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void keepScreenOn() throws Exception {
        start();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        set("pref_always_on", true);
        // The flag follows the preference on resume, both when it is set and when it is cleared.
        controller.pause().resume();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        set("pref_always_on", false);
        controller.pause().resume();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
