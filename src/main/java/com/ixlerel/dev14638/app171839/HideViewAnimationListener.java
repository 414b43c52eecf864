package com.ixlerel.dev14638.app171839;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides its view once the animation that slides it away has ended.
 */
public class HideViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    public HideViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
