/*
 * Checks, under Robolectric, Glide's configured decode format and two of the app's Glide targets.
 * ColorFilterImageTarget is given laid-out ImageViews and a StillDrawable, so the tests can see
 * whether a filter was applied and whether the drawable was wrapped for squaring. ClearingTarget
 * is checked against the RequestHolder it writes its request into. Each test builds its own views
 * and targets from the shared application context.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SquaringDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class GlideTargetsTest {

    /**
     * The Robolectric application is both the context for Glide.get and the context of every
     * ImageView built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideDecodesArgb8888ThroughTheManifestModule() throws Exception {
        // The decode format is a private field of Glide, so it is read by reflection; if Glide has
        // no field of this name, getDeclaredField throws NoSuchFieldException and the test fails.
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(Glide.get(context)));
    }

    /**
     * Calling layout directly gives the view fixed bounds without a measure pass, so getWidth and
     * getHeight return width and height; the squaring case depends on these sizes.
     */
    private ImageView laidOutView(int width, int height) {
        ImageView view = new ImageView(context);
        view.layout(0, 0, width, height);
        return view;
    }

    /** A still drawable of the given size that keeps the filter it is given. */
    private static class StillDrawable extends GlideDrawable {
        final int width;
        final int height;
        /**
         * Null until setColorFilter is called with a filter.
         */
        ColorFilter filter;

        StillDrawable(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getIntrinsicWidth() { return width; }
        @Override public int getIntrinsicHeight() { return height; }
        @Override public boolean isAnimated() { return false; }
        @Override public void setLoopCount(int loopCount) { }
        @Override public void start() { }
        @Override public void stop() { }
        @Override public boolean isRunning() { return false; }
        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { filter = colorFilter; }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    @Test
    public void colorFilterTargetFiltersLoadedDrawableAndPlaceholder() {
        // 300 by 100 is far from square, so the 60 by 20 drawable is expected to be set unchanged,
        // not wrapped.
        ImageView view = laidOutView(300, 100);
        // An identity ColorMatrix: the assertions only check that some filter was set, not what it
        // does to colors.
        ColorFilterImageTarget target = new ColorFilterImageTarget(view, new ColorMatrix());
        StillDrawable drawable = new StillDrawable(60, 20);
        // The second argument, the animation, is null, so no transition runs.
        target.onResourceReady(drawable, null);
        assertSame(drawable, view.getDrawable());
        assertNotNull(drawable.filter);

        ColorDrawable placeholder = new ColorDrawable(0xff00ff00);
        // Placeholders arrive through setDrawable and must get the filter too.
        target.setDrawable(placeholder);
        assertSame(placeholder, view.getDrawable());
        assertNotNull(placeholder.getColorFilter());
        // Null must clear the view rather than throw.
        target.setDrawable(null); // no placeholder
        assertNull(view.getDrawable());
    }

    @Test
    public void colorFilterTargetSquaresNearSquareImageOnly() {
        // A 300 by 310 view counts as near square, so a 64 by 64 drawable is wrapped in a
        // SquaringDrawable whose intrinsic width is the view's 300, not the drawable's 64.
        ImageView square = laidOutView(300, 310);
        new ColorFilterImageTarget(square, null).onResourceReady(new StillDrawable(64, 64), null);
        assertTrue(square.getDrawable() instanceof SquaringDrawable);
        assertEquals(300, square.getDrawable().getIntrinsicWidth());

        // The same square drawable in a 300 by 100 view is set as is, and with a null matrix
        // setColorFilter is never called, so filter stays null.
        ImageView wide = laidOutView(300, 100);
        StillDrawable drawable = new StillDrawable(64, 64);
        new ColorFilterImageTarget(wide, null).onResourceReady(drawable, null);
        assertSame(drawable, wide.getDrawable());
        assertNull(drawable.filter);
    }

    @Test
    public void clearingTargetKeepsItsRequestInTheHolder() {
        RequestHolder holder = new RequestHolder();
        ClearingTarget<Object> target = new ClearingTarget<>(holder);
        // The proxy answers every Request method with null and serves only as an identity to
        // compare; a Request method returning a primitive would throw NullPointerException if
        // called, so setRequest must not call one.
        Request request = (Request) Proxy.newProxyInstance(Request.class.getClassLoader(),
                new Class<?>[] {Request.class}, (proxy, method, args) -> null);
        // The request must be readable from both the holder and the target, so both getters read
        // the same storage.
        target.setRequest(request);
        assertSame(request, holder.getRequest());
        assertSame(request, target.getRequest());
    }
}
