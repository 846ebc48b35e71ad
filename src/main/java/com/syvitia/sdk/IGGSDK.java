/*
 * Holds the game's SDK settings for the whole process in one eagerly created singleton. The
 * setters record the platform, keys, game id and Application, and the getters hand them to the
 * rest of the SDK. The login, bind, session, guest-id and push code reads the Application and game
 * id, and IGGPayment reads the payment key. So setApplication and the other setters must run
 * before initialize or any request, and initialize then restores a kept login session.
 */
package com.syvitia.sdk;

import android.app.Application;

import com.syvitia.sdk.account.IGGAccountSession;

/**
 * Holds the platform settings that the game sets up before it uses the SDK.
 */
public class IGGSDK {

    /**
     * Created when the class loads, so sharedInstance never returns null and every caller sees the
     * same settings.
     */
    private static final IGGSDK instance = new IGGSDK();

    private IGGSDKConstant.IGGPlatform platform;
    private IGGSDKConstant.IGGFamily family;
    private IGGSDKConstant.IGGIDC idc;
    private Application application;
    private String gameId;
    private String secretKey;
    private String enhancedSecretKey;
    private String paymentKey;
    private String gcmSenderId;

    public static IGGSDK sharedInstance() {
        return instance;
    }

    /**
     * Call after every setter. Picks up the session that an earlier launch kept, while it has not
     * expired.
     */
    public void initialize() {
        // restore reads LocalStorage through getApplication, so the Application must already be
        // set. An expired session is only skipped here and stays in storage; IGGAccountLogin.login
        // is what deletes it.
        IGGAccountSession kept = IGGAccountSession.restore();
        if (kept != null && !kept.isExpired()) {
            IGGAccountSession.currentSession = kept;
        }
    }

    public IGGSDKConstant.IGGPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(IGGSDKConstant.IGGPlatform platform) {
        this.platform = platform;
    }

    public void setFamily(IGGSDKConstant.IGGFamily family) {
        this.family = family;
    }

    public void setIDC(IGGSDKConstant.IGGIDC idc) {
        this.idc = idc;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setEnhancedSecretKey(String enhancedSecretKey) {
        this.enhancedSecretKey = enhancedSecretKey;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    public void setGCMSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }
}
