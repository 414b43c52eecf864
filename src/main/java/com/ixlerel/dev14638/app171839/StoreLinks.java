package com.ixlerel.dev14638.app171839;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links of this build, the Play build: no Amazon and no custom store.
 */
public final class StoreLinks {
    public static boolean isAmazonBuild() {
        return false;
    }

    public static boolean isCustomStoreBuild() {
        return false;
    }

    /** The app id after "id=" of a store link; "" when it has none. */
    public static String getAmazonAppId(String link) {
        int start = link.indexOf("id=");
        return start != -1 ? link.substring(start + 3) : "";
    }

    /** The custom store's link for a store link; null, as this build has no custom store. */
    public static String getCustomStoreLink(Context context, String link) {
        return null;
    }

    /** Opens the uri, else the fallback url; a toast says when neither opens. */
    public static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
