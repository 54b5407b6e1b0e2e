// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query found, as a snapshot taken at findAll (later writes do not change it).
 */
public class RealmResults<E> extends AbstractList<E> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm.Store store, Class<E> clazz, List<E> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Deletes every row of these results from the Realm; must run inside a write transaction.
     *
     * @return true if anything was deleted.
     */
    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        store.delete(clazz, rows);
        rows.clear();
        return true;
    }
}
