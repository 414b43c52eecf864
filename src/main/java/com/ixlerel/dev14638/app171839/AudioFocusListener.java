/*
 * Callback pair that delivers audio focus gain and loss to the app.
 */
package com.ixlerel.dev14638.app171839;

public interface AudioFocusListener {
    void onFocusGain();

    void onFocusLoss(final boolean canDuck);
}
