/*
 * Receives the broadcasts for start alarms and notification buttons, using PendingIntents built by
 * its static helpers. A start alarm asks NotificationIntentService to show the time reminder for
 * the serial number carried in the intent. Snooze re-arms that pass's alarm for five hours before
 * its event while that moment is still ahead, and hides the reminder in either case. Dismiss only
 * hides it. Services are started wakefully, so the device stays awake until the service releases
 * the wake lock in its finally block.
 */
package com.selreren.pkpass.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.utils.helper.RealmHelper;

import java.util.Calendar;

/**
 * Entry point for the various notification types and notification dismissals.
 */
public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    private final String TAG = getClass().getSimpleName();

    /**
     * Computed in int arithmetic before widening. 86,400,000 and 18,000,000 both fit in an int, so
     * nothing overflows.
     */
    private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    private static final long FIVE_HOURS_IN_MILLIS = 1000 * 60 * 60 * 5;

    /**
     * These action strings must match between the PendingIntents built below and the checks in
     * onReceive.
     */
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    private static final String ACTION_DISMISS_NOTIFICATION = "ACTION_DISMISS";
    private static final String ACTION_SNOOZE_NOTIFICATION = "ACTION_SNOOZE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            Log.i(TAG, "onReceive from alarm, starting notification service");

            Intent serviceIntent = NotificationIntentService.createIntentShowTimeNotificationService(context);
            // Forwards the serial number so the service can load the matching stored record.
            serviceIntent.putExtra("serialNumber", intent.getStringExtra("serialNumber"));
            startWakefulService(context, serviceIntent);
        } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            // Only logs; no service is started for this action.
            Log.i(TAG, "onReceive delete notification action, starting notification service to handle delete");
        }
        // A separate if, not an else-if: start and delete actions reach this check too, but they
        // match neither branch.
        if (ACTION_SNOOZE_NOTIFICATION.equals(action)) {
            Log.i(TAG, "onReceive from alarm, snoozing");
            String serialNumber = intent.getStringExtra("serialNumber");
            RealmHelper realm = new RealmHelper(context);
            // The serial number comes from the extra set in getSnoozePendingIntent.
            NotificationRealmObject notificationRealmObject = realm.where(serialNumber);

            long currentTime = Calendar.getInstance().getTimeInMillis();
            long time = notificationRealmObject.getTime();
            long nextTime = time - FIVE_HOURS_IN_MILLIS;
            // Negative while now is before event time minus five hours. Example: event at 12:00 and
            // now 05:00 give 05:00 − 07:00 = −2 h, so the alarm is re-armed.
            long resultTime = currentTime - nextTime;

            if (resultTime < 0) {
                // Re-arms for five hours before the event. Once that moment has passed, the
                // reminder is only hidden.
                setupAlarm(context, serialNumber, "today");
                // Both branches hide the time notification; only the re-arm step differs.
                Intent serviceIntent = NotificationIntentService.createIntentHideTimeNotification(context);
                startWakefulService(context, serviceIntent);
            } else {
                Intent serviceIntent = NotificationIntentService.createIntentHideTimeNotification(context);
                startWakefulService(context, serviceIntent);
            }
        } else if (ACTION_DISMISS_NOTIFICATION.equals(action)) {
            Log.i(TAG, "onReceive from alarm, dismissing");

            Intent serviceIntent = NotificationIntentService.createIntentHideTimeNotification(context);
            startWakefulService(context, serviceIntent);
        }
    }

    /**
     * "tomorrow" fires one day before the stored time, and any other value five hours before.
     * Each pass has its own start alarm (request code from its serial number). Setting one
     * replaces only that pass's earlier alarm.
     */
    public static void setupAlarm(Context context, String serialNumber, String when) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        RealmHelper realm = new RealmHelper(context);
        final NotificationRealmObject notificationRealmObject = realm.where(serialNumber);
        PendingIntent alarmIntent = getStartPendingIntent(context, serialNumber);
        // Example: for an event at 20:00 tomorrow, "tomorrow" fires at 20:00 today, and any other
        // value at 15:00 tomorrow. The when argument must be non-null because equals is called on
        // it.
        if (when.equals("tomorrow")) {
            // RTC_WAKEUP uses wall-clock time and wakes the device. If the computed time is
            // already past, AlarmManager fires the alarm right away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationRealmObject.getTime() - DAY_IN_MILLIS, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationRealmObject.getTime() - FIVE_HOURS_IN_MILLIS, alarmIntent);
        }
    }

    /**
     * Cancels the start alarm of this serial number's pass only.
     */
    public static void deleteAlarm(Context context, String serialNumber) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches a PendingIntent that has the same request code, component and action.
        // Extras are ignored in that match, so rebuilding the intent here finds the one set in
        // setupAlarm.
        PendingIntent alarmIntent = getStartPendingIntent(context, serialNumber);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * String.valueOf turns a null serial number into "null", so the hashCode call cannot throw.
     */
    private static PendingIntent getStartPendingIntent(Context context, String serialNumber) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        intent.putExtra("serialNumber", serialNumber);

        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this request code but replaces
        // its extras with the ones just set.
        return PendingIntent.getBroadcast(context, String.valueOf(serialNumber).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getSnoozePendingIntent(Context context, String serialNumber) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_SNOOZE_NOTIFICATION);
        intent.putExtra("serialNumber", serialNumber);
        // Request code 0 and a fixed action mean every snooze button shares one PendingIntent.
        // FLAG_UPDATE_CURRENT leaves it carrying the serial number from the latest call.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Needs no serial number, because hiding cancels the fixed time-notification id.
     */
    public static PendingIntent getDismissPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DISMISS_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
