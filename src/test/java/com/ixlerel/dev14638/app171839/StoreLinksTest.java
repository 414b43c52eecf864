/*
 * Checks the store-link openers against the activity starts that Robolectric records. With
 * activity checking on, an intent that nothing resolves is not started, so each test registers
 * with addViewer exactly the links it wants to succeed. One test registers the market link, one
 * registers only the web link, and one registers nothing. Together they show openUri trying the
 * market link first, then the web link, and finally showing a toast.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opening the store: Robolectric records the started activities. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // An activity is then started only when the package manager resolves its intent.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Registers a resolving activity for an ACTION_VIEW intent carrying exactly this URI. Any
     * other URI still resolves to nothing.
     */
    private void addViewer(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.ViewActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void googlePlayEntryOpensTheMarketLink() {
        // The market link carries the app's own package id, which runIntent is expected to open.
        addViewer("market://details?id=com.ixlerel.dev14638.app171839");
        new Googleplay_1621781997_e258684f3e().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.ixlerel.dev14638.app171839", intent.getDataString());
        // Masking tests only the NEW_TASK bit, which is needed when starting from an application
        // context. Other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void openUriFallsBackToTheWebUrl() {
        // Only the web link resolves, so the market attempt fails, the web URL is started, and no
        // toast is shown.
        addViewer("http://play.google.com/store/apps/details?id=x");
        StoreLinks.openUri(app, "market://details?id=x", "http://play.google.com/store/apps/details?id=x");
        assertEquals("http://play.google.com/store/apps/details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void openUriToastsWhenNothingOpens() {
        // Nothing is registered, so neither link resolves and the user only gets the
        // unable-to-open toast.
        StoreLinks.openUri(app, "market://details?id=x", "http://play.google.com/store/apps/details?id=x");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
