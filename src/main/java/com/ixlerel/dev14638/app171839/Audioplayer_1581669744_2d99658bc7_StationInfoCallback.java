package com.ixlerel.dev14638.app171839;

/**
 * Callback for a remote track-info request, bound to the activity and the AudioItem it was made
 * for.
 */
final class Audioplayer_1581669744_2d99658bc7_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {

    final Audioplayer_1581669744_2d99658bc7 outer;

    Audioplayer_1581669744_2d99658bc7_StationInfoCallback(Audioplayer_1581669744_2d99658bc7 paramActivity, AudioItem paramAudioItem) {
        this.outer = paramActivity;
        val$a = paramAudioItem;
    }

    @Override
    public final void onResult(DownloadResult paramDownloadResult) {
        this.outer.showStationInfo(val$a, paramDownloadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the error string in lastBadHtml; other codes are ignored.
        if (paramInt == -3 || paramInt == -1)
            outer.lastBadHtml = paramString;
    }

    final AudioItem val$a;
}
