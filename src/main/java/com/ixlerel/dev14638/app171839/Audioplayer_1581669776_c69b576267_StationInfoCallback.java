/*
 * Receives the outcome of one remote track-info download for a fixed item. A result goes to the
 * player's showTrackInfo together with that item, and an error may record the failing URL on the
 * player.
 */
package com.ixlerel.dev14638.app171839;

/**
 * On success, shows the track details through the screen.
 */
final class Audioplayer_1581669776_c69b576267_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
    final Audioplayer_1581669776_c69b576267 player;
    final AudioItem item;

    Audioplayer_1581669776_c69b576267_StationInfoCallback(Audioplayer_1581669776_c69b576267 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult trackDetails) {
        player.showTrackInfo(item, trackDetails);
    }

    @Override
    public final void onError(String url, int code) {
        // remember the url for these error codes
        if (code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == RemoteTrackInfoTask.ERROR_UNREADABLE) {
            // Any other code leaves lastFailedUrl unchanged.
            player.lastFailedUrl = url;
        }
    }
}
