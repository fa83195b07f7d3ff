/*
 * Acts on broadcasts according to their int "id" extra. Id 1 stores a stamp-out, rebuilds the
 * notification and asks AppWidget1 to refresh. Ids 2 and 3 post an auto-cancelling alert on
 * channel "w02", but only when the matching alarm preference is on. Any other id, including the
 * default 0 for a missing extra, does nothing.
 */
package de.valmebex.zeappwithdrawer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the broadcasts that MainActivity.setNotification builds: extra "id" 1 is the stamp-out
 * action of the ongoing notification, 2 the target-time alarm and 3 the maximum-time alarm.
 */
public class ZEReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which matches no branch.
        int id = intent.getIntExtra("id", 0);
        if (id == 1) {
            // stamp out at the current minute
            long now = new CalculateTimes(context).getLocalTimeInMillis();
            // Integer division drops seconds and milliseconds, for example 125,430 ms becomes
            // 120,000 ms.
            StampOpenDBHandler.getInstance(context).insertStamp(now / 60000 * 60000, "aus");
            MainActivity.totalChanged = true;
            MainActivity.setNotification(context);
            Intent widgetIntent = new Intent(context, AppWidget1.class);
            widgetIntent.setAction("customExtras");
            widgetIntent.putExtra("UPDATEWIDGETKEY", "BLA");
            context.sendBroadcast(widgetIntent);
        } else if ((id == 2 && new ZEPreferences(context).alarmShouldTime)
                || (id == 3 && new ZEPreferences(context).alarmMaxTime)) {
            // A fresh ZEPreferences is read for each check, so the alarm switches reflect their
            // current stored values.
            Notification notification = new Notification.Builder(context, "w02")
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(context.getString(id == 2 ? R.string.notification_shouldtime_reached_title
                            : R.string.notification_maxtime_reached_title))
                    .setContentText(context.getString(id == 2 ? R.string.notification_shouldtime_reached_text
                            : R.string.notification_maxtime_reached_text))
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The broadcast id is also the notification id, so a repeated alert of the same kind
            // replaces the earlier one.
            notificationManager.notify(id, notification);
        }
    }
}
