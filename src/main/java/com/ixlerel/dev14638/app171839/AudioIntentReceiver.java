/*
 * Declares a broadcast receiver whose onReceive ignores every intent it receives and does no work.
 */
package com.ixlerel.dev14638.app171839;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {}
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
