/*
 * Enumerations shared across the SDK; IGGLoginType tags each session, and NONE marks the session
 * made for a refused login.
 */
package com.syvitia.sdk;

/**
 * The SDK's enumerations.
 */
public class IGGSDKConstant {

    public enum IGGPlatform {
        IGG
    }

    public enum IGGFamily {
        IGG
    }

    /** The data centre that serves the game. */
    public enum IGGIDC {
        SND
    }

    public enum IGGLoginType {
        NONE, GUEST, GOOGLE_PLAY
    }

    public enum IGGAppConfigContentFormat {
        DEFAULT
    }
}
