package com.ixlerel.dev14638.app171839;

public interface CacheCallbacks {
    public interface CacheLoadListener {
        /**
         * Called with the URL and its new state whenever a cache item changes state.
         */
        void onCacheItemChanged(String url, CacheItem.CacheState state);
    }
}
