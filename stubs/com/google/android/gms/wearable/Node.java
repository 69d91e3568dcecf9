// Stand-in for Google Play services' com.google.android.gms.wearable.Node: a connected device. The
// stand-in has exactly one, the paired side.
package com.google.android.gms.wearable;

public final class Node {
    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
