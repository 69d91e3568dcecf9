// Stand-in for the Wearable data layer's host and phone-watch link (part of the Google Play services
// stand-in): both parts of the app live in this process, so "the paired node" is this app itself.
// What is sent to it is delivered, by a post to the main looper, to each WearableListenerService the
// manifest declares with the action com.google.android.gms.wearable.BIND_LISTENER.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WearableLink {
    static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
    static final Node PEER = new Node("paired-node", "Paired device");

    /** Main thread only: the application the live services belong to, and those services by class. */
    private static Context application;
    private static final Map<String, WearableListenerService> services = new HashMap<>();

    interface Delivery {
        void to(WearableListenerService service);
    }

    private WearableLink() {
    }

    /** Queues the delivery on the main looper; false if it could not be queued. */
    static boolean deliver(Context context, final Delivery delivery) {
        final Context app = context.getApplicationContext();
        return new Handler(Looper.getMainLooper()).post(() -> {
            for (WearableListenerService service : listeners(app)) {
                delivery.to(service);
            }
        });
    }

    private static List<WearableListenerService> listeners(Context app) {
        if (app != application) {
            // Another application object (a fresh app, e.g. the next Robolectric test): fresh services.
            services.clear();
            application = app;
        }
        List<ResolveInfo> declared = app.getPackageManager().queryIntentServices(
                new Intent(BIND_LISTENER).setPackage(app.getPackageName()), 0);
        List<WearableListenerService> result = new ArrayList<>();
        for (ResolveInfo info : declared) {
            String name = info.serviceInfo.name;
            WearableListenerService service = services.get(name);
            if (service == null) {
                try {
                    service = (WearableListenerService) Class.forName(name, true,
                            WearableListenerService.class.getClassLoader()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Unable to instantiate service " + name, e);
                }
                service.attachToApp(app);
                services.put(name, service);
                service.onCreate();
            }
            result.add(service);
        }
        return result;
    }
}
