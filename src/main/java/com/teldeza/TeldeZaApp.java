package com.teldeza;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that runs without an Activity.
 */
public class TeldeZaApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
