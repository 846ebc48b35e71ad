package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Facebook app events: logs, under the tag "Facebook", the app's activations.
 */
public class AppEventsLogger {

    public static final String TAG = "Facebook";

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp");
    }
}
