/*
 * Rewrites reference strings found in the annotated fields of plist object models, replacing each
 * with the value its key resolves to. resolveFieldReferencesForObject walks an object's fields
 * recursively, descending into nested models, lists and maps, and passes every reference string
 * through resolveKey. resolveKey first checks a shared cache, which also holds registered
 * overrides, and then asks the theme, the constants and the string resources in that order. The
 * first non-null answer is cached, so later lookups of the same key skip the providers.
 */
package com.prinorix.manager.configuration.plist;

import android.content.Context;

import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.FieldReferenceSource;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.function.Function;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

class ReflectiveReferenceResolverImpl implements ReflectiveReferenceResolver {

    /**
     * Cache of key to resolved text, also seeded by registerOverride; it is consulted before any
     * provider, so an override wins over theme, constants and resources.
     */
    private final Map<String, String> resolvedKeys;
    /**
     * Each provider returns null when it cannot resolve a key, which makes resolveKey move on to
     * the next one.
     */
    private final List<Function<String, String>> providers;
    /**
     * Wrapped because the constructor accepts a null theme or constants; an empty one makes its
     * provider answer null.
     */
    private final Optional<Theme> theme;
    private final Optional<Constants> constants;
    private final Context context;

    ReflectiveReferenceResolverImpl(Theme theme, Constants constants, Context context) {
        resolvedKeys = new HashMap<>();
        providers = new ArrayList<>();

        this.theme = Optional.ofNullable(theme);
        this.constants = Optional.ofNullable(constants);
        this.context = context;

        // lookup order: theme, then constants, then string resources
        providers.add(k -> resolveReferenceFromModel(this.theme, k));
        providers.add(k -> resolveReferenceFromModel(this.constants, k));
        providers.add(this::resolveStringReference);
    }

    @Override
    public void registerOverride(String key, Object value) {
        // String.valueOf turns a null value into the text "null", and a later call for the same
        // key replaces the earlier value.
        resolvedKeys.put(key, String.valueOf(value));
    }

    @Override
    public void resolveFieldReferencesForObject(PListObjectModel targetObject) {
        final List<Field> fields = PListLoader.getAnnotatedFields(targetObject);
        for (final Field field : fields) {
            try {
                // Needed so that private annotated fields can be read and, for plain strings,
                // written back.
                field.setAccessible(true);
                final Object fieldValue = field.get(targetObject);
                // A null field has nothing to resolve, so it is skipped.
                if (fieldValue == null) {
                    continue;
                }

                // if fieldValue is a PListObjectModel, continue recursion
                if (fieldValue instanceof PListObjectModel) {
                    resolveFieldReferencesForObject((PListObjectModel) fieldValue);
                    continue;
                }

                if (PListLoader.isCompositeField(field)) {
                    processCompositeField(field, fieldValue);
                } else {
                    processField(targetObject, field, fieldValue);
                }
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        }
    }

    private void processCompositeField(Field field, Object fieldValue) {
        final PListField annotation = field.getAnnotation(PListField.class);
        // A composite field that has no listOf type is treated as a map, so its mapOf type is
        // expected to be set.
        if (annotation.listOf() != PListField.EMPTY_CLASS) {
            processListField(fieldValue, annotation.listOf());
        } else {
            processMapField(fieldValue, annotation.mapOf());
        }
    }

    @SuppressWarnings("unchecked")
    private void processMapField(Object fieldValue, Class<?> contentType) {
        final Map<String, Object> fieldMap = (Map<String, Object>) fieldValue;
        if (contentType == String.class) {
            // Only entries whose value uses reference syntax are replaced in place through
            // setValue, and other strings are left unchanged.
            StreamSupport.stream(fieldMap.entrySet())
                    .filter(e -> PListLoader.isReferenceKey((String) e.getValue()))
                    .forEach(e -> e.setValue(resolveKey(PListLoader.getReferencedKeyName((String) e.getValue()))));
        } else if (PListObjectModel.class.isAssignableFrom(contentType)) {
            // Each value is cast to a model and resolved recursively, so a map of some other type
            // would fail here.
            for (Object value : fieldMap.values()) {
                resolveFieldReferencesForObject((PListObjectModel) value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void processListField(Object fieldValue, Class<?> contentType) {
        final List<Object> items = (List<Object>) fieldValue;
        for (int i = 0; i < items.size(); i++) {
            // String items are replaced by index, so the list keeps its order and size.
            if (contentType == String.class && PListLoader.isReferenceKey((String) items.get(i))) {
                items.set(i, resolveKey(PListLoader.getReferencedKeyName((String) items.get(i))));
            } else if (PListObjectModel.class.isAssignableFrom(contentType)) {
                StreamSupport.stream(items)
                        .map(PListObjectModel.class::cast)
                        .forEach(o -> this.resolveFieldReferencesForObject((PListObjectModel) o));
            }
        }
    }

    private void processField(PListObjectModel targetObject, Field field, Object fieldValue) throws IllegalAccessException {
        // Only a String field with reference syntax is rewritten; any other value keeps its
        // current content.
        if (fieldValue instanceof String && PListLoader.isReferenceKey(fieldValue.toString())) {
            String referencedKeyName = PListLoader.getReferencedKeyName(fieldValue.toString());
            String resolveKey = resolveKey(referencedKeyName);
            field.set(targetObject, resolveKey);
        }
    }

    @Override
    public String resolveKey(String key) {
        String result;
        // Example: for key "title" with no cache entry, if the theme provider returns null and
        // constants returns "Hello", then "Hello" is cached and returned and string resources are
        // never consulted.
        if (!resolvedKeys.containsKey(key)) {
            for (Function<String, String> provider : providers) {
                result = provider.apply(key);
                if (result != null) {
                    resolvedKeys.put(key, result);
                    return result;
                }
            }
            // unresolved keys fall back to the key itself and are not cached
            result = key;
        } else {
            result = resolvedKeys.get(key);
        }
        return result;
    }

    private String resolveReferenceFromModel(Optional<? extends FieldReferenceSource> src, String key) {
        // map yields an empty Optional when resolveReference returns null, so both a missing model
        // and an unknown key come back as null.
        return src.map(s1 -> s1.resolveReference(key))
                .orElse(null);
    }

    final String resolveStringReference(String key) {
        String result = null;

        final int resId = Utils.getStringResId(context, key);
        // A zero id is treated as no matching resource, so result stays null and resolveKey falls
        // back to the key itself.
        if (resId != 0) {
            result = context.getString(resId);
        }

        return result;
    }
}
