package com.ixlerel.dev14638.app171839;

import android.app.Activity;
import android.widget.LinearLayout;

import com.ixlerel.dev14638.app171839.stubs.StandInAdBanner;

/**
 * Shows the ad banner in a screen's ad slot.
 */
public final class AdLoader {
    /** Adds the banner to the container unless it already holds one. */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null && container.getChildCount() == 0) {
            new StandInAdBanner().showAnimated(activity, container, Ads.Position.BOTTOM);
        }
    }

    /** Called when a screen restarts; the stand-in banner has nothing to resume. */
    public static void resume() {
    }
}
