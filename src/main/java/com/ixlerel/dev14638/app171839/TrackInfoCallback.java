package com.ixlerel.dev14638.app171839;

/**
 * Receives a track's tags on the main thread.
 */
public interface TrackInfoCallback {
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
