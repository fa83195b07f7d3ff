/*
 * Checks under Robolectric how settings feed back into other screens. A changed target and number
 * format change the toolbar total, a premium flag enables a preference, vacation corrections move
 * the drawer's day counter, and the drawer opens help. Each test starts from TestSupport.reset()
 * and navigates settings through list clicks and dialog buttons. It makes MainActivity re-read its
 * state by pausing and resuming it.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Settings change what the main screen shows; vacation corrections; help.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Fixed instant on 2 Mar 2020. Calendar.getInstance() starts at now, so seconds and
     * milliseconds must be zeroed or the stamps would carry the current ones.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, 2, hour, minute, 0); // a Monday
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void changedSettingsChangeTheTotal() throws Exception {
        // 8:30 gross less the 0:30 pause: exactly the Monday's 8 hours
        TestSupport.db().insertStamp(at(8, 0), "ein");
        TestSupport.db().insertStamp(at(16, 30), "aus");
        ActivityController<MainActivity> main = TestSupport.startMain();
        assertEquals("+0:00", TestSupport.total(main.get()));

        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_manage, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.getListView().performItemClick(null, 1, 1); // header "working time"
        PreferenceFragment time = TestSupport.shownFragment(settings);
        TestSupport.clickPreference(time, "pref_hours_monday");
        ((EditTextPreference) time.findPreference("pref_hours_monday")).getEditText().setText("6");
        // Confirming the edit dialog stores the new Monday target of 6 hours.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);

        settings.onBackPressed(); // back to the headers
        settings.getListView().performItemClick(null, 0, 0); // header "general"
        TestSupport.clickPreference(TestSupport.shownFragment(settings), "pref_format");
        ((AlertDialog) TestSupport.latestDialog()).getListView().performItemClick(null, 0, 0); // decimal
        // Idling lets the list choice close its dialog and store the format before the main screen
        // is resumed.
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing and resuming makes the main screen recompute the total in the background, hence
        // the wait. 8:00 worked against 6 target hours now shows as +2.00 in decimal form.
        main.pause().resume();
        TestSupport.waitForTotal(main.get());
        assertEquals("+2.00", TestSupport.total(main.get()));
    }

    @Test
    public void premiumOnlySettingsNeedPremium() throws Exception {
        // A fresh settings screen is opened after the flag is stored, so the second check sees the
        // new value.
        PreferenceFragment general = TestSupport.settings(SettingsActivity.GeneralPreferenceFragment.class);
        assertFalse(general.findPreference("pref_total_selection").isEnabled());
        TestSupport.prefs().edit().putBoolean("pref_is_premium", true).commit();
        general = TestSupport.settings(SettingsActivity.GeneralPreferenceFragment.class);
        assertTrue(general.findPreference("pref_total_selection").isEnabled());
    }

    @Test
    public void vacationCorrectionChangesTheDrawerCounter() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        TextView counter = main.get().navigationView.getHeaderView(0).findViewById(R.id.textView_urlaubstage);
        assertEquals("0 / 30", counter.getText().toString());

        PreferenceFragment vacation = TestSupport.settings(SettingsActivity.VacationPreferenceFragment.class);
        TestSupport.clickPreference(vacation, "add_vacation_correction");
        AlertDialog add = (AlertDialog) TestSupport.latestDialog();
        ArrayList<View> year = new ArrayList<>();
        // Finds the dialog's row by the current year's text. The days field is taken as the second
        // child of that view's parent.
        add.getWindow().getDecorView().findViewsWithText(year, thisYear(), View.FIND_VIEWS_WITH_TEXT);
        ((EditText) ((ViewGroup) year.get(0).getParent()).getChildAt(1)).setText("3"); // the days
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        main.pause().resume();
        // A 3-day correction for this year raises the allowance from 30 to 33.
        assertEquals("0 / 33", counter.getText().toString());

        // The saved correction is listed under a title formatted from the year and the days.
        // Confirming the dialog it opens takes the counter back to 30.
        TestSupport.clickPreference(vacation, vacation.getString(R.string.settings_vacation_correction_entry,
                Integer.parseInt(thisYear()), 3));
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        main.pause().resume();
        assertEquals("0 / 30", counter.getText().toString());
    }

    /**
     * Current year as digits, matching the text shown in the add dialog.
     */
    private static String thisYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    @Test
    public void helpOpensFromTheDrawer() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        String text = ((TextView) info.findViewById(R.id.info_text)).getText().toString();
        // startsWith allows further text after the help string.
        assertTrue(text.startsWith(info.getString(R.string.info_text)));
    }
}
