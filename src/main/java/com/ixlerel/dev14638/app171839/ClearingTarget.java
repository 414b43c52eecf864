/*
 * Glide Target that shows nothing: each lifecycle and load callback is empty, and the request
 * Glide assigns is kept in the given RequestHolder, so code sharing that holder can reach this
 * target's request.
 */
package com.ixlerel.dev14638.app171839;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public final class ClearingTarget<Z> implements Target<Z> {
  private RequestHolder requestHolder;

  public ClearingTarget(RequestHolder whatToClear) {
    requestHolder = whatToClear;
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onStop() {

  }

  @Override
  public void onStart() {

  }

  @Override
  public void onLoadStarted(Drawable placeholder) {

  }

  @Override
  public void onLoadCleared(Drawable placeholder) {

  }

  @Override
  public void setRequest(Request request) {
    // requestHolder must be non-null, because the constructor stores it without a check.
    requestHolder.setRequest(request);
  }

  @Override
  public Request getRequest() {
    return requestHolder.getRequest();
  }

  @Override
  public void getSize(SizeReadyCallback cb) {
    cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
    // After the callback receives Integer.MIN_VALUE for both sides, the method always throws, so
    // every size query ends in an exception.
    throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
  }

  @Override
  public void onLoadFailed(Exception e, Drawable errorDrawable) {
  }

  @Override
  public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
  }
}
