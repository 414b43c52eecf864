package com.ixlerel.dev14638.app171839;

/**
 * This build's cache settings.
 */
public final class PreferenceFlags {
    /** The audio cache is on. */
    public static boolean isEnabled() {
        return true;
    }

    /** Cached files are kept while they exist. */
    public static boolean isAutoCacheEnabled() {
        return true;
    }

    /** Downloads left QUEUED are not queued again. */
    public static boolean isQueueEnabled() {
        return false;
    }
}
