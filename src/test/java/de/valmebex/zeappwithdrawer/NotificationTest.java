/*
 * Checks the notifications and alarms posted around a running interval, reading what was posted
 * and scheduled through Robolectric's shadow notification and alarm managers. Scheduled alarms and
 * notification actions are delivered by fire, which takes a PendingIntent's saved intent and hands
 * it to ZEReceiver as the system would. This lets the receiver's notifications and its stamp-out
 * be asserted.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The stamped-in notification with its stamp-out action, and the target-time and
 * maximum-time alarms with their notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Serves both for looking up the system services and as the context passed to the receiver.
     */
    private final Context ctx = TestSupport.context();
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.noonNow();
        notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
        alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        TestSupport.restoreZone();
    }

    /** Starts the main screen, then turns the notification settings on (premium, set up here). */
    private MainActivity startWithNotifications() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        // The settings are written after the start and applied by pause and resume, because a
        // start without a purchase turns them off again, as PremiumTest shows.
        TestSupport.prefs().edit().putBoolean("pref_is_premium", true).putBoolean("pref_show_notification", true)
                .putBoolean("pref_notifications_should_time", true).putBoolean("pref_notifications_max_time", true)
                .commit();
        controller.pause().resume();
        // Turning notifications on makes the activity request the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        return controller.get();
    }

    /** What the system does with the PendingIntent: a broadcast to ZEReceiver. */
    private void fire(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        // The intent must address ZEReceiver; onReceive is then called directly on a new instance.
        assertEquals(ZEReceiver.class.getName(), intent.getComponent().getClassName());
        new ZEReceiver().onReceive(ctx, intent);
    }

    private static String hhmm(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
    }

    private static void assertNear(long expected, long actual) {
        // Allows up to a second between the scheduled time and the one computed afterwards.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 1000);
    }

    @Test
    public void stampInPostsNotificationAndSetsAlarms() throws Exception {
        MainActivity main = startWithNotifications();
        main.findViewById(R.id.button_stamp_in).performClick();

        CalculateTimes calc = new CalculateTimes(ctx);
        Notification n = notifications.getNotification(1);
        assertEquals("w01", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Eingestempelt um " + hhmm(TestSupport.db().getLastIn()), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Adding 29999 ms before formatting rounds to the nearest minute; for example, 16:29:45
        // reads 16:30 while 16:29:20 reads 16:29.
        assertEquals("Sollzeit erreicht um " + hhmm(calc.getShouldTime() + 29999), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The target-time alarm is scheduled first and the maximum-time alarm second.
        assertNear(calc.getShouldTime(), scheduled.get(0).getTriggerAtMs());
        assertNear(calc.getMaxTime(), scheduled.get(1).getTriggerAtMs());
    }

    @Test
    public void alarmsNotifyAndActionStampsOut() throws Exception {
        // In stamp one hour ago on a whole minute, so both the target and the maximum time still
        // lie ahead and both alarms exist.
        TestSupport.db().insertStamp(System.currentTimeMillis() / 60000 * 60000 - 3600000, "ein");
        startWithNotifications();
        Notification stampedIn = notifications.getNotification(1);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fire(alarm.operation);
        }
        // Notification ids: 1 is stamped in, 2 is the target time, 3 is the maximum time.
        assertEquals("Sollarbeitszeit erreicht", notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Höchstarbeitszeit erreicht", notifications.getNotification(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("w02", notifications.getNotification(3).getChannelId());

        assertEquals("Ausstempeln", stampedIn.actions[0].title.toString());
        // The action stamps out through ZEReceiver, which clears every notification and alarm and
        // sends a final customExtras broadcast.
        fire(stampedIn.actions[0].actionIntent);
        assertEquals("aus", TestSupport.db().getLastType(System.currentTimeMillis()));
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("customExtras", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void settingsOffPostNothing() throws Exception {
        // the billing stand-in is unpaid, so the start turns the settings off
        TestSupport.prefs().edit().putBoolean("pref_show_notification", true)
                .putBoolean("pref_notifications_max_time", true).commit();
        // Without premium, stamping in posts and schedules nothing.
        TestSupport.startMain().get().findViewById(R.id.button_stamp_in).performClick();
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());

        // reminders switched off after their alarms were set: the alarms come, nothing is posted
        startWithNotifications();
        TestSupport.prefs().edit().putBoolean("pref_notifications_should_time", false)
                .putBoolean("pref_notifications_max_time", false).commit();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fire(alarm.operation);
        }
        // Only the stamped-in notification remains.
        assertEquals(1, notifications.size());
    }

    @Test
    public void noAlarmForAPassedTargetTime() throws Exception {
        // stamped in nine hours ago: the target time has passed, the maximum time has not
        TestSupport.db().insertStamp(System.currentTimeMillis() / 60000 * 60000 - 9 * 3600000, "ein");
        startWithNotifications();
        assertEquals(1, notifications.size());
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The one scheduled alarm is the maximum-time alarm.
        assertNear(new CalculateTimes(ctx).getMaxTime(), scheduled.get(0).getTriggerAtMs());
    }
}
