// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on field values. Conditions are joined with AND unless or() stands between them;
 * AND binds tighter than OR, and beginGroup/endGroup bracket a sub-expression.
 */
public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object row);
    }

    /** Terms joined by OR; each term is a list of conditions joined by AND. */
    private static final class Group implements Condition {
        final List<List<Condition>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object row) {
            for (List<Condition> term : terms) {
                boolean all = true;
                for (Condition condition : term) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Group> groups = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.add(new Group());
    }

    private RealmQuery<E> add(Condition condition) {
        Group current = groups.get(groups.size() - 1);
        current.terms.get(current.terms.size() - 1).add(condition);
        return this;
    }

    private Field field(String fieldName) {
        return Realm.findField(clazz, fieldName);
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        final Field field = field(fieldName);
        return add(row -> Realm.equalValues(Realm.readField(field, row), value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        final Field field = field(fieldName);
        return add(row -> Realm.equalValues(Realm.readField(field, row), value));
    }

    public RealmQuery<E> lessThan(String fieldName, final int value) {
        final Field field = field(fieldName);
        return add(row -> {
            Object fieldValue = Realm.readField(field, row);
            // A row whose field does not hold a number simply fails to match. Realm instead
            // rejects lessThan on a non-numeric field with an IllegalArgumentException.
            return fieldValue instanceof Number && ((Number) fieldValue).longValue() < value;
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value) {
        final Field field = field(fieldName);
        return add(row -> {
            Object fieldValue = Realm.readField(field, row);
            return fieldValue instanceof String && value != null && ((String) fieldValue).contains(value);
        });
    }

    public RealmQuery<E> or() {
        Group current = groups.get(groups.size() - 1);
        if (current.terms.get(current.terms.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        current.terms.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        groups.add(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Subscript mismatch: endGroup without beginGroup");
        }
        groups.remove(groups.size() - 1);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Subscript mismatch: beginGroup without endGroup");
        }
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (Object row : store.rows(clazz)) {
                if (groups.get(0).test(row)) {
                    found.add((E) row);
                }
            }
        }
        // The results hold a copy of the rows that match at this moment. This differs from Realm,
        // where the RealmResults returned by findAll are live and follow later writes.
        return new RealmResults<>(store, clazz, found);
    }

    /**
     * @return the first matching row, or null.
     */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
