package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1581669744_2d99658bc7_TrackInfoFailed
        implements Runnable {

    final Audioplayer_1581669744_2d99658bc7 outer;

    Audioplayer_1581669744_2d99658bc7_TrackInfoFailed(Audioplayer_1581669744_2d99658bc7 paramActivity) {
        this.outer = paramActivity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
