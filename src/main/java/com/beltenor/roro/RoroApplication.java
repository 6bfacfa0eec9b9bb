/*
 * Gives NetworkChecker the application context before any activity or service is created.
 */
package com.beltenor.roro;

import android.app.Application;

public class RoroApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(getApplicationContext());
    }
}
