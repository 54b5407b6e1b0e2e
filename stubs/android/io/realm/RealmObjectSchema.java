// Stand-in for Realm (io.realm), whose native library cannot load on this JVM.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one class by name and type (attributes are not kept).
 */
public class RealmObjectSchema {

    private final String className;
    private final Map<String, Class<?>> fieldTypes = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldTypes.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fieldTypes.put(fieldName, fieldType);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fieldTypes.containsKey(fieldName);
    }
}
