package com.ixlerel.dev14638.app171839;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread. AsyncTask's cancel(boolean) is the
 * Cancelable one, so the screens may hold the task as either type.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> implements Cancelable {
}
