/*
 * Reacts to proximity-alert broadcasts. On entering an area, it wakefully starts
 * NotificationIntentService to show the location notification for the serial number the intent
 * carries; on leaving, it only logs. getLocationPendingIntent builds the per-pass PendingIntent
 * that carries that serial number.
 */
package com.selreren.pkpass.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class ProximityReceiver extends WakefulBroadcastReceiver {
    private final String TAG = getClass().getSimpleName();

    public static final String ACTION_FILTER = "PROXIMITY_ALERT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // LocationManager adds this flag when it fires a proximity alert. The false default treats
        // a missing flag as leaving the area.
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

        if (entering) {
            Log.i(TAG, "Entering area");
            Intent serviceIntent = NotificationIntentService.createIntentShowLocationNotification(context);
            // The serial number is the extra placed in getLocationPendingIntent and delivered back
            // with the alert.
            serviceIntent.putExtra("serialNumber", intent.getStringExtra("serialNumber"));
            startWakefulService(context, serviceIntent);
        } else {
            Log.i(TAG, "Exiting area");
        }
    }

    /**
     * The request code comes from the serial number, so each pass has its own PendingIntent.
     * Registering the same pass again reuses it rather than creating a second one.
     */
    public static PendingIntent getLocationPendingIntent(Context context, String serialNumber) {
        Intent intent = new Intent(context, ProximityReceiver.class);
        intent.setAction(ACTION_FILTER);
        intent.putExtra("serialNumber", serialNumber);
        return PendingIntent.getBroadcast(context, String.valueOf(serialNumber).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
