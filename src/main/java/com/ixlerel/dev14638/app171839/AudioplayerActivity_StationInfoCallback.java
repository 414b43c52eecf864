package com.ixlerel.dev14638.app171839;

final class AudioplayerActivity_StationInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity_StationInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.outer.onAudioItemLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the activity. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.outer.loadErrorMessage = message;
        }
    }
}
