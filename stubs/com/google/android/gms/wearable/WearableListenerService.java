// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService: a
// service that receives data-layer messages and data items. The stand-in link (WearableLink) creates
// one instance per declared class, attaches the application context, calls onCreate() once and calls
// the callbacks below on the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    /** Used by WearableLink in place of the system's service setup. */
    void attachToApp(Context applicationContext) {
        attachBaseContext(applicationContext);
    }
}
