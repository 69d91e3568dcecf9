// Stand-in for Google Play services' com.google.android.gms.wearable.NodeApi: lists the connected
// nodes, i.e. the one paired node while the client is connected, none otherwise.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

/**
 * A final class here; in Play services NodeApi is an interface, reached through Wearable.NodeApi.
 */
public final class NodeApi {
    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final GetConnectedNodesResult result = client.isConnected()
                ? new GetConnectedNodesResult(new Status(true), Collections.singletonList(WearableLink.PEER))
                : new GetConnectedNodesResult(new Status(false), Collections.<Node>emptyList());
        // The result is fixed when the call is made, so await() never blocks.
        return () -> result;
    }

    public static final class GetConnectedNodesResult implements Result {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
