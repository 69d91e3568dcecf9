// Stand-in for Realm's io.realm.Realm: a small object store. Objects are kept per class by the value
// of their @PrimaryKey field; findFirst() hands out the stored object itself, so changes made between
// beginTransaction() and commitTransaction() stay. Each commit writes the whole store (Java
// serialization) to "default.realm" in the app's files dir, and init(Context) reads it back.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final String FILE_NAME = "default.realm";

    /** Guards the store, the loaded file and its stamp. */
    private static final Object STORE_LOCK = new Object();
    /** Held from beginTransaction() to commitTransaction(): one writer at a time. */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    /** Class name -> (primary key value -> stored object). */
    private static HashMap<String, LinkedHashMap<Object, RealmObject>> store;
    private static File loadedFile;
    private static String loadedStamp;
    private static final Realm INSTANCE = new Realm();

    private Realm() {
    }

    /**
     * Opens the store file of this context's files dir. Loads it unless that same file, unchanged,
     * is already loaded; a missing file gives an empty store.
     */
    public static void init(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        synchronized (STORE_LOCK) {
            if (file.equals(loadedFile) && stamp(file).equals(loadedStamp)) {
                return;
            }
            store = read(file);
            loadedFile = file;
            loadedStamp = stamp(file);
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (STORE_LOCK) {
            if (store == null) {
                throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
            }
        }
        return INSTANCE;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Blocks while another thread is inside a transaction. */
    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    /** Writes the whole store to the file, then ends the transaction. */
    public void commitTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction");
        }
        try {
            synchronized (STORE_LOCK) {
                write(loadedFile, store);
                loadedStamp = stamp(loadedFile);
            }
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Stores {@code object} in place of the record with the same primary key value (or as a new
     * record) and returns the stored object, which is {@code object} itself. Inside a transaction only.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify the store outside of a write transaction");
        }
        Field key = primaryKey(object.getClass());
        try {
            Object value = key.get(object);
            synchronized (STORE_LOCK) {
                LinkedHashMap<Object, RealmObject> records = store.get(object.getClass().getName());
                if (records == null) {
                    records = new LinkedHashMap<>();
                    store.put(object.getClass().getName(), records);
                }
                records.put(value, object);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /** A snapshot of the stored objects of one class. */
    static List<RealmObject> records(Class<?> clazz) {
        synchronized (STORE_LOCK) {
            LinkedHashMap<Object, RealmObject> records = store.get(clazz.getName());
            return records == null ? new ArrayList<RealmObject>() : new ArrayList<>(records.values());
        }
    }

    /** The named field of the class or of one of its superclasses, made accessible. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
    }

    private static String stamp(File file) {
        return file.exists() ? file.lastModified() + "/" + file.length() : "none";
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, LinkedHashMap<Object, RealmObject>> read(File file) {
        if (!file.exists()) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new AppObjectInputStream(new FileInputStream(file))) {
            return (HashMap<String, LinkedHashMap<Object, RealmObject>>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // An unreadable file (e.g. written by an older model class) gives an empty store.
            return new HashMap<>();
        }
    }

    private static void write(File file, HashMap<String, LinkedHashMap<Object, RealmObject>> data) {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            throw new IllegalStateException("Could not replace " + file);
        }
    }

    /** Resolves the stored classes with the class loader of the app's own classes. */
    private static final class AppObjectInputStream extends ObjectInputStream {
        AppObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
