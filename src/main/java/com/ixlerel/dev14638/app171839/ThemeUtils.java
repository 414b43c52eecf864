package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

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

    /** The colour a theme attribute gives; 0 when the theme does not set it. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource, such as a style, that a theme attribute points to; 0 when it is unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context with the style laid over its theme. */
    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context, R.attr.colorAccent);
    }

    /** The colour of inactive indicators: the colour halfway to the theme's secondary text colour. */
    public static int blendColor(Context context, int color) {
        return ColorUtils.blendARGB(color, getThemeColor(context, android.R.attr.textColorSecondary), 0.5f);
    }
}
