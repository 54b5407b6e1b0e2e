// Stand-in for Realm (io.realm), whose native library cannot load on this JVM. A small in-memory
// store with only the members the app calls. Data lives for the life of the process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance per getDefaultInstance call; all instances of one configuration name share a
 * store. Writes (insertOrUpdate, deletes, changes to stored objects) belong inside
 * beginTransaction/commitTransaction; only one write transaction runs at a time, and
 * cancelTransaction restores the store as it was at beginTransaction.
 */
public class Realm {

    private static final Map<String, Store> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static boolean initialized;

    private final Store store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        // The context is only checked for null; Realm also uses it to choose the directory its
        // files live in, while this stub writes no files.
        initialized = true;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Each call gives a new instance, unlike Realm, which hands back one reference-counted
     * instance per thread until it is fully closed.
     */
    public static synchronized Realm getDefaultInstance() {
        if (!initialized || defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Store store = stores.get(defaultConfiguration.getRealmFileName());
        if (store == null) {
            store = new Store();
            stores.put(defaultConfiguration.getRealmFileName(), store);
        }
        return new Realm(store);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
        inTransaction = true;
        store.takeBackup();
    }

    /**
     * Committing only releases the lock; unlike Realm, nothing is written to disk and no change
     * listeners are notified.
     */
    public void commitTransaction() {
        checkInTransaction();
        store.backup = null;
        inTransaction = false;
        store.lock.unlock();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.restoreBackup();
        inTransaction = false;
        store.lock.unlock();
    }

    /**
     * Stores a copy of the object, or, for a class with a {@link PrimaryKey} field, copies its
     * values onto the stored object with the same key when there is one. An object already
     * stored keeps its place.
     */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (store) {
            List<Object> rows = store.rows(object.getClass());
            for (Object row : rows) {
                if (row == object) {
                    return;
                }
            }
            Field key = primaryKeyField(object.getClass());
            if (key != null) {
                Object keyValue = readField(key, object);
                for (Object row : rows) {
                    if (equalValues(readField(key, row), keyValue)) {
                        copyFields(object, row);
                        return;
                    }
                }
            }
            // Fields are copied one level deep, so linked objects and lists stay shared with the
            // caller's object and are not stored themselves, whereas Realm copies linked objects
            // into the store too.
            Object copy = newInstance(object.getClass());
            copyFields(object, copy);
            if (copy instanceof RealmObject) {
                ((RealmObject) copy).store = store;
            }
            rows.add(copy);
        }
    }

    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    /**
     * Only closing is checked; Realm also throws when an instance is used from a thread other than
     * the one that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- shared helpers (package-private) ----

    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        Map<Class<?>, List<Object>> backup;
        Map<Object, Map<Field, Object>> backupValues;

        List<Object> rows(Class<?> clazz) {
            List<Object> rows = tables.get(clazz);
            if (rows == null) {
                rows = new ArrayList<>();
                tables.put(clazz, rows);
            }
            return rows;
        }

        synchronized void takeBackup() {
            backup = new HashMap<>();
            backupValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                backup.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (Object row : table.getValue()) {
                    Map<Field, Object> values = new HashMap<>();
                    for (Field field : persistedFields(row.getClass())) {
                        values.put(field, readField(field, row));
                    }
                    backupValues.put(row, values);
                }
            }
        }

        synchronized void restoreBackup() {
            if (backup == null) {
                return;
            }
            tables.clear();
            tables.putAll(backup);
            for (Map.Entry<Object, Map<Field, Object>> row : backupValues.entrySet()) {
                for (Map.Entry<Field, Object> value : row.getValue().entrySet()) {
                    writeField(value.getKey(), row.getKey(), value.getValue());
                }
            }
            for (List<Object> rows : tables.values()) {
                for (Object row : rows) {
                    if (row instanceof RealmObject) {
                        ((RealmObject) row).store = this;
                    }
                }
            }
            backup = null;
            backupValues = null;
        }

        /** Removes the rows (by identity) from their table; writes need the transaction lock. */
        synchronized void delete(Class<?> clazz, List<?> toDelete) {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
            List<Object> rows = rows(clazz);
            for (Object object : toDelete) {
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (rows.get(i) == object) {
                        rows.remove(i);
                        if (object instanceof RealmObject) {
                            ((RealmObject) object).store = null;
                        }
                    }
                }
            }
        }
    }

    static List<Field> persistedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field findField(Class<?> clazz, String name) {
        for (Field field : persistedFields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeField(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : persistedFields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : persistedFields(from.getClass())) {
            writeField(field, to, readField(field, from));
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " needs a no-argument constructor.", e);
        }
    }

    static boolean equalValues(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
