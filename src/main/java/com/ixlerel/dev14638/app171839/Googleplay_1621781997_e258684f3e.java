/*
 * Opens the store link held in the sublink string resource, picking the Amazon appstore, a custom
 * store or Google Play by build type, and passes StoreLinks.openUri an app URI together with a web
 * URL.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1621781997_e258684f3e {

    public void runIntent(Context context) {
	    String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1621781997_e258684f3e_sublink);
	
	    if (StoreLinks.isAmazonBuild()) {
            String amzn = StoreLinks.getAmazonAppId(link);
            // An empty Amazon app id shows a toast instead of opening a link.
            if (amzn.length() > 0) {
                StoreLinks.openUri(context, "amzn://apps/" + amzn, "http://www.amazon.com/gp/mas/dl/" + amzn);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (StoreLinks.isCustomStoreBuild()) {
                String storeLink = StoreLinks.getCustomStoreLink(context, link);
                // A null or empty custom store link does nothing, with no message.
                if (storeLink != null && !storeLink.equals("")) {
                    StoreLinks.openUri(context, storeLink, storeLink);
                }
            } else {
                //Create the URI with a market link.
                String uri = "market://" + link;
                String url = "http://play.google.com/store/";
                if (link.startsWith("details?") || link.startsWith("developer?")) {
                    url += "apps/";
                } else if (link.startsWith("dev?")) {
                    url = "https://play.google.com/store/apps/";
                }
                StoreLinks.openUri(context, uri, url+link);
            }
        }
	}
}
