package com.ixlerel.dev14638.app171839;

/**
 * Lets callers dismiss an object and ask whether it is already dismissed.
 */
public interface Dismissible {
    boolean isDismissed();
    void dismiss();
}
