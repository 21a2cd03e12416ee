/*
 * Resolves a referenced key to its Android string resource and wraps the text as a plist object
 * for the loader.
 */
package com.prinorix.manager.configuration.plist;

import android.content.Context;

import com.prinorix.utils.Utils;
import com.dd.plist.NSObject;

import timber.log.Timber;

class StringReferenceResolver implements PListLoader.KeyReferenceResolver {

    private final Context context;

    StringReferenceResolver(Context context) {
        this.context = context;
    }

    @Override
    public NSObject resolveReference(String referencedKey) throws UnresolvedReferenceException {
        final int resId = Utils.getStringResId(context, referencedKey);
        // A zero id counts as no matching resource and is reported as unresolved instead of being
        // wrapped.
        if (resId == 0) {
            throw new UnresolvedReferenceException("couldn't resolve string '" + referencedKey + "'");
        }
        String stringValue;
        try {
            stringValue = context.getString(resId);
        } catch (Exception e) {
            // A failed lookup is logged and still yields an empty string.
            stringValue = "";
            Timber.e(e);
        }
        return NSObject.wrap(stringValue);
    }

}
