/*
 * Gives this device a stable guest id. The first construction makes a random UUID and writes it to
 * the igg_device_guest storage, and every later construction reads the same value back.
 */
package com.syvitia.sdk.account;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.LocalStorage;

import java.util.UUID;

/**
 * This device as a guest account. Its id is made once and kept, so it stays the same from launch
 * to launch.
 */
public class IGGDeviceGuest {

    private final String deviceId;

    public IGGDeviceGuest() {
        LocalStorage store = new LocalStorage(IGGSDK.sharedInstance().getApplication(), "igg_device_guest");
        String id = store.readString("device_id");
        if ("".equals(id)) {
            id = UUID.randomUUID().toString();
            store.writeString("device_id", id);
        }
        deviceId = id;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
