/*
 * Wraps AudioManager focus calls so a caller gets a yes-or-no result and hears focus changes
 * through an AudioFocusListener. Focus is taken either with the stream-based call (requestFocus,
 * released by abandonFocus) or with an AudioFocusRequest (requestFocusWithRequest, released by
 * abandonFocusRequest with that same request). Each release call matches only its own request
 * call. Incoming changes arrive in onAudioFocusChange and are reduced to gain, duckable loss or
 * full loss before reaching the listener.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    // use STREAM_MUSIC as the stream type
    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    AudioManager audioManager;
    AudioFocusListener listener;

    // don't forget to call abandonFocus when no longer needed!
    public AudioFocusHelper(final Context context, final AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean abandonFocus() {
        // Releases only focus that was requested with this object as the listener, as requestFocus
        // does.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
    }

    public boolean requestFocus(final int focusType) {
        // Stream-based call on STREAM_MUSIC; focusType is an AudioManager AUDIOFOCUS_GAIN
        // constant.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, DEFAULT_STREAM_TYPE, focusType);
    }

    public boolean requestFocusWithRequest(AudioFocusRequest request) {
        if (request != null) {
            final int res = this.audioManager.requestAudioFocus(request);
            // A delayed grant also counts as success, because the system hands over focus later
            // through the request's own listener.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res || AudioManager.AUDIOFOCUS_REQUEST_DELAYED == res;
        }
        return false;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        // A null request returns false without calling AudioManager.
        return request != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocusRequest(request);
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (this.listener == null) return;
        // Codes not listed here, such as the transient gain kinds, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // transient loss; playback may continue at a lower volume
                this.listener.onFocusLoss(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                this.listener.onFocusGain();
                break;
            // and below cases treat focus the same: we lose it
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                this.listener.onFocusLoss(false);
                break;
        }
    }
}
