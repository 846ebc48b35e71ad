/*
 * Asks the config URL for one named config with a GET carrying the game id, the name and the
 * format, and turns the answer into exactly one listener call. A request error is passed on as it
 * is, any status other than 200 becomes a remote error, and only a 200 body becomes an
 * IGGAppConfig.
 */
package com.syvitia.sdk.service;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant.IGGAppConfigContentFormat;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.error.IGGError;

import java.util.HashMap;

/**
 * Loads this game's configs from the game's server.
 */
public class IGGAppConfigService {

    public interface AppConfigListener {
        /** appconfig is null when error tells of a failure. */
        void onAppConfigLoadFinished(IGGError error, IGGAppConfig appconfig);
    }

    public void load(String name, IGGAppConfigContentFormat format, final AppConfigListener listener) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", IGGSDK.sharedInstance().getGameId());
        parameters.put("name", name);
        // The enum constant's name is sent, so renaming a constant changes what the server is
        // asked for.
        parameters.put("format", format.name());
        new IGGService().getRequest(IGGURLBundle.sharedInstance().appConfigURL(), parameters,
                new IGGService.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(IGGError iggError, Integer statusCode, String rawResponse) {
                        if (iggError.isOccurred()) {
                            listener.onAppConfigLoadFinished(iggError, null);
                        } else if (statusCode != 200) {
                            // For example, a 404 gives the message "The response status code is
                            // 404" and a null config.
                            listener.onAppConfigLoadFinished(
                                    IGGError.remoteError(null, "The response status code is " + statusCode), null);
                        } else {
                            listener.onAppConfigLoadFinished(IGGError.NoneError(), new IGGAppConfig(rawResponse));
                        }
                    }
                });
    }
}
