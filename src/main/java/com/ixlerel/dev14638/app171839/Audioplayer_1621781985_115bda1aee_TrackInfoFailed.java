package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

final class Audioplayer_1621781985_115bda1aee_TrackInfoFailed implements Runnable {

    Audioplayer_1621781985_115bda1aee_TrackInfoFailed(Audioplayer_1621781985_115bda1aee player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // This path only removes the wait dialog and shows a toast. It does not reset the lookup
        // or show the track-info dialog.
        player.removeDialog(Audioplayer_1621781985_115bda1aee.DLG_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1621781985_115bda1aee player;
}
