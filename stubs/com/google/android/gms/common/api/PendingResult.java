// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the stand-in's
// calls finish at once, so await() returns the result without blocking.
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    R await();
}
