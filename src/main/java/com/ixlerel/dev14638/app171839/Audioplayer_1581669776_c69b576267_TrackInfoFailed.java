package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

final class Audioplayer_1581669776_c69b576267_TrackInfoFailed implements Runnable {
    final Audioplayer_1581669776_c69b576267 outer;

    Audioplayer_1581669776_c69b576267_TrackInfoFailed(Audioplayer_1581669776_c69b576267 audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 and reports the failure; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
