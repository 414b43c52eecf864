package com.ixlerel.dev14638.app171839.stubs;

import android.app.Activity;
import android.view.View;

import com.ixlerel.dev14638.app171839.R;
import com.ixlerel.dev14638.app171839.SlidingAdView;

/**
 * STAND-IN for the ad network: a plain banner with the word "Ad" on a solid shape, which
 * AdLoader shows in a screen's ad slot where the network's banner would go.
 */
public class StandInAdBanner extends SlidingAdView {
    @Override
    protected int getLayoutResId() {
        return R.layout.ad_banner;
    }

    @Override
    protected boolean canShow() {
        return true;
    }

    @Override
    protected boolean onViewInflated(Activity activity, View v) {
        return true;
    }
}
