/*
 * Turns two kinds of data-layer input into one local broadcast. A changed data item at
 * "/wearable_data" sends that path as the "message" extra with its "list" DataMap array. A message
 * at "/message_path" sends its payload as text with a null "datamap". Receivers tell the two apart
 * by the "message" extra.
 */
package com.selreren.wear;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;

/**
 * The watch's end of the data layer: the phone's pass list ("/wearable_data") and its "no_data"
 * answer ("/message_path") go on to ListActivity as a local ACTION_SEND broadcast.
 */
public class DataLayerListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Deletions and items at other paths are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().equals("/wearable_data")) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                broadcast("/wearable_data", dataMap.getDataMapArrayList("list"));
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/message_path")) {
            // The payload bytes are decoded with the platform's default charset.
            broadcast(new String(messageEvent.getData()), null);
        }
    }

    private void broadcast(String message, ArrayList<DataMap> dataMaps) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("message", message);
        intent.putExtra("datamap", dataMaps);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
