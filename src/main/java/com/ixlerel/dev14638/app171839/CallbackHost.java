package com.ixlerel.dev14638.app171839;

/**
 * The host that an ad view reports to.
 */
public interface CallbackHost {
}
