/*
 * Holds one login's id, access key, bind flag, login type, email and expiry, plus a static
 * currentSession shared by login, bind and IGGSDK.initialize. start writes every field to
 * LocalStorage, restore reads them back, and delete clears them. restore treats an empty accesskey
 * as the sign that nothing is kept. Every field except hasBind is fixed, and markBound updates
 * hasBind in memory and storage together.
 */
package com.syvitia.sdk.account;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant.IGGLoginType;
import com.syvitia.util.LocalStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged-in IGG account. The current one is kept in LocalStorage "igg_login_session" until it
 * expires.
 */
public class IGGAccountSession {

    /**
     * Null until a login or initialize assigns it; IGGAccountLogin and IGGSDK set it directly, and
     * start sets it to the started session.
     */
    public static IGGAccountSession currentSession;

    private static final String STORAGE = "igg_login_session";

    private final String iggId;
    private final String accesskey;
    private boolean hasBind;
    private final IGGLoginType loginType;
    private final String email;
    /** Milliseconds since the epoch. */
    private final long expireAt;

    IGGAccountSession(String iggId, String accesskey, boolean hasBind, IGGLoginType loginType,
            String email, long expireAt) {
        this.iggId = iggId;
        this.accesskey = accesskey;
        this.hasBind = hasBind;
        this.loginType = loginType;
        this.email = email;
        this.expireAt = expireAt;
    }

    /** The session for an answer that the server refused. */
    static IGGAccountSession invalid() {
        // Empty id and key with expireAt 0, so isExpired is true and isValid is false for it.
        return new IGGAccountSession("", "", false, IGGLoginType.NONE, "", 0);
    }

    /** Reads a login reply: "iggid", "access_key", "has_bind" and "expire_at" in seconds. */
    static IGGAccountSession fromResult(JSONObject result, IGGLoginType loginType, String email)
            throws JSONException {
        return new IGGAccountSession(result.getString("iggid"), result.getString("access_key"),
                result.optBoolean("has_bind"), loginType, email,
                result.getLong("expire_at") * 1000L);
    }

    public String getIGGId() {
        return iggId;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public boolean isHasBind() {
        return hasBind;
    }

    public IGGLoginType getLoginType() {
        return loginType;
    }

    /** Holds "email" for a Google Play login. */
    public Map<String, Object> getExtra() {
        Map<String, Object> extra = new HashMap<String, Object>();
        if (loginType == IGGLoginType.GOOGLE_PLAY) {
            extra.put("email", email);
        }
        return extra;
    }

    public boolean isExpired() {
        // The test uses >=, so the session counts as expired from the exact millisecond of
        // expireAt onward.
        return System.currentTimeMillis() >= expireAt;
    }

    public boolean isValid() {
        // Needs a non-empty id and key and an unexpired time, so a restored session with an empty
        // iggid is unexpired yet invalid.
        return !"".equals(iggId) && !"".equals(accesskey) && !isExpired();
    }

    /** Makes this the current session and keeps it. */
    void start() {
        currentSession = this;
        LocalStorage store = storage();
        store.writeString("iggid", iggId);
        store.writeString("accesskey", accesskey);
        store.writeBoolean("has_bind", hasBind);
        store.writeString("login_type", loginType.name());
        store.writeString("email", email);
        // expireAt is kept as a decimal string, and restore parses it back with Long.parseLong.
        store.writeString("expire_at", Long.toString(expireAt));
    }

    void markBound() {
        hasBind = true;
        storage().writeBoolean("has_bind", true);
    }

    /** The kept session, expired or not; null when none is kept. */
    public static IGGAccountSession restore() {
        LocalStorage store = storage();
        // A session started with an empty access key would likewise read back as nothing kept.
        if ("".equals(store.readString("accesskey"))) {
            return null;
        }
        return new IGGAccountSession(store.readString("iggid"), store.readString("accesskey"),
                store.readBoolean("has_bind"), IGGLoginType.valueOf(store.readString("login_type")),
                store.readString("email"), Long.parseLong(store.readString("expire_at")));
    }

    static void delete() {
        storage().clear();
    }

    private static LocalStorage storage() {
        // Builds a new LocalStorage on each call, bound to the Application on IGGSDK, so that must
        // be set before any read or write.
        return new LocalStorage(IGGSDK.sharedInstance().getApplication(), STORAGE);
    }
}
