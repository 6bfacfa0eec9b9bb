/*
 * Opens this app's store listing for whichever store the build targets, built from a sublink
 * string resource. Amazon and Samsung get links derived from the sublink. Any other store gets a
 * market URI paired with a Google Play web URL.
 */
package com.beltenor.roro;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1603216149_d45c0c32f3 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1603216149_d45c0c32f3_sublink);
        if (MarketLinkUtils.isAmazonStore()) {
            String asin = MarketLinkUtils.getAmazonAsin(sublink);
            // An empty ASIN means no Amazon link can be built, so a toast is shown instead.
            if (asin.length() > 0) {
                MarketLinkUtils.openMarketLink(context, "amzn://apps/" + asin,
                        "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkUtils.isSamsungStore()) {
            String samsungLink = MarketLinkUtils.getSamsungLink(context, sublink);
            // A null or empty Samsung link opens nothing and shows no message.
            if ((samsungLink != null) && !samsungLink.equals("")) {
                MarketLinkUtils.openMarketLink(context, samsungLink, samsungLink);
            }
        } else {
            // The web prefix depends on how the sublink starts: "details?" and "developer?" get
            // the http apps/ prefix, "dev?" gets the https apps/ prefix, and anything else goes
            // under the plain store/ prefix.
            MarketLinkUtils.openMarketLink(context, "market://" + sublink,
                    (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/") + sublink);
        }
    }
}
