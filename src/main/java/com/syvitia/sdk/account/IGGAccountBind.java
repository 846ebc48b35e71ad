/*
 * Links a Google account to the IGG id of the current session in two asynchronous steps.
 * GooglePlay.getToken first fetches a token for the email, and a request to the bind URL then
 * sends it together with the session's id and access key. BindListener hears the outcome once per
 * call, and success also marks the session bound both in memory and in storage.
 */
package com.syvitia.sdk.account;

import android.app.Activity;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Binds a Google account to the current IGG id.
 */
public class IGGAccountBind {

    /**
     * Passed to getToken so the activity can tell a bind's approval result apart from login's 1001
     * and the purchase's 10001.
     */
    public static final int REQUEST_CODE_BIND_REAUTH = 1002;
    /** The server's errCode for a Google account that is bound to another IGG id. */
    public static final String ERROR_BOUND_TO_ANOTHER = "3";

    public interface BindListener {
        /** replaced: the Google account is bound to another IGG id already. */
        void onBindFinished(boolean isBind, boolean replaced, boolean reAuthorized);
    }

    public void bindToGooglePlay(final String email, Activity activity, final BindListener listener) {
        GooglePlay.getToken(email, activity, REQUEST_CODE_BIND_REAUTH, new GooglePlay.TokenListener() {
            @Override
            public void onTokenFinished(String token, boolean reAuthorized) {
                // The session is read when the token arrives, not when binding starts. With no
                // token or no current session the bind fails at once, and reAuthorized still tells
                // whether approval was started.
                final IGGAccountSession session = IGGAccountSession.currentSession;
                if (token == null || session == null) {
                    listener.onBindFinished(false, false, reAuthorized);
                    return;
                }
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("game_id", IGGSDK.sharedInstance().getGameId());
                parameters.put("iggid", session.getIGGId());
                parameters.put("access_key", session.getAccesskey());
                parameters.put("email", email);
                parameters.put("token", token);
                new IGGService().CGIRequest(IGGURLBundle.sharedInstance().bindGooglePlayURL(), parameters,
                        new IGGService.CGIRequestListener() {
                            @Override
                            public void onCGIRequestFinished(IGGError iggError, JSONObject result, String responseString) {
                                if (iggError.isNone()) {
                                    session.markBound();
                                    listener.onBindFinished(true, false, false);
                                } else {
                                    // replaced is true only for a business error whose reply has
                                    // errCode "3"; a system or remote error gives false, false,
                                    // false.
                                    listener.onBindFinished(false, iggError.isBusinessError()
                                            && ERROR_BOUND_TO_ANOTHER.equals(iggError.getJSON().optString("errCode")), false);
                                }
                            }
                        });
            }
        });
    }
}
