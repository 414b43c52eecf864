package com.ixlerel.dev14638.app171839;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its file path or URL.
 */
public class LocalTrackInfoTask extends TagReaderTask<String> {
    public LocalTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String track) {
        if (URLUtil.isNetworkUrl(track)) {
            retriever.setDataSource(track, new HashMap<String, String>());
        } else {
            retriever.setDataSource(track);
        }
    }
}
