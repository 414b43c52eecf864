/*
 * Receives the outcome of a remote track-info download for one item. A result goes to the player's
 * showTrackInfo together with the item. Only the not-a-status-page and unreadable error codes
 * record the URL in lastFailedUrl; other codes are ignored.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669959_7201673752_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
    final Audioplayer_1581669959_7201673752 player;
    final AudioItem item;

    Audioplayer_1581669959_7201673752_StationInfoCallback(Audioplayer_1581669959_7201673752 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == RemoteTrackInfoTask.ERROR_UNREADABLE) {
            this.player.lastFailedUrl = url;
        }
    }
}
