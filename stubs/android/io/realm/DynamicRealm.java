// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

/**
 * The schema-level view a migration works on.
 */
public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
