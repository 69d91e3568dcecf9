// Stand-in for Realm's io.realm.RealmQuery: equality conditions on fields, evaluated against the
// stand-in Realm's in-memory store by findFirst().
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** Keeps only the objects whose field {@code fieldName} equals {@code value}. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Realm.field(clazz, fieldName); // fails now on an unknown field, as Realm does
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    /** The stored object itself (not a copy) that matches, or null. */
    public E findFirst() {
        for (RealmObject candidate : Realm.records(clazz)) {
            if (matches(candidate)) {
                return clazz.cast(candidate);
            }
        }
        return null;
    }

    private boolean matches(RealmObject candidate) {
        for (int i = 0; i < fields.size(); i++) {
            try {
                Object actual = Realm.field(clazz, fields.get(i)).get(candidate);
                if (!Objects.equals(actual, values.get(i))) {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }
}
