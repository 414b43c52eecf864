package com.ixlerel.dev14638.app171839;

/**
 * Callback for the track-info download of one item.
 */
final class Audioplayer_1581669959_7201673752_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
    final Audioplayer_1581669959_7201673752 outer;
    final AudioItem item;

    Audioplayer_1581669959_7201673752_StationInfoCallback(Audioplayer_1581669959_7201673752 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1581669959_7201673752.showTrackInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String urlString, int error) {
        // Only error codes -3 and -1 record the URL. Other failures are ignored.
        if (error == -3 || error == -1) {
            this.outer.lastFailedUrl = urlString;
        }
    }
}
