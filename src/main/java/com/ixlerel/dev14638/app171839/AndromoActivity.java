package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it lays out the screen through its setContentView() hook, sets up
 * the toolbar with up navigation to the screen's parent, hands the theme's toolbar colours to
 * the screen and loads the screen's ad a moment after it shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the screen shows its ad is loaded again. */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    /**
     * Tells which theme families the platform offers.
     */
    public static class ThemeHelper {
        public boolean isThemeAvailable(Context context, String theme) {
            if ("material".equals(theme)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            }
            return "holo".equals(theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens this one goes up to; the first is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colour and the tint for its content; -1 for a colour the theme lacks. */
    protected abstract void onToolbarSwatchReady(int defaultColor, int tintColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int toolbarColor = colors.getColor(0, -1);
        colors.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Called a moment after the screen shows; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu a screen has inflated; the menu shows when it has items or when
     * showWhenEmpty is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        return super.onCreateOptionsMenu(menu) && (menu.size() > 0 || showWhenEmpty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents != null && parents.length > 0) {
            Intent up = new Intent().setClassName(this, parents[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
