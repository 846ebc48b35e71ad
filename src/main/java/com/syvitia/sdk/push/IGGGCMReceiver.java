/*
 * Forwards each GCM message to the app's own notification broadcast, but only while an IGG id is
 * stored for pushes; the extra's key is the same constant as the broadcast's action.
 */
package com.syvitia.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the messages that GCM delivers to the app and hands each on to the receiver that the game
 * registered, while pushes are on for an IGG id.
 */
public class IGGGCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An unset key reads as "", so messages are dropped until IGGPushNotification.initialize
        // has stored a non-empty id.
        if ("".equals(IGGGCMPushNotification.storage(context).readString(IGGGCMPushNotification.KEY_IGG_ID))) {
            return;
        }
        Intent notification = new Intent(IGGGCMPushNotification.NOTIFICATION_ACTION);
        notification.setPackage(context.getPackageName());
        notification.putExtra(IGGGCMPushNotification.NOTIFICATION_ACTION, intent.getStringExtra("message"));
        context.sendBroadcast(notification);
    }
}
