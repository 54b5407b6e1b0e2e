// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

import java.util.Collections;

/**
 * Base class of stored model classes. Its own fields are not stored.
 */
public abstract class RealmObject implements RealmModel {

    /** The store holding this object, or null while it is not stored. */
    transient Realm.Store store;

    /**
     * Removes this stored object; must run inside a write transaction.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.delete(getClass(), Collections.singletonList(this));
    }
}
