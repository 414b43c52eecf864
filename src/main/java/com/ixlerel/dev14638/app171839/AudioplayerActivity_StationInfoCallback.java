/*
 * Receives the outcome of a remote track info request for one item. A result goes to the player's
 * showTrackInfo together with that item. An error may record its url on the player.
 */
package com.ixlerel.dev14638.app171839;

final class AudioplayerActivity_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity_StationInfoCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item passed is the one bound at construction, not whatever item the player holds
        // now.
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url on the activity. Other codes are dropped.
        if (code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == RemoteTrackInfoTask.ERROR_UNREADABLE) {
            this.player.lastFailedUrl = url;
        }
    }
}
