/*
 * Collects the server, IGG and character ids for a purchase as a JSON object string, which pay
 * gives billing as its developer payload.
 */
package com.syvitia.sdk.payment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Who a purchase is for. It travels with the purchase to the game's server.
 */
public class IGGPaymentPayload {

    /**
     * Setting a field twice keeps the last value, and unset fields are absent from the JSON.
     */
    private final Map<String, String> fields = new HashMap<String, String>();

    public void setServerId(String serverId) {
        fields.put("server_id", serverId);
    }

    public void setIggId(String iggId) {
        fields.put("iggid", iggId);
    }

    public void setCharacterId(String characterId) {
        fields.put("character_id", characterId);
    }

    @Override
    public String toString() {
        return new JSONObject(fields).toString();
    }
}
