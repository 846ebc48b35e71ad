/*
 * Produces the current IGGAccountSession in one of three ways: by restoring the kept one, by a
 * guest login keyed by the device id, or by a Google login with a token from GooglePlay. Both
 * server logins send game_id and credentials through IGGService and turn the reply into a session
 * with sessionOf. sessionOf makes a parsed session current and writes it to storage. Results
 * arrive asynchronously, where null means the request failed and an invalid session means the
 * server refused it.
 */
package com.syvitia.sdk.account;

import android.app.Activity;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant.IGGLoginType;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to the game's server as this device's guest or with a Google account.
 */
public class IGGAccountLogin {

    /**
     * Request code for the approval screen that getToken may start; it differs from the bind and
     * purchase codes so the activity can route the result.
     */
    public static final int REQUEST_CODE_LOGIN_REAUTH = 1001;

    public interface LoginListener {
        /** session is null when the request failed, and not valid when the server refused it. */
        void onLoginFinished(IGGAccountSession session);

        void onLocalSessionExpired(boolean isExpired, IGGAccountSession session);
    }

    public interface SwitchLoginListener {
        /**
         * reAuthorized tells that the user's approval was started instead, with the request code
         * REQUEST_CODE_LOGIN_REAUTH; session is then not valid.
         */
        void onSwitchLoginFinished(IGGAccountSession session, boolean reAuthorized);
    }

    /**
     * Goes on with the kept session. An expired one is deleted and reported; with none kept it
     * logs in as this device's guest.
     */
    public void login(LoginListener listener) {
        IGGAccountSession kept = IGGAccountSession.restore();
        if (kept == null) {
            // With nothing kept, a new guest login runs, and its result arrives later through
            // onLoginFinished.
            loginAsGuest(new IGGDeviceGuest(), listener);
        } else if (kept.isExpired()) {
            // An expired session is cleared from storage and memory before the listener hears of
            // it, so a later login call finds nothing kept and logs in as guest.
            IGGAccountSession.delete();
            IGGAccountSession.currentSession = null;
            listener.onLocalSessionExpired(true, kept);
        } else {
            // A live kept session is reused without contacting the server, and the listener is
            // called before login returns.
            IGGAccountSession.currentSession = kept;
            listener.onLoginFinished(kept);
        }
    }

    public void loginAsGuest(IGGDeviceGuest device, final LoginListener listener) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", IGGSDK.sharedInstance().getGameId());
        parameters.put("device_id", device.getDeviceId());
        new IGGService().CGIRequest(IGGURLBundle.sharedInstance().guestLoginURL(), parameters,
                new IGGService.CGIRequestListener() {
                    @Override
                    public void onCGIRequestFinished(IGGError iggError, JSONObject result, String responseString) {
                        // Guest sessions carry an empty email, which getExtra leaves out anyway
                        // for non-Google logins.
                        listener.onLoginFinished(sessionOf(iggError, result, IGGLoginType.GUEST, ""));
                    }
                });
    }

    public void loginWithGooglePlay(final String email, Activity activity, final SwitchLoginListener listener) {
        GooglePlay.getToken(email, activity, REQUEST_CODE_LOGIN_REAUTH, new GooglePlay.TokenListener() {
            @Override
            public void onTokenFinished(String token, boolean reAuthorized) {
                if (token == null) {
                    // When approval was started the caller gets an invalid session rather than
                    // null. A plain token failure gives null with reAuthorized false.
                    listener.onSwitchLoginFinished(reAuthorized ? IGGAccountSession.invalid() : null, reAuthorized);
                    return;
                }
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("game_id", IGGSDK.sharedInstance().getGameId());
                parameters.put("email", email);
                parameters.put("token", token);
                new IGGService().CGIRequest(IGGURLBundle.sharedInstance().googlePlayLoginURL(), parameters,
                        new IGGService.CGIRequestListener() {
                            @Override
                            public void onCGIRequestFinished(IGGError iggError, JSONObject result, String responseString) {
                                listener.onSwitchLoginFinished(
                                        sessionOf(iggError, result, IGGLoginType.GOOGLE_PLAY, email), false);
                            }
                        });
            }
        });
    }

    /** A new session from a login reply becomes the current one and is kept. */
    private static IGGAccountSession sessionOf(IGGError iggError, JSONObject result, IGGLoginType loginType,
            String email) {
        // Order matters here: a business error is a refusal and yields an invalid session, while a
        // system or remote error yields null. Only an error-free reply reaches parsing.
        if (iggError.isBusinessError()) {
            return IGGAccountSession.invalid();
        }
        if (iggError.isOccurred()) {
            return null;
        }
        try {
            IGGAccountSession session = IGGAccountSession.fromResult(result, loginType, email);
            // Only a parsed session is started. A reply missing iggid, access_key or expire_at
            // throws JSONException and returns null, and the previous current session stays in
            // place.
            session.start();
            return session;
        } catch (JSONException e) {
            return null;
        }
    }
}
