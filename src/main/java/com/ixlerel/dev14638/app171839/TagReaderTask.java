package com.ixlerel.dev14638.app171839;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever off the main thread and hands them to its
 * callback on the main thread; the subclass points the retriever at the track.
 */
abstract class TagReaderTask<P> extends TrackInfoTask<P> {
    private final TrackInfoCallback callback;

    TagReaderTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P track);

    /** The TrackInfo, or null when the track could not be read. */
    @Override
    protected Object doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
