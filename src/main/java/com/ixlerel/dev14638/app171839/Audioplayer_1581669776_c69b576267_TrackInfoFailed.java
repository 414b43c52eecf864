/*
 * Handles a failed track-info lookup on the player's screen.
 */
package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

/**
 * The player serves as the Toast's Context. No track-info dialog is shown, and the player's
 * track-info fields stay as they were.
 */
final class Audioplayer_1581669776_c69b576267_TrackInfoFailed implements Runnable {
    final Audioplayer_1581669776_c69b576267 player;

    Audioplayer_1581669776_c69b576267_TrackInfoFailed(Audioplayer_1581669776_c69b576267 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1581669776_c69b576267.PROGRESS_DIALOG_ID);
        // Closes the progress dialog and reports the failure.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
