package com.ixlerel.dev14638.app171839;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.g;
import com.bumptech.glide.f.b.i;
import com.bumptech.glide.f.b_2;

/**
 * Keeps its request in the given RequestHolder; every other callback does nothing.
 */
public final class ClearingTarget<Z> implements i<Z> {
  private RequestHolder requestHolder;

  public ClearingTarget(RequestHolder whatToClear) {
    requestHolder = whatToClear;
  }

  @Override
  public void d_() {
  }

  @Override
  public void c() {

  }

  @Override
  public void b() {

  }

  @Override
  public void a(Drawable placeholder) {

  }

  @Override
  public void b(Drawable placeholder) {

  }

  @Override
  public void a(b_2 request) {
    requestHolder.setRequest(request);
  }

  @Override
  public b_2 e() {
    return requestHolder.getRequest();
  }

  @Override
  public void a(g cb) {
    // Reports Integer.MIN_VALUE for both values, then always throws, so a caller never gets a
    // normal return here.
    cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
    throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
  }

  @Override
  public void a(Exception e, Drawable errorDrawable) {
  }

  @Override
  public void a(Z resource, com.bumptech.glide.f.a.c<? super Z> glideAnimation) {
  }
}
