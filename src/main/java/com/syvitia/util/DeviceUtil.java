/*
 * Reads the device's network state and its locale language from the given context.
 */
package com.syvitia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The language of the device's current locale, such as "en". */
    public static String getLanguage(Context context) {
        // Takes the first locale in the configuration's list.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
