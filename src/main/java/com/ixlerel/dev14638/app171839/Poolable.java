/*
 * Empty marker interface, implemented by ObjectArray.
 */
package com.ixlerel.dev14638.app171839;

public interface Poolable { }
