package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audioplayer_1581669959_7201673752_TrackInfoFailed implements Runnable {
    final Audioplayer_1581669959_7201673752 outer;

    Audioplayer_1581669959_7201673752_TrackInfoFailed(Audioplayer_1581669959_7201673752 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
