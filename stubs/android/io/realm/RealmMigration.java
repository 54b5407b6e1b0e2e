// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

/**
 * Moves a stored schema from one version to the next. The in-memory stand-in never needs it.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
