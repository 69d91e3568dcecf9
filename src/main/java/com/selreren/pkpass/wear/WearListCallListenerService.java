/*
 * Phone-side listener that answers two wearable messages. On "get_all_passes" it scans the app
 * cache directory into passList and connects a new GoogleApiClient. onConnected then turns each
 * pass into a DataMap, and a background thread puts the whole list as one data item at
 * "/wearable_data", or sends a "no_data" message when the list is empty. On "display_pass" it
 * opens the viewer activity for the pass named in the payload. passList is shared between the scan
 * and the connection callback, and both of those methods are synchronized on the service.
 */
package com.selreren.pkpass.wear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.selreren.pkpass.activity.ViewerScreenActivity;
import com.selreren.pkpass.model.FilePassModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class WearListCallListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Filled by processCachedFiles and read by onConnected; because both hold the service's lock,
     * a rebuild cannot interleave with the read.
     */
    private List<FilePassModel> passList = new ArrayList<>();
    /**
     * Replaced on every "get_all_passes" request; the sender threads read this field when they
     * run, so they use whichever client is current at that moment.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        String event = messageEvent.getPath();
        // The payload is decoded with the platform default charset; for "display_pass" it is the
        // pass name passed to the viewer.
        String message = new String(messageEvent.getData());

        Log.e("Listclicked", event);
        Log.e("Listclicked", message);
        if (event.equals("get_all_passes")) {
            // Runs before connect() so that passList is complete by the time the onConnected
            // callback reads it.
            processCachedFiles();
            // The previous request's client is let go before a new one is made.
            if (googleApiClient != null) googleApiClient.disconnect();
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
            Log.e("LOG", "connected");
        }else if (event.equals("display_pass")) {

            Intent intent = new Intent(this, ViewerScreenActivity.class);
            intent.putExtra("name", message);
            intent.putExtra("save", true);

            // A Service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to start an
            // activity from here.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private synchronized void processCachedFiles() {
        // Rebuild the list so repeated requests don't send duplicates
        passList.clear();
        File dir = this.getApplicationContext().getCacheDir();
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();

            for (File child : children) {
                FilePassModel pass = new FilePassModel(child);
                // Cache files that yield no serial number are skipped, so only entries that parse
                // as passes are sent.
                if (pass.getSerialNumber() != null)
                    passList.add(pass);

            }

        }
    }

    @Override
    public synchronized void onConnected(Bundle connectionHint) {
        // When the list is empty, a "no_data" message on "/message_path" is sent so the watch
        // still gets a reply.
        if (passList.size() != 0) {
            ArrayList<DataMap> dataMapList = new ArrayList<>();

            for (FilePassModel pass : passList) {
                final DataMap dataMap = new DataMap();
                // The pass type decides which fields fill "title" and "name"; any unrecognised
                // type uses time and name, the same as coupon.
                if (pass.getType().equals("eventTicket")){
                    dataMap.putString("title", pass.getDate());
                    dataMap.putString("name", pass.getOrganizationName());
                }else if (pass.getType().equals("boardingPass")){
                    dataMap.putString("title", (pass.getSeat() + ", " + pass.getTime()));
                    dataMap.putString("name", (pass.getName() + " - " + pass.getSecondaryName()));
                }else if (pass.getType().equals("coupon"))
                {
                    dataMap.putString("title", (pass.getTime()));
                    dataMap.putString("name", (pass.getName()));
                }else if (pass.getType().equals("storeCard"))
                {
                    dataMap.putString("title", pass.getTime());
                    // The name field is parsed as an amount and formatted in the pass's currency
                    // for the default locale, e.g. "12.5" with "EUR" becomes about "€12.50". A
                    // non-numeric name or an unknown currency code throws.
                    NumberFormat currency = NumberFormat.getCurrencyInstance();
                    currency.setCurrency(Currency.getInstance(pass.getCurrency()));
                    dataMap.putString("name", (currency.format(Double.valueOf(pass.getName()))));
                }else
                {
                    dataMap.putString("title", (pass.getTime()));
                    dataMap.putString("name", (pass.getName()));
                }
                dataMap.putString("message", pass.getBarcode().message);
                dataMap.putString("format", pass.getBarcode().format);
                // Only the cache file's name is sent, not its path.
                dataMap.putString("nameCache", pass.getFile().getName());
                // The icon travels as PNG bytes inside the DataMap rather than as a separate
                // Asset.
                dataMap.putByteArray("icon", createAssetFromBitmap(pass.getIcon()));
                dataMapList.add(dataMap);
            }
            new SendToDataLayerThread("/wearable_data", dataMapList).start();
        }else
        {
            new SendToDataLayerMessageThread("/message_path", "no_data").start();
        }
    }

    private byte[] createAssetFromBitmap(Bitmap bitmap) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; a null icon throws here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return byteStream.toByteArray();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Runs on its own thread because await() blocks; it sends the same message to each connected
     * node, and nothing is sent when no node is connected.
     */
    class SendToDataLayerMessageThread extends Thread {
        String path;
        String message;

        SendToDataLayerMessageThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.e("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                }
                else {
                    // Log an error
                    Log.e("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }


    /**
     * Puts the DataMap list as a data item from its own thread, since await() blocks.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        ArrayList<DataMap> dataMap;

        //Constructor for sending data objects to the data layer
        SendToDataLayerThread(String p, ArrayList<DataMap> data) {
            path = p;
            dataMap = data;
        }

        public void run() {
            // The same path is put once for each connected node; the data layer is shared, so
            // every put writes the same item.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            for (Node node : nodes.getNodes()) {
                PutDataMapRequest putDMR = PutDataMapRequest.create(path);
                // The current time makes each put differ from the last one, so the item counts as
                // changed even when the pass list is identical.
                putDMR.getDataMap().putLong("time", System.currentTimeMillis());
                putDMR.getDataMap().putDataMapArrayList("list", dataMap);

                PutDataRequest request = putDMR.asPutDataRequest();
                DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, request).await();


                if (result.getStatus().isSuccess()) {
                    Log.e("myTag", "DataMap: " + dataMap + " sent successfully to data layer to: " + node.getDisplayName());

                }
                else {
                    // Log an error
                    Log.e("myTag", "ERROR: failed to send DataMap to data layer");
                }
            }
        }
    }

}
