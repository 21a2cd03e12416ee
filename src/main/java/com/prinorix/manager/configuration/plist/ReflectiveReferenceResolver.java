/*
 * Declares how plist models get their field references resolved, how keys are resolved, and how
 * override values are registered by key.
 */
package com.prinorix.manager.configuration.plist;

public interface ReflectiveReferenceResolver {

    void registerOverride(String key, Object value);

    void resolveFieldReferencesForObject(PListObjectModel targetObject);

    String resolveKey(String key);
}
