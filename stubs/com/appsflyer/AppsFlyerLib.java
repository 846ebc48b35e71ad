package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution service: logs, under the tag "AppsFlyer", what the app
 * would send it.
 */
public class AppsFlyerLib {

    public static final String TAG = "AppsFlyer";

    public static void setAppUserId(String userId) {
        Log.i(TAG, "user id: " + userId);
    }

    public static void setAppsFlyerKey(String key) {
        Log.i(TAG, "key: " + key);
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "tracking started");
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }
}
