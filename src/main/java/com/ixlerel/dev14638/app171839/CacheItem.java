package com.ixlerel.dev14638.app171839;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track and the file it is cached in.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public int status;
    /** True while the track's file is kept in the cache. */
    public boolean downloaded;
    /** Full path of the cached file, or "" when none has been given. */
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
