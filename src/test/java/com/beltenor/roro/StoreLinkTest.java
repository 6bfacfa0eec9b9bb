/*
 * Checks which link the store shortcut opens as intent handlers are registered and the device
 * manufacturer changes, reading the started activity's data, or the latest toast when nothing
 * started.
 */
package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    @Before
    public void setUp() {
        // Makes startActivity fail when no registered activity resolves the intent, so an
        // unmatched link reaches the failure path and its toast.
        shadowOf(app()).checkActivities(true);
    }

    private static void installHandlerOf(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "Store";
        // Registrations add up within a test, so later calls leave earlier handlers in place.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /**
     * Runs the store link and answers the link opened, or the toast shown.
     */
    private static String open(Context context) {
        new Googleplay_1603216149_d45c0c32f3().runIntent(context);
        // Takes the activity off the shadow's queue, so each open sees only its own result; null
        // means nothing started.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        return opened != null ? opened.getDataString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensTheMarketLinkOrTheWebPage() {
        // Order matters: the toast first, the web page once it resolves, then the market link,
        // which wins although the web handler stays registered.
        assertEquals("Unable to open the store page.", open(app()));
        installHandlerOf("http://play.google.com/store/apps/details?id=com.beltenor.roro");
        assertEquals("http://play.google.com/store/apps/details?id=com.beltenor.roro", open(app()));
        installHandlerOf("market://details?id=com.beltenor.roro");
        assertEquals("market://details?id=com.beltenor.roro", open(app()));
    }

    @Test
    public void opensTheAmazonAppstoreOnAnAmazonDevice() {
        ShadowBuild.setManufacturer("Amazon");
        installHandlerOf("amzn://apps/android?p=com.beltenor.roro");
        assertEquals("amzn://apps/android?p=com.beltenor.roro", open(app()));

        // Answers a developer page path for the sublink string and defers every other lookup to
        // the real resources.
        Resources resources = new Resources(app().getAssets(), app().getResources().getDisplayMetrics(),
                app().getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1603216149_d45c0c32f3_sublink
                        ? "developer?id=Beltenor" : super.getString(id);
            }
        };
        // Returning itself as the application context keeps the overridden resources in view if
        // the code switches to the application context.
        Context noAsin = new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Only the package link has a handler, so the changed sublink must end in the toast.
        assertEquals("Unable to open the store page.", open(noAsin));
    }

    @Test
    public void opensTheSamsungStoreOnASamsungDevice() {
        ShadowBuild.setManufacturer("samsung");
        installHandlerOf("samsungapps://ProductDetail/com.beltenor.roro");
        assertEquals("samsungapps://ProductDetail/com.beltenor.roro", open(app()));
    }
}
