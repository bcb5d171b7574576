// Stand-in for the Crashlytics crash reporting service (not served here): writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
    private static final String TAG = "Crashlytics";

    public static void log(String msg)
    {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable e)
    {
        Log.w(TAG, "exception", e);
    }

    public static void setString(String key, String value)
    {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserName(String name)
    {
        Log.i(TAG, "user = " + name);
    }
}
