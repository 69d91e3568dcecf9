/*
 * Handles three actions on the IntentService worker thread, one intent at a time: show the time
 * reminder, hide it, or show the location reminder. The static factories build the intents that
 * the receivers start wakefully after adding a serialNumber extra. Each show method loads the
 * stored record by serial number and reads the sound, vibration and on/off preferences. It then
 * builds a notification whose large icon is decoded from the stored image and whose tap opens
 * ViewerActivity. Time and location notifications are posted under fixed ids, so a new one
 * replaces the earlier one of the same kind.
 */
package com.selreren.pkpass.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selreren.pkpass.R;
import com.selreren.pkpass.activity.ViewerActivity;
import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.utils.helper.RealmHelper;

public class NotificationIntentService extends IntentService {
    /**
     * These strings are private, so callers must use the factory methods below to reach
     * onHandleIntent's branches.
     */
    private static final String ACTION_SHOW_TIME = "ACTION_SHOW_TIME";
    private static final String ACTION_HIDE_TIME = "ACTION_HIDE_TIME";
    private static final String ACTION_SHOW_LOCATION = "ACTION_SHOW_LOCATION";

    /**
     * One id per kind means at most one time and one location notification are visible at once.
     * hideTimeNotification cancels only id 1.
     */
    private static final int NOTIFICATION_ID_TIME = 1;
    private static final int NOTIFICATION_ID_LOCATION = 2;

    public NotificationIntentService() {
        // The name is given to the IntentService worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * The caller must add the serialNumber extra; without it, showTimeNotification receives null.
     */
    public static Intent createIntentShowTimeNotificationService(Context context) {
        Intent serviceIntent = new Intent(context, NotificationIntentService.class);
        serviceIntent.setAction(ACTION_SHOW_TIME);

        return serviceIntent;
    }

    public static Intent createIntentHideTimeNotification(Context context) {
        Intent serviceIntent = new Intent(context, NotificationIntentService.class);
        serviceIntent.setAction(ACTION_HIDE_TIME);

        return serviceIntent;
    }

    public static Intent createIntentShowLocationNotification(Context context) {
        Intent serviceIntent = new Intent(context, NotificationIntentService.class);
        serviceIntent.setAction(ACTION_SHOW_LOCATION);

        return serviceIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block releases the receiver's wake lock even if a show method throws.
        try {
            String action = intent.getAction();
            if (ACTION_SHOW_TIME.equals(action)) {
                showTimeNotification(intent.getStringExtra("serialNumber"));
            } else if (ACTION_HIDE_TIME.equals(action)) {
                hideTimeNotification();
            } else if (ACTION_SHOW_LOCATION.equals(action)) {
                showLocationNotification(intent.getStringExtra("serialNumber"));
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Tapping the body opens ViewerActivity for the pass. The "Google Maps" action opens a geo:
     * URI built from the stored coordinates.
     */
    private void showLocationNotification(String serialNumber) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // If the preference was never set, the default notification sound is used.
        String ringtone = sharedPref.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        Uri ringtoneUri = Uri.parse(ringtone);

        RealmHelper realm = new RealmHelper(getApplicationContext());
        NotificationRealmObject notificationRealmObject = realm.where(serialNumber);

        // Widening a float can show extra digits in the URI; for example, 0.1f prints as
        // 0.10000000149011612.
        double myLatitude = notificationRealmObject.getLatitude();
        double myLongitude = notificationRealmObject.getLongitude();
        String labelLocation = notificationRealmObject.getOrganizationName();

        // The organization name is the label. Example: 1.5, 2.0 and "Org" give
        // geo:1.5,2.0?q=1.5,2.0(Org).
        Intent intentMaps = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + myLatitude + "," + myLongitude
                        + "?q=" + myLatitude + "," + myLongitude
                        + "(" + labelLocation + ")"));
        // Request code 0; FLAG_UPDATE_CURRENT replaces the URI of any earlier map PendingIntent
        // that matches this one.
        PendingIntent pendingIntentMaps = PendingIntent.getActivity(getApplicationContext(), 0, intentMaps, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(getApplicationContext(), ViewerActivity.class);
        intent.putExtra("name", notificationRealmObject.getName());
        // The notification's id is the request code, so this viewer intent and the one in
        // showTimeNotification each keep their own "name" extra.
        PendingIntent viewerPendingIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID_LOCATION, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeByteArray(notificationRealmObject.getImage(), 0, notificationRealmObject.getImage().length))
                .setAutoCancel(true)
                .setContentTitle(notificationRealmObject.getOrganizationName() + " event is nearby")
                .setContentText("Check the location via Google Maps?")
                .setSound(ringtoneUri)
                .setLights(Color.RED, 1000, 1000)
                .setContentIntent(viewerPendingIntent)
                .addAction(R.drawable.ic_directions_white_24dp, "Google Maps", pendingIntentMaps);

        // Vibration is on unless the preference was set to false.
        boolean vibrate = sharedPref.getBoolean("notifications_new_message_vibration", true);
        if (!vibrate) {
            // turn off vibration
            notificationCompat.setVibrate(new long[]{-1});
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // When this preference is false, the notification is built but never posted.
        boolean shouldNotifyMessage = sharedPref.getBoolean("notifications_new_message", true);
        if (shouldNotifyMessage) {
            notificationManager.notify(NOTIFICATION_ID_LOCATION, notificationCompat.build());
        }
    }

    /**
     * Same flow as showLocationNotification, but posted under id 1 and with Snooze and Dismiss
     * buttons routed back to NotificationEventReceiver.
     */
    private void showTimeNotification(String serialNumber) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String ringtone = sharedPref.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        Uri ringtoneUri = Uri.parse(ringtone);

        RealmHelper realm = new RealmHelper(getApplicationContext());
        NotificationRealmObject notificationRealmObject = realm.where(serialNumber);

        Intent intent = new Intent(getApplicationContext(), ViewerActivity.class);
        intent.putExtra("name", notificationRealmObject.getName());
        PendingIntent viewerPendingIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID_TIME, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeByteArray(notificationRealmObject.getImage(), 0, notificationRealmObject.getImage().length))
                .setAutoCancel(true)
                .setContentTitle(notificationRealmObject.getOrganizationName() + " event is coming")
                .setContentText("You are attending " + notificationRealmObject.getOrganizationName() + " tomorrow")
                .setSound(ringtoneUri)
                .setLights(Color.RED, 1000, 1000)
                .setContentIntent(viewerPendingIntent)
                .addAction(R.drawable.ic_snooze_white_24dp, "Snooze", NotificationEventReceiver.getSnoozePendingIntent(getApplicationContext(), serialNumber))
                .addAction(R.drawable.ic_alarm_off_white_24dp, "Dismiss", NotificationEventReceiver.getDismissPendingIntent(getApplicationContext()));

        boolean vibrate = sharedPref.getBoolean("notifications_new_message_vibration", true);
        if (!vibrate) {
            // turn off vibration
            notificationCompat.setVibrate(new long[]{-1});
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean shouldNotifyMessage = sharedPref.getBoolean("notifications_new_message", true);
        if (shouldNotifyMessage) {
            notificationManager.notify(NOTIFICATION_ID_TIME, notificationCompat.build());
        }
    }

    /**
     * Cancels only the time notification; a location notification under id 2 stays visible.
     */
    private void hideTimeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_TIME);
    }
}
