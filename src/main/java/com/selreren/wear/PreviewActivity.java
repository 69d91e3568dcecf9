/*
 * Shows one pass's barcode, built from the "format" and "message" extras. A tap sends the "name"
 * extra to every connected node on the "display_pass" path. The GoogleApiClient is built in
 * onCreate, connected in onStart and disconnected in onStop. The send runs on its own thread
 * because each await() blocks until its call finishes.
 */
package com.selreren.wear;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selreren.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * The barcode of one pass from the phone. A tap on it asks the phone to open the pass
 * ("display_pass" with the pass's cache folder name).
 */
public class PreviewActivity extends WearableActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Final so the click listener can read it.
        final String name = getIntent().getStringExtra("name");
        ImageView ivBarcode = (ImageView) findViewById(R.id.ivBarcode);
        // The image is a 200 by 200 square, whatever the format.
        ivBarcode.setImageBitmap(ZXingHelper.generate(getIntent().getStringExtra("format"),
                getIntent().getStringExtra("message"), 200, 200));
        ivBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendToDataLayerThread("display_pass", name).start();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnects only a connected client.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * An inner class, so run() uses the activity's googleApiClient.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Blocks this worker thread until the node list arrives.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            // Each connected node gets its own message; with no nodes nothing is sent and nothing
            // is logged.
            for (Node node : nodes.getNodes()) {
                // The text is turned into bytes with the default charset. A failed send is logged,
                // and the loop goes on to the next node.
                if (!Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, message.getBytes()).await().getStatus().isSuccess()) {
                    Log.e("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }
}
