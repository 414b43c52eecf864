/*
 * One-method contract for cancelling work, optionally interrupting it while it runs.
 */
package com.ixlerel.dev14638.app171839;

public interface Cancelable {

    boolean cancel(boolean mayInterruptIfRunning);
}
