/*
 * Tests the home-screen widget provider AppWidget1 against Robolectric's AppWidgetManager shadow,
 * with one widget bound in setUp whose views the helpers read back. A tap is replayed by taking
 * the intent saved in the button's PendingIntent and passing it to a fresh AppWidget1's onReceive;
 * refresh delivers an intent the same way. The tests cover stamping in and out, today's stamps
 * under a home time zone, a special day, and the app's refresh broadcast.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The home-screen widget AppWidget1, bound through the AppWidgetManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest {

    /** Robolectric drops updates addressed to the provider; a device sends them to its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds lists every widget bound to the provider, and the id-array overload
            // then updates each of them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context ctx = TestSupport.context();
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.noonNow();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // a launcher that builds the widget anew from each update, as after its restart
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Binds one widget of this provider with the real layout; its id keys every view lookup
        // below.
        id = widgets.createWidget(AppWidget1.class, R.layout.widget_layout);
    }

    @After
    public void tearDown() {
        TestSupport.restoreZone();
    }

    private String text(int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private int image() {
        ImageView view = widgets.getViewFor(id).findViewById(R.id.stempel);
        // The drawable's source resource id, so the icon can be compared with R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps the button; Robolectric doesn't send its PendingIntent, so the widget gets it here. */
    private void click() {
        View button = widgets.getViewFor(id).findViewById(R.id.widget_button);
        assertTrue(button.performClick());
        // The click's PendingIntent sits in a view tag keyed by the framework id
        // pending_intent_tag, looked up by name because it is not in the public R class.
        int tag = Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
        new AppWidget1().onReceive(ctx, shadowOf((PendingIntent) button.getTag(tag)).getSavedIntent());
    }

    private void refresh(Intent intent) {
        new AppWidget1().onReceive(ctx, intent);
    }

    private static String hhmm(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
    }

    @Test
    public void buttonStampsInThenOut() {
        long now = System.currentTimeMillis();
        // 24 and 23 hours before now: an in stamp and an out stamp one hour apart on the previous
        // day.
        TestSupport.db().insertStamp(now - 86400000L, "ein");
        TestSupport.db().insertStamp(now - 82800000L, "aus");
        refresh(new Intent("customExtras").putExtra("UPDATEWIDGETKEY", "BLA"));
        // yesterday's stamps are not shown
        assertEquals(ctx.getString(R.string.app_name), text(R.id.widget_lastin));
        assertEquals("", text(R.id.widget_lastout));

        click();
        long in = TestSupport.db().getLastIn();
        assertEquals(now, in, 60000.0);
        assertEquals(0, in % 60000);                           // the minute, as the buttons stamp
        assertEquals(hhmm(in), text(R.id.widget_lastin));
        // HH:mm drops the seconds, so adding 29999 ms rounds the getShouldTime value to the
        // nearest minute: 16:30:31 becomes 16:31:00.999 and shows 16:31, while 16:30:30 stays at
        // 16:30.
        assertEquals(hhmm(new CalculateTimes(ctx).getShouldTime() + 29999), text(R.id.widget_lastout));
        assertEquals(R.mipmap.stamp_in2, image());

        click();
        // Looking up to one minute ahead covers the second click's stamp, which must be an out
        // stamp.
        assertEquals("aus", TestSupport.db().getLastType(now + 60000));
        assertEquals(hhmm(in), text(R.id.widget_lastin));
        assertEquals(hhmm(TestSupport.db().getLastOut()), text(R.id.widget_lastout));
        assertEquals(R.mipmap.stamp_out2, image());
    }

    @Test
    public void showsTodaysStampsInTheHomeZone() {
        // the device is an hour behind the home zone, and yesterday's stamps were added last
        String home = String.format(Locale.ROOT, "GMT%+03d:00", 13 - System.currentTimeMillis() / 3600000L % 24);
        TestSupport.prefs().edit().putString("pref_home_timezone", home).commit();
        CalculateTimes calc = new CalculateTimes(ctx);
        long today = System.currentTimeMillis();
        TestSupport.db().insertStamp(calc.getLocalTimeInMillis(today, -1, -1, -1, 9, 0), "ein");
        TestSupport.db().insertStamp(calc.getLocalTimeInMillis(today, -1, -1, -1, 10, 15), "aus");
        // Inserting these last catches a widget that shows the newest rows instead of the ones
        // dated today.
        TestSupport.db().insertStamp(calc.getLocalTimeInMillis(today - 86400000L, -1, -1, -1, 8, 0), "ein");
        TestSupport.db().insertStamp(calc.getLocalTimeInMillis(today - 86400000L, -1, -1, -1, 16, 0), "aus");
        refresh(new Intent("customExtras").putExtra("UPDATEWIDGETKEY", "BLA"));
        assertEquals("09:00", text(R.id.widget_lastin));
        assertEquals("10:15", text(R.id.widget_lastout));
    }

    @Test
    public void specialDayIsShownAndNotStamped() {
        CalculateTimes calc = new CalculateTimes(ctx);
        TestSupport.db().insertStamp(calc.getLocalTimeInMillis(System.currentTimeMillis(), -1, -1, -1, 11, 59), "vacation");
        // The tap comes on a day that already holds a vacation entry, so the widget must show the
        // special-day label instead of stamping.
        click();
        assertEquals(ctx.getString(R.string.spezial_urlaub), text(R.id.widget_lastin));
        assertEquals("", text(R.id.widget_lastout));
        assertEquals(1, TestSupport.db().getLastIn());
    }

    @Test
    public void appRefreshesItAfterAStamp() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        main.findViewById(R.id.button_stamp_in).performClick();
        Intent sent = null;
        // Keeps the last broadcast with this action; if none was sent, sent stays null and the
        // component check below throws a NullPointerException.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("customExtras".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertEquals(new ComponentName(ctx, AppWidget1.class), sent.getComponent());
        refresh(sent);
        assertEquals(hhmm(TestSupport.db().getLastIn()), text(R.id.widget_lastin));
        assertEquals(R.mipmap.stamp_in2, image());
    }
}
