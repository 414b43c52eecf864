package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoFailed implements Runnable {
    final AudioplayerActivity outer;

    AudioplayerActivity_TrackInfoFailed(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
