// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

/**
 * Marks a class whose objects can be stored in a Realm.
 */
public interface RealmModel {
}
