// Stand-in for Realm's io.realm.RealmQuery: an equality condition on a field, evaluated against the
// stand-in Realm's in-memory store by findFirst().
package io.realm;

import java.lang.reflect.Field;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private Field field;
    private Object value;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** Keeps only the objects whose field {@code fieldName} equals {@code value}. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        this.field = Realm.field(clazz, fieldName);
        this.value = value;
        return this;
    }

    /** The stored object itself (not a copy) that matches, or null. */
    public E findFirst() {
        try {
            for (RealmObject candidate : Realm.records(clazz)) {
                if (field == null || Objects.equals(field.get(candidate), value)) {
                    return clazz.cast(candidate);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
