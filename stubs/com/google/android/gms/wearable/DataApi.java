// Stand-in for Google Play services' com.google.android.gms.wearable.DataApi: puts a data item, which
// reaches every WearableListenerService the app declares as a TYPE_CHANGED DataEvent (see WearableLink).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class DataApi {
    DataApi() {
    }

    /**
     * Succeeds when the client is connected and the delivery was queued on the main looper; each
     * listener's onDataChanged then runs there, later.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, final PutDataRequest request) {
        final Uri uri = new Uri.Builder().scheme("wear").authority(WearableLink.PEER.getId())
                .path(request.path).build();
        boolean delivered = client.isConnected()
                && WearableLink.deliver(client.getContext(), service -> service.onDataChanged(
                        new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED,
                                new DataItem(uri, request.dataMap.copy()))))));
        final DataItemResult result = new DataItemResult(new Status(delivered));
        return () -> result;
    }

    public static final class DataItemResult implements Result {
        private final Status status;

        DataItemResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
