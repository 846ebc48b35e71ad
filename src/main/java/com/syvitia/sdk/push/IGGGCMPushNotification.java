/*
 * Handles the receiving side of pushed messages for one IGG id. registerReceiver listens for the
 * NOTIFICATION_ACTION broadcast on the Application context, and onDestroy unregisters that
 * receiver. uninitialize clears the igg_push storage only when it holds this id. The receiver is
 * kept in a field just so onDestroy can unregister it, and registering again overwrites that
 * field.
 */
package com.syvitia.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.LocalStorage;

/**
 * Pushed messages for one IGG id. Each message reaches a registered receiver as a broadcast whose
 * extra NOTIFICATION_ACTION holds its text.
 */
public class IGGGCMPushNotification {

    public static final String NOTIFICATION_ACTION = "com.syvitia.sdk.push.NOTIFICATION_ACTION";
    static final String KEY_IGG_ID = "iggid";

    private final String iggId;
    private BroadcastReceiver receiver;

    IGGGCMPushNotification(String iggId) {
        this.iggId = iggId;
    }

    /** Holds the IGG id that pushes are on for. */
    static LocalStorage storage(Context context) {
        return new LocalStorage(context, "igg_push");
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
        Context context = IGGSDK.sharedInstance().getApplication();
        IntentFilter filter = new IntentFilter(NOTIFICATION_ACTION);
        // From Android 13 a runtime-registered receiver must declare whether it is exported. This
        // one is not exported, so other apps' broadcasts do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void onDestroy() {
        if (receiver != null) {
            IGGSDK.sharedInstance().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** Stops pushes for this IGG id. */
    public void uninitialize() {
        LocalStorage store = storage(IGGSDK.sharedInstance().getApplication());
        // Storage that holds another IGG id is left untouched.
        if (iggId.equals(store.readString(KEY_IGG_ID))) {
            store.clear();
        }
    }
}
