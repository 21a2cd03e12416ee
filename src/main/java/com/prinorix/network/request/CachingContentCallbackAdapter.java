/*
 * Content callback that stores each successful response body under its URL before handing it to
 * the parent for parsing.
 */
package com.prinorix.network.request;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.cache.LocalCache;

public class CachingContentCallbackAdapter<T extends CODESObject> extends ContentCallbackAdapter<T> {

    private final LocalCache localCache;

    public CachingContentCallbackAdapter(ContentReceiver<T> contentReceiver, LocalCache localCache) {
        super(contentReceiver);
        this.localCache = localCache;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String content) {
        // Storing comes before parsing, so a body the parent then rejects as bad data is still
        // cached. Content replayed through onCachedResponse is stored again.
        localCache.store(url, content);
        super.onSuccessfulResponseContentObtained(url, content);
    }
}
