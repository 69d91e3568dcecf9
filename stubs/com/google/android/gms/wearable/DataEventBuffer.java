// Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer: the data events
// handed to WearableListenerService.onDataChanged, to iterate over.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
