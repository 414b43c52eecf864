/*
 * Holds ad placement constants and reads the auto-hide preference from the default shared
 * preferences.
 */
package com.ixlerel.dev14638.app171839;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Ad positions and settings.
 */
public final class Ads {
    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    public static final class Settings {
        static final String KEY_AUTO_HIDE = "ads_auto_hide";

        public static boolean isAutoHideEnabled(Activity activity) {
            // A missing value counts as enabled, so this returns true until false is stored under
            // the key.
            return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_AUTO_HIDE, true);
        }
    }
}
