package com.ixlerel.dev14638.app171839;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SquaringDrawable;

/**
 * Shows loaded images with an optional color matrix filter, applied to both loaded drawables and
 * the one passed to setDrawable().
 */
public class ColorFilterImageTarget extends ImageViewTarget<GlideDrawable> {
    private GlideDrawable drawable;
    private ColorMatrix colorMatrix;
    private int loopCount = GlideDrawable.LOOP_FOREVER;

    public ColorFilterImageTarget(ImageView view, ColorMatrix colorMatrix) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    private void showResource(GlideDrawable resource) {
        view.setImageDrawable(resource);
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
            drawable.setLoopCount(this.loopCount);
            this.showResource(this.drawable);
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public void setResource(GlideDrawable resource) {
        this.showResource(resource);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        if (!resource.isAnimated()) {
            final float drawableWidth = resource.getIntrinsicWidth();
            final float drawableHeight = resource.getIntrinsicHeight();
            final float viewWidth = view.getWidth();
            final float viewHeight = view.getHeight();

            // viewRatio is the view's aspect ratio and drawableRatio the image's. Example: a 300x310 view
            // gives 0.968 and a 64x64 image 1.0, both within 0.05 of 1. A zero view height yields
            // Infinity or NaN, which fails the test.
            final float viewRatio = viewWidth / viewHeight;
            final float drawableRatio = drawableWidth / drawableHeight;

            final float SCALE_DIFFERENCE = 0.05f;

            // both the view and the image are nearly square: draw the image as a square of the view's width
            if (Math.abs(viewRatio - 1f) <= SCALE_DIFFERENCE && Math.abs(drawableRatio - 1f) <= SCALE_DIFFERENCE) {
                resource = new SquaringDrawable(resource, this.view.getWidth());
            }
        }

        if (resource != null && this.colorMatrix != null) {
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
            resource.mutate();
            resource.setColorFilter(colorFilter);
        }
        super.onResourceReady(resource, animation);
        // Kept so setColorMatrix can filter it again later and onStart()/onStop() can start and stop it.
        this.drawable = resource;
        resource.setLoopCount(this.loopCount);
        resource.start();
    }

    @Override
    public void setDrawable(Drawable placeholder) {
        if (colorMatrix != null && placeholder != null) {
            // The same filter is applied to the placeholder so it matches the loaded image.
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
            placeholder.mutate();
            placeholder.setColorFilter(colorFilter);
        }
        this.view.setImageDrawable(placeholder);
    }

    @Override
    public void onStart() {
        if (this.drawable != null) {
            this.drawable.start();
        }
    }

    @Override
    public void onStop() {
        if (this.drawable != null) {
            this.drawable.stop();
        }
    }
}
