/*
 * Handles a failed track-info lookup for this player screen.
 */
package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info is unavailable.
 */
final class Audioplayer_1581669959_7201673752_TrackInfoFailed implements Runnable {
    final Audioplayer_1581669959_7201673752 player;

    Audioplayer_1581669959_7201673752_TrackInfoFailed(Audioplayer_1581669959_7201673752 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1581669959_7201673752.PROGRESS_DIALOG_ID);
        // The player serves as the Context. The long toast is the only feedback, and no track-info
        // field is touched.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
