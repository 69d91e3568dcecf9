/*
 * Shows a watch list of passes fetched from the connected handheld. onStart connects a Google API
 * client, and onConnected starts a background thread that sends a request message to every
 * connected node. Results come back as local ACTION_SEND broadcasts. MessageReceiver turns them
 * into Items and appends them to the list the adapter reads. Tapping a row opens PreviewActivity
 * with that row's message, format and cached name. onStop disconnects and empties the list so the
 * next start refills it, while the hint text and progress bar report offline, failed or empty
 * results.
 */
package com.selreren.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selreren.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends WearableActivity implements WearableListView.ClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * The adapter is built over this same list object, so items added or cleared here appear on
     * screen only after notifyDataSetChanged.
     */
    List<Item> items = new ArrayList<Item>();
    Adapter adapter;
    WearableListView listView;
    TextView tvHint;
    private GoogleApiClient googleApiClient;
    ProgressBar progressBar;
    MessageReceiver messageReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // The client is only built here; it is connected in onStart, and its success, suspension
        // and failure callbacks all go to this activity.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();



        // Only broadcasts sent through LocalBroadcastManager with ACTION_SEND in this process
        // reach this receiver. It is unregistered in onDestroy.
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,messageFilter);


        tvHint = (TextView) findViewById(R.id.tvHint);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (WearableListView) findViewById(R.id.wearable_list);


        adapter = new Adapter(this,items);
        listView.setAdapter(adapter);
        listView.setClickListener(this);


    }

    /**
     * The whole array is decoded as an encoded image; BitmapFactory returns null when the bytes
     * are not a decodable image, and that null is stored as the Item's icon.
     */
    public Bitmap loadBitmapFromAsset(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The adapter position indexes straight into items because the adapter shows this list in
        // order.
        Intent intent = new Intent(ListActivity.this, PreviewActivity.class);
        intent.putExtra("message", items.get(viewHolder.getAdapterPosition()).getMessage());
        intent.putExtra("format", items.get(viewHolder.getAdapterPosition()).getFormat());
        // The "name" extra carries nameCache, not the Item's name field.
        intent.putExtra("name", items.get(viewHolder.getAdapterPosition()).getNameCache());
        startActivity(intent);
    }

    /**
     * Required by WearableListView.ClickListener; taps on the empty top region do nothing.
     */
    @Override
    public void onTopEmptyRegionClick() {

    }

    protected void onStart() {
        super.onStart();
        // connect returns at once; onConnected, onConnectionFailed or onConnectionSuspended
        // follows later.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The path and text go out unchanged as the message path and its payload bytes.
        String path = "get_all_passes";
        String message = "Version 12";
        // The data-layer calls use await, which blocks, so they run on a separate thread rather
        // than the UI thread.
        new SendToDataLayerThread(path, message).start();
    }

    protected void onStop() {
        // The client may already be disconnected after a failure, so disconnect is called only
        // while it is connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        // The list is refilled after every reconnect. Clearing it here keeps rows from being
        // appended twice, and the adapter is told so that no row outlives its item.
        items.clear();
        adapter.notifyDataSetChanged();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver never outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only the hint and spinner change here; any rows already received stay in the list.
        tvHint.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        tvHint.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    /**
     * Runs one message send off the UI thread; all view changes go back through runOnUiThread.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;


        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }
        public void run() {
            // await blocks this thread until the connected-node list is returned.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(
                    googleApiClient).await();
            // With no connected node, nothing is sent and the offline hint replaces the spinner.
            if (nodes.getNodes().size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvHint.setVisibility(View.VISIBLE);
                        tvHint.setText("Your watch is offline from your handheld, no passes could be received");
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {

                // The same message goes to every connected node; a failed send shows the offline
                // hint even if another node succeeded, while a successful send is only logged.
                for (Node node : nodes.getNodes()) {

                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                            googleApiClient, node.getId(), path, message.getBytes()).await();
                    if (result.getStatus().isSuccess()) {
                        Log.e("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                    } else {
                        // Show the hint and log an error
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvHint.setVisibility(View.VISIBLE);
                                tvHint.setText("Your watch is offline from your handheld, no passes could be received");
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        Log.e("myTag", "ERROR: failed to send Message");

                    }
                    }

                }

            }
    }

    /**
     * Registered in onCreate for local ACTION_SEND broadcasts, so onReceive runs on the main
     * thread and may touch views and items directly.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // The literal "no_data" means there is nothing to show; any other text means the
            // "datamap" extra holds an ArrayList of DataMap.
            if(message.equals("no_data")) {
                tvHint.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                ArrayList<DataMap> dataMaps = (ArrayList<DataMap>)intent.getSerializableExtra("datamap");
                // Each DataMap becomes one Item appended to the list, so two broadcasts add two
                // sets of rows.
                for(DataMap dataMap:dataMaps){
                    items.add(new Item(dataMap.getString("title"),
                            dataMap.getString("name"), dataMap.getString("message"),
                            dataMap.getString("format"), dataMap.getString("nameCache"),
                            loadBitmapFromAsset(dataMap.getByteArray("icon"))));
                }
                adapter.notifyDataSetChanged();

                // The list becomes visible only after the first data arrives.
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
