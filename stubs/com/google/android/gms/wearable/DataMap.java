// Stand-in for Google Play services' com.google.android.gms.wearable.DataMap: typed key/value data of
// a data item. Serializable, so a list of them can travel as an Intent extra.
package com.google.android.gms.wearable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> map = new HashMap<>();

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public long getLong(String key) {
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public void putByteArray(String key, byte[] value) {
        map.put(key, value);
    }

    public byte[] getByteArray(String key) {
        Object value = map.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = map.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    /** A deep copy: what is sent is a snapshot, and each receiver gets its own. */
    DataMap copy() {
        DataMap copy = new DataMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            } else if (value instanceof ArrayList) {
                ArrayList<DataMap> list = new ArrayList<>();
                for (Object item : (ArrayList<?>) value) {
                    list.add(item == null ? null : ((DataMap) item).copy());
                }
                value = list;
            }
            copy.map.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return "DataMap" + map;
    }
}
