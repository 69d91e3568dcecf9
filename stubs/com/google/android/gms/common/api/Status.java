// Stand-in for Google Play services' com.google.android.gms.common.api.Status: whether a call succeeded.
package com.google.android.gms.common.api;

public final class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
