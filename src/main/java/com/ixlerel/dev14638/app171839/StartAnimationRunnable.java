/*
 * Wraps a view and an animation in a Runnable, so the animation can start later, for example when
 * posted to a handler or a view.
 */
package com.ixlerel.dev14638.app171839;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
public class StartAnimationRunnable implements Runnable {
    private final View view;
    private final Animation animation;

    public StartAnimationRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
