/*
 * Tests the plug-in's edit activity and fire receiver the way a plug-in host drives them. edit()
 * resolves the host's edit action through the manifest, reopens the screen with a previous
 * result's extras, and returns the result intent. fire() checks the manifest route and hands a
 * fire intent straight to FireReceiver. Each test resets the database and moves the device zone so
 * that now lies just past noon with 8-hour weekdays; tearDown restores the zone. Stamps are read
 * back through the singleton database, and toasts and broadcasts through Robolectric shadows.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import de.valmebex.zeappwithdrawer.tasker_bundle.PluginBundleValues;
import de.valmebex.zeappwithdrawer.tasker_receiver.FireReceiver;
import de.valmebex.zeappwithdrawer.tasker_ui.EditActivity;

/**
 * The plug-in's edit screen and fire receiver, driven with the host's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {

    /**
     * Edit action string of the plug-in API, used to check that the manifest resolves it to
     * EditActivity.
     */
    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

    private final Context ctx = TestSupport.context();
    /**
     * Screen from the last edit() call, kept so checked() can read its radio buttons after
     * finish().
     */
    private EditActivity lastScreen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.noonNow();
    }

    @After
    public void tearDown() {
        TestSupport.restoreZone();
    }

    /** Opens the edit screen with the host's intent (and a saved result), taps radio, finishes. */
    private Intent edit(Intent previous, int radio) {
        Intent intent = new Intent(EDIT).setPackage(ctx.getPackageName());
        // Resolving with only the package set checks the manifest filter. setClass then makes the
        // start itself independent of that resolution.
        assertEquals(EditActivity.class.getName(), ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        intent.setClass(ctx, EditActivity.class);
        if (previous != null) {
            // Copies the previous result's bundle and blurb into the new intent, so the screen
            // starts from the saved choice.
            intent.putExtras(previous);
        }
        EditActivity screen = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // A radio of 0 taps nothing and keeps whatever the screen preselected.
        if (radio != 0) {
            ((RadioButton) screen.findViewById(radio)).performClick();
        }
        lastScreen = screen;
        // The result is read after finish() and must be RESULT_OK in every case, toggle included.
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private boolean checked(int radio) {
        return ((RadioButton) lastScreen.findViewById(radio)).isChecked();
    }

    private static Bundle bundle(Intent result) {
        return result.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
    }

    private static String blurb(Intent result) {
        return result.getStringExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB);
    }

    /** The host's fire broadcast; the manifest routes it to FireReceiver, which gets it here. */
    private void fire(Bundle bundle) {
        Intent intent = new Intent(com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING).setPackage(ctx.getPackageName())
                .putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, bundle);
        // Robolectric registers no manifest receivers here, so sendBroadcast would reach none
        assertEquals(FireReceiver.class.getName(),
                ctx.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        // onReceive is called directly on the test thread with the application context.
        new FireReceiver().onReceive(ctx, intent);
    }

    private static Bundle mode(String mode) {
        // Bundle for one mode string such as "stamp_in", made by the plug-in's own bundle helper.
        return PluginBundleValues.generateBundle(RuntimeEnvironment.getApplication(), mode);
    }

    @Test
    public void editScreenReturnsAndReopensTheChoice() {
        Intent result = edit(null, R.id.tasker_radio_in);
        assertTrue(PluginBundleValues.isBundleValid(bundle(result)));
        assertEquals("stamp_in", blurb(result));

        assertEquals("stamp_in", blurb(edit(result, 0)));
        assertTrue(checked(R.id.tasker_radio_in));
    }

    @Test
    public void editScreenOutAndToggle() {
        Intent out = edit(null, R.id.tasker_radio_out);
        assertEquals("stamp_out", blurb(out));
        assertEquals("stamp_out", blurb(edit(out, 0)));
        assertTrue(checked(R.id.tasker_radio_out));

        // neither chosen: toggle, and it stays toggle when reopened
        Intent toggle = edit(null, 0);
        assertEquals("stamp_toggle", blurb(toggle));
        assertEquals("stamp_toggle", blurb(edit(toggle, 0)));
        assertFalse(checked(R.id.tasker_radio_in) || checked(R.id.tasker_radio_out));
    }

    @Test
    public void fireStampsInAndOutAtTheCurrentMinuteWithTheNotification() {
        TestSupport.prefs().edit().putBoolean("pref_show_notification", true)
                .putBoolean("pref_notifications_should_time", true).commit();
        ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
        // Now rounded down to the whole minute: 12:34:56.789 becomes 12:34:00.000, the earliest
        // stamp accepted.
        long before = System.currentTimeMillis() / 60000 * 60000;
        fire(mode("stamp_in"));
        long in = TestSupport.db().getLastIn();
        // The stamp must lie between that minute and now and carry no seconds.
        assertTrue(in >= before && in <= System.currentTimeMillis() && in % 60000 == 0);
        assertEquals(ctx.getString(R.string.tasker_stamped_in), ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the widget refresh with action "customExtras", addressed to
        // AppWidget1.
        Intent refresh = sent.get(sent.size() - 1);
        assertEquals("customExtras", refresh.getAction());
        assertEquals(AppWidget1.class.getName(), refresh.getComponent().getClassName());
        // With both notification prefs on, stamping in posts one notification and schedules one
        // alarm; stamping out clears both.
        assertEquals(1, notifications.size());
        assertEquals(1, shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        fire(mode("stamp_out"));
        assertEquals(ctx.getString(R.string.tasker_stamped_out), ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.size());
        assertEquals(0, shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void fireToggle() {
        // a home zone an hour behind the device's: stamps are stored an hour later
        int device = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        TestSupport.prefs().edit().putString("pref_home_timezone", String.format(Locale.ROOT, "GMT%+03d:00", device - 1)).commit();
        // after yesterday's special day, toggle stamps in, then out, each with its toast
        TestSupport.db().insertStamp(System.currentTimeMillis() - 86400000L, "vacation");
        fire(mode("stamp_toggle"));
        // getLastType(Long.MAX_VALUE) reads the type of the latest stamp at any time.
        assertEquals("ein", TestSupport.db().getLastType(Long.MAX_VALUE));
        assertEquals(ctx.getString(R.string.tasker_stamped_in), ShadowToast.getTextOfLatestToast());
        fire(mode("stamp_toggle"));
        assertEquals("aus", TestSupport.db().getLastType(Long.MAX_VALUE));
        assertEquals(ctx.getString(R.string.tasker_stamped_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fireRefusesForeignBundleAndSpecialDay() {
        Bundle foreign = mode("stamp_in");
        foreign.putString("other", "x");
        fire(foreign);
        // Still 1 rather than the current minute, so the bundle with an extra key stamped nothing.
        assertEquals(1, TestSupport.db().getLastIn());

        CalculateTimes calc = new CalculateTimes(ctx);
        // A "sick" stamp built by getLocalTimeInMillis with hour 11 and minute 59; the stamp_in
        // fired after it must add no in-stamp.
        TestSupport.db().insertStamp(calc.getLocalTimeInMillis(System.currentTimeMillis(), -1, -1, -1, 11, 59), "sick");
        fire(mode("stamp_in"));
        assertEquals(1, TestSupport.db().getLastIn());
    }
}
