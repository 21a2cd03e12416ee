/*
 * Keeps a name-to-value map of this object's plist-annotated fields, so a key can be resolved to
 * the string form of its value.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListLoader;
import com.prinorix.manager.configuration.plist.PListObjectModel;

import java.util.HashMap;
import java.util.Map;

public abstract class FieldReferenceSource implements PListObjectModel {

    private final Map<String, Object> fieldReferenceMap = new HashMap<>();

    /**
     * Must run before resolveReference, or every lookup returns null. Clearing first drops keys
     * left by an earlier call.
     */
    public void initReferenceMap() {
        fieldReferenceMap.clear();
        Map<String, ?> annotatedFieldsMap = PListLoader.getAnnotatedFieldsMap(this);
        fieldReferenceMap.putAll(annotatedFieldsMap);
    }

    /**
     * Returns null both for unknown keys and for keys whose value is null.
     */
    public String resolveReference(String key) {
        Object value = fieldReferenceMap.get(key);
        return value != null ? value.toString() : null;
    }
}
