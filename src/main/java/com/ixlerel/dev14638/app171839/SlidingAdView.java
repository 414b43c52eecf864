/*
 * Base for an ad view that subclasses describe through a layout id, a readiness check and an
 * inflation hook. showAnimated inflates the layout when canShow() allows it, passes the view to
 * onViewInflated and adds it to the container. For top or bottom positions with auto-hide enabled,
 * it also schedules a slide-out animation for 20 seconds later.
 */
package com.ixlerel.dev14638.app171839;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class SlidingAdView {
    boolean animating = false;
    boolean dismissed = false;

    CallbackHost callbackHost = null;

    protected abstract int getLayoutResId();

    /**
     * Checked before inflation; false makes showAnimated add nothing and return false.
     */
    protected abstract boolean canShow();

    /**
     * Receives the newly inflated view before it is added to the container; showAnimated ignores
     * the returned value.
     */
    protected abstract boolean onViewInflated(Activity activity, View v);

    protected void onPause(Activity activity) {
    }

    protected void onResume(Activity activity) {
    }

    protected void onAttach(Activity activity) {
    }

    public boolean showAnimated(Activity activity, ViewGroup container, int position) {
        // Returns true only when a view was inflated and added; a null activity or container,
        // canShow() returning false or a failed inflation all give false.
        if (activity == null || container == null) return false;

        boolean result = true;

        LayoutInflater inflater = activity.getLayoutInflater();

        View v = null;
        final int layoutId = getLayoutResId();
        if (canShow()) {
            // Inflated without a parent, then added to the container below.
            v = inflater != null ? inflater.inflate(layoutId, null) : null;
            if (v != null) {
                onViewInflated(activity, v);
            }
        }

        if (v != null) {
            container.addView(v);

            // slide the view out of sight after 20 seconds
            if (position == Ads.Position.BOTTOM) {
                if (Ads.Settings.isAutoHideEnabled(activity)) {
                    // Moves the view down by its own full height, from a y offset of 0 to 1.0
                    // times its height.
                    TranslateAnimation animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                    animation.setDuration(500);
                    // A factor of 1.0 makes the slide start slowly and speed up.
                    animation.setInterpolator(new AccelerateInterpolator(1.0f));
                    animation.setAnimationListener(new HideViewAnimationListener(v));
                    StartAnimationRunnable r = new StartAnimationRunnable(v, animation);
                    // The Handler posts to the calling thread's looper, so showAnimated must run
                    // on a looper thread such as the UI thread.
                    new Handler().postDelayed(r, 20000);
                }
            } else if (position == Ads.Position.TOP) {
                if (Ads.Settings.isAutoHideEnabled(activity)) {
                    // The same slide, but upward to minus the view's own height.
                    TranslateAnimation animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                    animation.setDuration(500);
                    animation.setInterpolator(new AccelerateInterpolator(1.0f));
                    animation.setAnimationListener(new HideViewAnimationListener(v));
                    StartAnimationRunnable r = new StartAnimationRunnable(v, animation);
                    new Handler().postDelayed(r, 20000);
                }
            }
        } else {
            result = false;
        }

        return result;
    }
}
