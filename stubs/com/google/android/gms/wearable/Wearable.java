// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable: the entry points of the
// Wearable data layer (an in-process link between the phone part and the watch part, see WearableLink).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
