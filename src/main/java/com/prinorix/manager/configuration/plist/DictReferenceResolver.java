/*
 * Resolves reference keys by looking them up first in an override map and then in an ordered list
 * of plist dictionaries, returning the first match. It plugs into PListLoader as one
 * KeyReferenceResolver, and an unknown key raises UnresolvedReferenceException so the loader can
 * move on to its next resolver.
 */
package com.prinorix.manager.configuration.plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DictReferenceResolver implements PListLoader.KeyReferenceResolver {

    private final List<NSDictionary> dictionaries;
    private final Map<String, NSObject> overrides;

    /**
     * Null dictionaries are dropped; the rest keep their argument order, which is their lookup
     * priority.
     */
    DictReferenceResolver(NSDictionary... dicts) {
        dictionaries = new ArrayList<>();
        overrides = new HashMap<>();
        for (NSDictionary dict : dicts) {
            if (dict != null) {
                dictionaries.add(dict);
            }
        }
    }

    /**
     * A later override for the same key replaces the earlier one, and overrides are checked before
     * any dictionary.
     */
    public void registerOverride(String key, NSObject override) {
        Timber.i("key resolver override: %1$s -> %2$s", key, override);
        overrides.put(key, override);
    }

    @Override
    public NSObject resolveReference(String referencedKey) throws UnresolvedReferenceException {
        // Using containsKey rather than a null check means an override registered with a null
        // value still wins and returns null, which the loader then treats as no value.
        if (overrides.containsKey(referencedKey)) {
            return overrides.get(referencedKey);
        }
        for (NSDictionary dict : dictionaries) {
            if (dict.containsKey(referencedKey)) {
                return dict.get(referencedKey);
            }
        }
        throw new UnresolvedReferenceException("key " + referencedKey + " was not found in supplied dictionaries");
    }

}
