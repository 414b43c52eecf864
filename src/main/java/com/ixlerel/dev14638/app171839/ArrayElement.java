package com.ixlerel.dev14638.app171839;

/**
 * An element held by an ObjectArray.
 */
public interface ArrayElement {
}
