package com.ixlerel.dev14638.app171839;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened with AssetManager.openFd.
 */
public class AssetInfoTask extends TagReaderTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) {
        try {
            retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        } finally {
            // The retriever no longer needs the descriptor once it has taken it.
            try {
                track.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
