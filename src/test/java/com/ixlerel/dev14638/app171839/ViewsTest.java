/*
 * Checks view helpers inside one Robolectric activity. ColumnGridLayoutManager picks its column
 * count from the recycler's width. The StandInAdBanner slides in and hides after a delay unless
 * auto-hide is switched off in the default shared preferences. CustomCheckboxPreference lifts the
 * single-line limit from its title. Banner timing is driven by advancing the main looper.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlerel.dev14638.app171839.stubs.StandInAdBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void columnGridLayoutManagerPicksSpanFromWidth() {
        RecyclerView recycler = new RecyclerView(activity);
        int reference = ThemeUtils.getReferenceWidth(activity);
        // The recycler is made 8/5 of the reference width; for example, a reference of 400 gives
        // 640.
        recycler.layout(0, 0, reference * 8 / 5, 400);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        manager.setSpanCount(2);
        recycler.setLayoutManager(manager);
        manager.onAttachedToWindow(recycler);
        // Attaching replaces the span of 2 that was set with one computed from the width, here 3.
        assertEquals(3, manager.getSpanCount());
        manager.onDetachedFromWindow(recycler, null);
        // Detaching and attaching again gives the same count, so the result depends only on the
        // width.
        manager.onAttachedToWindow(recycler);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void slidingAdViewShowsInContainerAndSlidesAway() {
        LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        // showAnimated returns true and adds the banner as the container's first child.
        assertEquals(true, new StandInAdBanner().showAnimated(activity, container, Ads.Position.BOTTOM));
        View banner = container.getChildAt(0);
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is still visible at 19 seconds and gone by 21.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void slidingAdViewStaysWhenAutoHideIsOff() {
        // commit writes synchronously, so the banner reads auto-hide as off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(Ads.Settings.KEY_AUTO_HIDE, false).commit();
        FrameLayout container = new FrameLayout(activity);
        new StandInAdBanner().showAnimated(activity, container, Ads.Position.TOP);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // With auto-hide off, no animation is ever set on the banner, even after 30 seconds.
        assertNull(container.getChildAt(0).getAnimation());
    }

    @Test
    public void customCheckboxPreferenceLetsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        TextView title = new TextView(activity);
        // The preference looks up android.R.id.title. The title is made single-line first, so the
        // assertion shows that binding changed it.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(activity);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.getMaxLines() == 1);
    }
}
