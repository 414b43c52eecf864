package com.ixlerel.dev14638.app171839;

import android.widget.Toast;

/**
 * On failure, closes the wait dialog and shows a toast instead of the track-info dialog.
 */
final class Audioplayer_1581669871_cb4f1cfac5_TrackInfoFailed implements Runnable
{
	final Audioplayer_1581669871_cb4f1cfac5 player;

	Audioplayer_1581669871_cb4f1cfac5_TrackInfoFailed(Audioplayer_1581669871_cb4f1cfac5 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(Audioplayer_1581669871_cb4f1cfac5.DIALOG_TRACK_INFO_WAIT);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
