// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest: a data item's
// path and data, ready for DataApi.putDataItem.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
