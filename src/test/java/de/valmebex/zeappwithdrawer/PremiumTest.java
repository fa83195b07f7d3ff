/*
 * Checks premium gating from the main screen. A start without a recorded purchase resets the
 * premium settings, the buy screen shows the price and ends unpaid when the purchase fails, and
 * the timesheet drawer item opens either the buy screen or the timesheet depending on
 * pref_is_premium. Screens opened from the drawer are read from the intent Robolectric records for
 * the next started activity.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase check on start, the buy screen and the premium-only timesheet. The billing
 * stand-in connects, knows no product and no purchase, and answers every buy with a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Taps a drawer item and returns the screen it opens. */
    private static Intent drawerItem(MainActivity main, int id) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(id, 0);
        // Null if the item started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startWithoutPurchaseRevertsPremiumSettings() throws Exception {
        SharedPreferences prefs = TestSupport.prefs();
        prefs.edit().putBoolean("pref_is_premium", true).putBoolean("pref_show_notification", true)
                .putBoolean("pref_notifications_should_time", true).putBoolean("pref_notifications_max_time", true)
                .putString("pref_total_selection", "3").putBoolean("pref_calculate_rem_vacation", true)
                .putBoolean("pref_auto_backup", true).commit();
        TestSupport.startMain();
        for (String key : new String[]{"pref_is_premium", "pref_show_notification", "pref_notifications_should_time",
                "pref_notifications_max_time", "pref_calculate_rem_vacation", "pref_auto_backup"}) {
            // With a default of true, a missing key would also fail, so each key must be stored as
            // false.
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // The total selection falls back to "1".
        assertEquals("1", prefs.getString("pref_total_selection", ""));
    }

    @Test
    public void buyScreenShowsPriceAndEndsUnpaid() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // the price the query would have found (the stand-in knows no product)
        MainActivity.mPrice = "4,99 €";
        Intent buy = drawerItem(main, R.id.buy_pro);
        assertEquals(BuyproActivity.class.getName(), buy.getComponent().getClassName());
        BuyproActivity screen = Robolectric.buildActivity(BuyproActivity.class, buy).setup().get();
        assertEquals("4,99 €", ((TextView) screen.findViewById(R.id.pro_price)).getText().toString());

        screen.findViewById(R.id.button_buy_pro).performClick();
        // Runs the main looper's pending work so the failure toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.buy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.prefs().getBoolean("pref_is_premium", false));
        MainActivity.mPrice = null;
    }

    @Test
    public void timesheetIsPremiumOnly() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        // Without premium, the timesheet item leads to the buy screen.
        assertEquals(BuyproActivity.class.getName(), drawerItem(main, R.id.nav_timesheet).getComponent().getClassName());

        TestSupport.prefs().edit().putBoolean("pref_is_premium", true).commit();
        // The premium flag takes effect after pause and resume.
        controller.pause().resume();
        assertEquals(TimesheetActivity.class.getName(), drawerItem(main, R.id.nav_timesheet).getComponent().getClassName());
        // With premium, the buy item is gone from the drawer menu.
        assertNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.buy_pro));
    }
}
