package com.ixlerel.dev14638.app171839;

public interface CacheCallbacks {
    public interface CacheLoadListener {
        /**
         * Called with the URL and its new state once a cache item is loaded.
         */
        void onCacheItemLoaded(String url, CacheItem.CacheState state);
    }
}
