// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Class names and their field lists.
 */
public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    /**
     * @return the class schema, or null if there is no such class.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
