package com.ixlerel.dev14638.app171839;

import android.content.Context;

/**
 * This build's player settings.
 */
public final class PodcastPreferences {
    /** Tracks are streamed as they play. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
