// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

/**
 * Attributes a schema field can carry.
 */
public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
