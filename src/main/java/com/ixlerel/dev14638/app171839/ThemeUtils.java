package com.ixlerel.dev14638.app171839;

import android.content.Context;

/**
 * Theme and layout helpers.
 */
public final class ThemeUtils {
    /** Width in dp that the default column count of a grid fills. */
    private static final int REFERENCE_WIDTH_DP = 360;

    public static boolean useAdaptiveColumns(Context context) {
        return true;
    }

    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
