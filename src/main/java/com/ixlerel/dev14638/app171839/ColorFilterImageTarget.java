package com.ixlerel.dev14638.app171839;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.f.b.c;
import com.bumptech.glide.f.b.h;
import com.bumptech.glide.load.resource.a.b;

/**
 * Shows loaded images with an optional color matrix filter, applied to both loaded drawables and
 * the one passed to c().
 */
public class ColorFilterImageTarget extends c {
    private b drawable;
    private ColorMatrix colorMatrix;
    private int loopCount = -1;

    public ColorFilterImageTarget(ImageView view, ColorMatrix colorMatrix) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    private void showResource(b resource) {
        ((ImageView) a_5).setImageDrawable(resource);
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        // A null matrix is stored but leaves the current drawable's filter unchanged.
        if (this.drawable != null && colorMatrix != null) {
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            // mutate() gives this drawable its own state, so the filter does not tint other
            // drawables sharing the same source.
            drawable.mutate();
            drawable.setColorFilter(colorFilter);
            drawable.a(this.loopCount);
            this.showResource(this.drawable);
        }
    }

    @Override
    public void a(Drawable errorDrawable) {
        super.a(errorDrawable);
    }

    @Override
    public void a(Object resource) {
        this.showResource((b) resource);
    }

    @Override
    public void b(Drawable placeholder) {
        super.b(placeholder);
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
    }

    @Override
    public void a(Object resource, com.bumptech.glide.f.a.c glideAnimation) {
        this.a((b) resource, glideAnimation);
    }

    public void a(b resource, com.bumptech.glide.f.a.c<? super b> animation) {
        if (!resource.a()) {
            final float bitmapWidth = resource.getIntrinsicWidth();
            final float bitmapHeight = resource.getIntrinsicHeight();
            final float viewWidth = ((ImageView) a_5).getWidth();
            final float viewHeight = ((ImageView) a_5).getHeight();

            // scaleX is the view's aspect ratio and scaleY the image's. Example: a 300x310 view
            // gives 0.968 and a 64x64 image 1.0, both within 0.05 of 1. A zero view height yields
            // Infinity or NaN, which fails the test.
            final float scaleX = viewWidth / viewHeight;
            final float scaleY = bitmapWidth / bitmapHeight;

            final float SCALE_DIFFERENCE = 0.05f;

            // both the view and the image are nearly square: draw the image as a square of the view's width
            if (Math.abs(scaleX - 1f) <= SCALE_DIFFERENCE && Math.abs(scaleY - 1f) <= SCALE_DIFFERENCE) {
                resource = new h(resource, ((ImageView) this.a_5).getWidth());
            }
        }

        if (resource != null && this.colorMatrix != null) {
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
            resource.mutate();
            resource.setColorFilter(colorFilter);
        }
        super.a(resource, animation);
        // Kept so setColorMatrix can filter it again later and b()/c() can start and stop it.
        this.drawable = resource;
        resource.a(this.loopCount);
        resource.start();
    }

    @Override
    public void c(Drawable placeholder) {
        if (colorMatrix != null) {
            // The same filter is applied to the placeholder so it matches the loaded image.
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
            placeholder.mutate();
            placeholder.setColorFilter(colorFilter);
        }
        ((ImageView) this.a_5).setImageDrawable(placeholder);
    }

    @Override
    public void b() {
        if (this.drawable != null) {
            this.drawable.start();
        }
    }

    @Override
    public void c() {
        if (this.drawable != null) {
            this.drawable.stop();
        }
    }
}
