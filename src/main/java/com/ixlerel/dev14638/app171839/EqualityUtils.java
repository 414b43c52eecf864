/*
 * Compares two ints by value and is true only when they match.
 */
package com.ixlerel.dev14638.app171839;

public final class EqualityUtils {
    public static boolean equal(int a, int b) {
        return a == b;
    }
}
