/*
 * Download callback tied to one AudioItem: a result is passed with that item to the player's
 * showStationInfo, while some error codes leave the failing url in the player's lastFailedUrl.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1581669744_2d99658bc7_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {

    final Audioplayer_1581669744_2d99658bc7 player;

    Audioplayer_1581669744_2d99658bc7_StationInfoCallback(Audioplayer_1581669744_2d99658bc7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item captured at construction is passed along, so the result is shown for the track
        // that made the request.
        this.player.showStationInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastFailedUrl; other codes are ignored.
        if (code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == RemoteTrackInfoTask.ERROR_UNREADABLE)
            player.lastFailedUrl = url;
    }

    final AudioItem item;
}
