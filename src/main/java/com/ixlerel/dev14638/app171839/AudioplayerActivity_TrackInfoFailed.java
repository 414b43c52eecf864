/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoFailed implements Runnable {
    final AudioplayerActivity player;

    AudioplayerActivity_TrackInfoFailed(AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioplayerActivity.PROGRESS_DIALOG_ID);
        // The player activity is the toast's context.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
