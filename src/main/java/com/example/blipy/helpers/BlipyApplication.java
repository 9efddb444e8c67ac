package com.example.blipy.helpers;

import android.app.Application;
import android.content.Context;

import com.example.blipy.R;

import io.intercom.android.sdk.Intercom;

/**
 * Holds the application context for the static helpers and one flag telling whether an activity
 * of the app is in the foreground; toasts are drawn only then.
 */
public class BlipyApplication extends Application {
    private static Context context;
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts, so static helpers that read getAppContext see it from
        // their first call.
        context = getApplicationContext();
        // Intercom.client() throws until this has run.
        Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id));
    }

    public static Context getAppContext() {
        return context;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * One flag, not a count: the last resume or pause call wins, whichever activity made it.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
