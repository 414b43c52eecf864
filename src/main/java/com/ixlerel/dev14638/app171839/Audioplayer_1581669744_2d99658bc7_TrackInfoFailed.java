package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

/**
 * Closes the wait dialog and tells the user the track info could not be fetched.
 */
final class Audioplayer_1581669744_2d99658bc7_TrackInfoFailed
        implements Runnable {

    final Audioplayer_1581669744_2d99658bc7 player;

    Audioplayer_1581669744_2d99658bc7_TrackInfoFailed(Audioplayer_1581669744_2d99658bc7 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1581669744_2d99658bc7.DIALOG_TRACK_INFO_WAIT);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
