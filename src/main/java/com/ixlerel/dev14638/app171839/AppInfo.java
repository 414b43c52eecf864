package com.ixlerel.dev14638.app171839;

import android.content.Context;

/**
 * The application's name, for the share text.
 */
public final class AppInfo {
    /** The resource id of the application's label; 0 when the label is not a resource. */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
