package com.veltarex.shopandgive;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltarex.shopandgive.util.CacheStore;

/**
 * Sets up the SDKs the screens use and keeps the application context for code running outside a
 * screen.
 */
public class TGMApplication extends Application {

    /**
     * Null until onCreate has run; static so code outside a screen can reach the context.
     */
    private static Context appContext;

    /**
     * The screens call setCurrentScreen on this, so it must be set before any activity is created,
     * which Application.onCreate guarantees.
     */
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(appContext);

        // Each start is a launch for the rate-app prompt
        CacheStore.incrementSessionId(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
