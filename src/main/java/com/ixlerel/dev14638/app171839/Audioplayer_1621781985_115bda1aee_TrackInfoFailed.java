package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

final class Audioplayer_1621781985_115bda1aee_TrackInfoFailed implements Runnable {

    Audioplayer_1621781985_115bda1aee_TrackInfoFailed(Audioplayer_1621781985_115bda1aee player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // This path only removes dialog 3 and shows a toast. It does not dismiss the progress
        // dialogs or show dialog 2.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1621781985_115bda1aee player;
}
