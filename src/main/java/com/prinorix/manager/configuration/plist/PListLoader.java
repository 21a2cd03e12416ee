/*
 * Fills annotated model objects from plist dictionaries by reflection. loadObjectFromDict walks
 * the object's declared PListField fields and sends each to one of three paths: lists or maps,
 * nested models loaded recursively, or scalar values converted by the static TYPE_HANDLERS table.
 * String values shaped like ::key:: are references, replaced through the registered
 * KeyReferenceResolvers, so resolvers must be added before loading. Static helpers read annotated
 * fields back out and create resolvers.
 */
package com.prinorix.manager.configuration.plist;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

import timber.log.Timber;

public final class PListLoader {

    /**
     * Converters keyed by exact field class; only String, Boolean, Integer and Float are
     * registered, so a primitive field such as int finds no handler and loading it fails.
     */
    private static final Map<Class<?>, TypeHandler<?>> TYPE_HANDLERS;

    static {
        TYPE_HANDLERS = new HashMap<Class<?>, TypeHandler<?>>();
        TYPE_HANDLERS.put(String.class, new TypeHandler<String>() {
            @Override
            public String convertNSObject(NSObject object) {
                // Any plist object becomes its toString text, so a number yields its digits rather
                // than failing.
                return String.valueOf(object);
            }
        });
        TYPE_HANDLERS.put(Boolean.class, new TypeHandler<Boolean>() {
            @Override
            public Boolean convertNSObject(NSObject object) {
                // A non-numeric plist value throws ClassCastException here; loadField turns that
                // into IllegalArgumentException, while the list and map paths let it propagate.
                return ((NSNumber) object).boolValue();
            }
        });
        TYPE_HANDLERS.put(Integer.class, new TypeHandler<Integer>() {
            @Override
            public Integer convertNSObject(NSObject object) {
                return ((NSNumber) object).intValue();
            }
        });
        TYPE_HANDLERS.put(Float.class, new TypeHandler<Float>() {
            @Override
            public Float convertNSObject(NSObject object) {
                return ((NSNumber) object).floatValue();
            }
        });
    }

    /**
     * Used as both prefix and suffix: "::title::" is a reference to the key "title".
     */
    private static final String REFERENCE_KEY_PREFIX = "::";

