package com.ixlerel.dev14638.app171839;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener on the main thread.
 */
public class FileCleaner extends AsyncTask<String, Void, Boolean> {
    public interface CleanListener {
        void onCleaned(boolean success);
    }

    private final CleanListener listener;

    public FileCleaner(CleanListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onCleaned(success);
    }
}
