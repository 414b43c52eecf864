/*
 * Tests bit 3 (value 8) of a flag int: 12 gives true, 4 gives false.
 */
package com.ixlerel.dev14638.app171839;

public final class FlagUtils {
    public static boolean isFlag8Set(int flagState) {
        return (flagState & 8) != 0;
    }
}