    /**
     * Keys are the annotation values and values the current field contents, so a loaded object can
     * be read back as a plist-keyed map; fields that cannot be read are logged and left out.
     */
    public static Map<String, Object> getAnnotatedFieldsMap(Object targetObject) {
        Map<String, Object> annotatedFields = new HashMap<>();
        List<Field> fields = PListLoader.getAnnotatedFields(targetObject);
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                annotatedFields.put(field.getAnnotation(PListField.class).value(), field.get(targetObject));
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        }
        return annotatedFields;
    }

    public static List<Field> getAnnotatedFields(Object targetObject) {
        // getDeclaredFields sees only fields declared on the runtime class itself, not those
        // inherited from superclasses.
        Field[] fields = targetObject.getClass().getDeclaredFields();
        return RefStreams.of(fields).filter(f -> f.isAnnotationPresent(PListField.class)).collect(Collectors.toList());
    }

    /**
     * Tried in the order added; the first resolver that does not throw supplies the value.
     */
    private final List<KeyReferenceResolver> resolvers;

    public void addReferenceResolver(KeyReferenceResolver resolver) {
        this.resolvers.add(resolver);
    }

    public PListLoader() {
        resolvers = new ArrayList<>();
    }

    /**
     * A null dict logs a warning and leaves the object unchanged; keys missing from a non-null
     * dict also leave their fields untouched, so repeated calls with several dicts layer values on
     * top of each other. Reflection failures are rethrown as IllegalArgumentException.
     */
    public void loadObjectFromDict(Object targetObject, NSDictionary dict) {
        if (dict == null) {
            Timber.w("tried to load " + targetObject.getClass().getName() + " from null dict");
            return;
        }
        // Only fields declared on the runtime class are loaded; annotated fields of a superclass
        // are skipped.
        for (Field field : targetObject.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PListField.class)) {
                try {
                    processField(targetObject, dict, field);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalArgumentException("plist loading failed", e);
                }
            }
        }
    }


    private void processField(Object targetObject, NSDictionary dict, Field field) throws InstantiationException, IllegalAccessException {
        field.setAccessible(true);
        // Order matters: a listOf or mapOf annotation is checked before the field type, so a List
        // or Map field never falls through to the scalar path, which has no handler for it.
        if (isCompositeField(field)) {
            loadCompositeField(targetObject, field, dict);
        } else if (isSubmodel(field.getType())) {
            loadSubmodel(field, targetObject, dict);
        } else {
            loadField(targetObject, field, dict);
        }
    }

    private void loadCompositeField(Object targetObject, Field field, NSDictionary dict) throws InstantiationException, IllegalAccessException {
        // When both listOf and mapOf are set, listOf wins.
        if (field.getAnnotation(PListField.class).listOf() != PListField.EMPTY_CLASS) {
            loadListField(targetObject, field, dict);
        } else {
            loadMapField(targetObject, field, dict);
        }
    }

    private void loadMapField(Object targetObject, Field field, NSDictionary dict)
            throws IllegalAccessException, InstantiationException {
        PListField fieldSpec = field.getAnnotation(PListField.class);
        Class<?> entityType = fieldSpec.mapOf();
        // The value under the key must be a dictionary; any other plist type throws
        // ClassCastException.
        NSDictionary source = (NSDictionary) dict.get(fieldSpec.value());
        if (source != null) {
            Map<String, Object> result;
            if (isSubmodel(entityType)) {
                result = fillMapOfObjects(entityType, source);
            } else {
                result = fillMapOfValues(entityType, source);
            }
            // An existing map is merged into with putAll, so entries from an earlier load survive
            // unless the new dict has the same key, and that map must accept put; lists, by
            // contrast, are replaced.
            Map<String, Object> prevValue = (Map<String, Object>) field.get(targetObject);
            if (prevValue != null) {
                prevValue.putAll(result);
            } else {
                field.set(targetObject, result);
            }
        }
    }

    private Map<String, Object> fillMapOfObjects(Class<?> entityType, NSDictionary source) throws IllegalAccessException,
            InstantiationException {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, NSObject> entry : source.entrySet()) {
            // Each entry becomes a fresh instance from the no-argument constructor, filled
            // recursively; entry values get no reference resolution and must be dictionaries.
            Object value = entityType.newInstance();
            loadObjectFromDict(value, (NSDictionary) entry.getValue());
            result.put(entry.getKey(), value);
        }
        return result;
    }

    private Map<String, Object> fillMapOfValues(Class<?> entityType, NSDictionary source) {
        Map<String, Object> result = new HashMap<>();
        // typeHandler is null when mapOf is not a registered type, which fails as soon as a
        // non-null entry is converted.
        TypeHandler<?> typeHandler = TYPE_HANDLERS.get(entityType);
        for (Map.Entry<String, NSObject> entry : source.entrySet()) {
            NSObject resolvedObject = resolveRawValue(entry.getValue());
            // Entries whose reference resolves to null are dropped instead of stored as null.
            if (resolvedObject != null) {
                result.put(entry.getKey(), typeHandler.convertNSObject(resolvedObject));
            }
        }
        return result;
    }

    private void loadListField(Object targetObject, Field field, NSDictionary dict) throws IllegalAccessException,
            InstantiationException {
        PListField fieldSpec = field.getAnnotation(PListField.class);
        Class<?> entityType = fieldSpec.listOf();
        NSArray array = (NSArray) dict.get(fieldSpec.value());
        if (array != null) {
            NSObject[] dataArray = array.getArray();
            List<Object> result;
            if (isSubmodel(entityType)) {
                result = fillListOfObjects(entityType, dataArray);
            } else {
                result = fillListOfValues(entityType, dataArray);
            }
            // The loaded list replaces whatever the field held; an absent key keeps the old list.
            field.set(targetObject, result);
        }
    }

    private List<Object> fillListOfValues(Class<?> entityType, NSObject[] data) {
        List<Object> result = new ArrayList<>();
        TypeHandler<?> typeHandler = TYPE_HANDLERS.get(entityType);
        for (NSObject nsObject : data) {
            // Example: for ["a", "::k::"] with a resolver mapping k to "b" the result is ["a",
            // "b"]; if no resolver knows k, the second element becomes "k".
            NSObject resolvedValue = resolveRawValue(nsObject);
            if (resolvedValue != null) {
                result.add(typeHandler.convertNSObject(resolvedValue));
            }
        }
        return result;
    }

    private List<Object> fillListOfObjects(Class<?> entityType, NSObject[] data) throws InstantiationException,
            IllegalAccessException {
        List<Object> result = new ArrayList<>();
        for (NSObject nsObject : data) {
            // Elements are cast to NSDictionary without reference resolution, so each array
            // element must itself be a dictionary.
            Object value = entityType.newInstance();
            loadObjectFromDict(value, (NSDictionary) nsObject);
            result.add(value);
        }
        return result;
    }

    public static boolean isCompositeField(Field field) {
        boolean result = false;
        try {
            PListField annotation = field.getAnnotation(PListField.class);
            // Callers pass only fields carrying PListField; without it annotation is null and this
            // throws NullPointerException. An IncompatibleClassChangeError while reading the
            // annotation is logged and the field counts as not composite.
            result = (annotation.mapOf() != PListField.EMPTY_CLASS
                    || annotation.listOf() != PListField.EMPTY_CLASS);
        } catch (IncompatibleClassChangeError e) {
            Timber.w("Is Composite Field Error");
        }
        return result;
    }

    private void loadSubmodel(Field field, Object containingObject, NSDictionary dict) throws IllegalAccessException,
            InstantiationException {
        NSDictionary subDict = (NSDictionary) dict.get(getPListKeyNameFromAnnotation(field));
        if (subDict != null) {
            // An existing submodel instance is reused and loaded into, so values from earlier
            // loads persist; only a null field gets a new instance from the no-argument
            // constructor.
            Object targetObject = field.get(containingObject);
            if (targetObject == null) {
                targetObject = field.getType().newInstance();
                field.set(containingObject, targetObject);
            }
            loadObjectFromDict(targetObject, subDict);
        }
    }

    private static boolean isSubmodel(Class<?> modelClass) {
        // A field is a nested model when its type implements or extends PListObjectModel.
        return PListObjectModel.class.isAssignableFrom(modelClass);
    }

    /**
     * Writes field value to an object
     *
     * @param targetObject target object, where to write value
     * @param field        field to be set
     * @param dict         plist dict to extract data
     */
    private void loadField(Object targetObject, Field field, NSDictionary dict) {
        PListField annotation = field.getAnnotation(PListField.class);
        final String keyName = annotation.value();
        // The handler is looked up before the key is checked, so an unsupported field type fails
        // even when the dict lacks its key.
        TypeHandler typeHandler = findTypeHandler(field);
        NSObject valueObject = resolveRawValue(dict.get(keyName));
        // A missing key yields null from resolveRawValue, leaving the field's previous value in
        // place.
        if (valueObject != null) {
            try {
                Object newFieldValue = typeHandler.convertNSObject(valueObject);
                Object oldFieldValue = field.get(targetObject);
                // The merge hook lets a handler combine old and new values; every registered
                // handler uses the default, which keeps the new value.
                field.set(targetObject, typeHandler.mergeWithPreviousValue(newFieldValue, oldFieldValue));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("field " + field.getName() + " is inaccessible");
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("field " + field.getName() + " has wrong type");
            }
        }
    }

    private NSObject resolveRawValue(NSObject rawValue) {
        if (rawValue == null) {
            return null;
        }
        // toString is taken of any plist type, but only text shaped like ::key:: passes
        // isReferenceKey; other values are returned unchanged.
        String valueString = rawValue.toString();
        if (isReferenceKey(valueString)) {
            String referencedKeyName = getReferencedKeyName(valueString);
            rawValue = queryReferenceResolvers(referencedKeyName);
        }
        return rawValue;
    }

    public static String getReferencedKeyName(String rawKeyName) {
        // Strips the prefix length from each end: "::theme_color::" gives "theme_color".
        return rawKeyName.substring(REFERENCE_KEY_PREFIX.length(), rawKeyName.length() - REFERENCE_KEY_PREFIX.length());
    }

    private NSObject queryReferenceResolvers(String key) {
        for (KeyReferenceResolver resolver : resolvers) {
            try {
                // The first resolver that returns wins, even with null; only
                // UnresolvedReferenceException moves on to the next, any other exception
                // propagates.
                return resolver.resolveReference(key);
            } catch (UnresolvedReferenceException e) {
                // try the next resolver
            }
        }
        // When no resolver knows the key, the bare key name is returned wrapped as a plist string,
        // so "::title::" falls back to "title" rather than failing.
        return NSObject.wrap(key);
    }

    public static boolean isReferenceKey(String key) {
        // Length must exceed four so prefix and suffix cannot overlap: "::::" is rejected while
        // "::a::" refers to "a".
        return key != null
                && key.length() > (REFERENCE_KEY_PREFIX.length() * 2)
                && key.startsWith(REFERENCE_KEY_PREFIX)
                && key.endsWith(REFERENCE_KEY_PREFIX);
    }

    private static String getPListKeyNameFromAnnotation(Field field) {
        return field.getAnnotation(PListField.class).value();
    }

    private static TypeHandler findTypeHandler(Field field) {
        TypeHandler typeHandler = TYPE_HANDLERS.get(field.getType());
        if (typeHandler == null) {
            throw new IllegalArgumentException("no handlers found for type " + field.getType().getSimpleName() +
                    " at field " + field.getName());
        }
        return typeHandler;
    }

    public static DictReferenceResolver newDictReferenceResolver(NSDictionary... dicts) {
        return new DictReferenceResolver(dicts);
    }

    public static KeyReferenceResolver newStringReferenceResolver(Context context) {
        return new StringReferenceResolver(context);
    }

    private static abstract class TypeHandler<T> {
        abstract T convertNSObject(NSObject object);

        /**
         * loadField passes the converted value and the field's current value; whatever this
         * returns is stored.
         */
        T mergeWithPreviousValue(T newValue, T previousValue) {
            return newValue;
        }
    }

    public interface KeyReferenceResolver {

        /**
         * Implementations return the value for key or throw UnresolvedReferenceException to let
         * the loader try the next resolver.
         */
        NSObject resolveReference(String key) throws UnresolvedReferenceException;
    }
}
