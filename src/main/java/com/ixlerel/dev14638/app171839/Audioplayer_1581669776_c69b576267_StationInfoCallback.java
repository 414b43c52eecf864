package com.ixlerel.dev14638.app171839;

/**
 * On success, shows the track details through the outer class.
 */
final class Audioplayer_1581669776_c69b576267_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
    final Audioplayer_1581669776_c69b576267 outer;
    final AudioItem item;

    Audioplayer_1581669776_c69b576267_StationInfoCallback(Audioplayer_1581669776_c69b576267 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult trackDetails) {
        Audioplayer_1581669776_c69b576267.showTrackInfo(outer, item, trackDetails);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // remember the response for these error codes
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = response;
        }
    }
}
