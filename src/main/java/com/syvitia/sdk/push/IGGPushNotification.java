/*
 * Keeps one shared instance whose initialize stores the IGG id that IGGGCMReceiver checks before
 * it forwards any message.
 */
package com.syvitia.sdk.push;

import com.syvitia.sdk.IGGSDK;

/**
 * Turns pushed messages on for a logged-in IGG id.
 */
public class IGGPushNotification {

    private static final IGGPushNotification instance = new IGGPushNotification();

    public static IGGPushNotification sharedInstance() {
        return instance;
    }

    /** Pushes for iggId go on until its notification is uninitialized. */
    public IGGGCMPushNotification initialize(String iggId) {
        IGGGCMPushNotification notification = new IGGGCMPushNotification(iggId);
        // IGGGCMReceiver tests this stored id, so an empty iggId leaves every pushed message
        // dropped.
        IGGGCMPushNotification.storage(IGGSDK.sharedInstance().getApplication()).writeString(IGGGCMPushNotification.KEY_IGG_ID, iggId);
        return notification;
    }
}
