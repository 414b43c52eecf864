/*
 * Returns 31 times the seed plus Arrays.hashCode of the values.
 */
package com.ixlerel.dev14638.app171839;

import java.util.Arrays;

public final class HashCodeUtils {
    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
