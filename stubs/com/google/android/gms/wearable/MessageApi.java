// Stand-in for Google Play services' com.google.android.gms.wearable.MessageApi: sends a message to
// the paired node, i.e. to every WearableListenerService the app declares (see WearableLink).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class MessageApi {
    MessageApi() {
    }

    /**
     * Succeeds when the client is connected, nodeId is the paired node and the delivery was queued
     * on the main looper; each listener's onMessageReceived then runs there, later.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                        final String path, byte[] data) {
        final byte[] sent = data == null ? null : data.clone();
        boolean delivered = client.isConnected()
                && WearableLink.PEER.getId().equals(nodeId)
                && WearableLink.deliver(client.getContext(), service -> service.onMessageReceived(
                        new MessageEvent(path, sent == null ? null : sent.clone(), WearableLink.PEER.getId())));
        final SendMessageResult result = new SendMessageResult(new Status(delivered));
        return () -> result;
    }

    public static final class SendMessageResult implements Result {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
