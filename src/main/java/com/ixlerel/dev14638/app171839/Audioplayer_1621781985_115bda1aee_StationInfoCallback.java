/*
 * Receives the outcome of a RemoteTrackInfoTask for one item. A result is passed with the item to
 * player.showTrackInfo. An error of either listed kind stores the failing url on the player, and
 * nothing else is done.
 */
package com.ixlerel.dev14638.app171839;

final class Audioplayer_1621781985_115bda1aee_StationInfoCallback
        implements RemoteTrackInfoTask.DownloadCallback {

    Audioplayer_1621781985_115bda1aee_StationInfoCallback(Audioplayer_1621781985_115bda1aee player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item given at construction is paired with the downloaded result here.
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url. Other codes are ignored.
        if (code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == RemoteTrackInfoTask.ERROR_UNREADABLE) {
            player.lastFailedUrl = url;
        }
    }

    private final Audioplayer_1621781985_115bda1aee player;
    private final AudioItem item;
}
