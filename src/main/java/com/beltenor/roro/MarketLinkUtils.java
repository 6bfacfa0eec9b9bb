package com.beltenor.roro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Links to the app's page in the store of the device it runs on.
 */
final class MarketLinkUtils {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinkUtils() {
    }

    static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore path for a store sublink, or "" where none can be formed.
     */
    static String getAmazonAsin(String sublink) {
        return sublink.startsWith(DETAILS_PREFIX)
                ? "android?p=" + sublink.substring(DETAILS_PREFIX.length()) : "";
    }

    /**
     * The Samsung store link for a store sublink, or null where none can be formed.
     */
    static String getSamsungLink(Context context, String sublink) {
        return sublink.startsWith(DETAILS_PREFIX)
                ? "samsungapps://ProductDetail/" + sublink.substring(DETAILS_PREFIX.length()) : null;
    }

    /**
     * Views the market URI; where no app takes it, the web URL; where neither opens, a toast.
     */
    static void openMarketLink(Context context, String marketUri, String webUrl) {
        for (String link : new String[] {marketUri, webUrl}) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException ex) {
                // Try the next link.
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
