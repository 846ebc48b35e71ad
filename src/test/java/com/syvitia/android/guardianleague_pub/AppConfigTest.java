/*
 * Checks the config reply in three server states: unreachable, serving, and gone again after a
 * load that filled the cache.
 */
package com.syvitia.android.guardianleague_pub;

import static com.syvitia.android.guardianleague_pub.GameHost.replies;
import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void repliesTheFreshConfigElseTheCachedOneElseError() throws Exception {
        String served = new String(Files.readAllBytes(Paths.get("stubs/gameserver/appconfig/server_config.json")),
                StandardCharsets.UTF_8);
        GameServer server = GameHost.startServer();
        // Stopping at once leaves the service URL property pointing at a closed port, so the first
        // load replies "Error".
        server.stop();
        EclipseBasicActivity activity = GameHost.launch().get();
        activity.IGGAppConfig();
        GameHost.await(() -> replies("ResponseAppConfig").size() == 1);

        // startServer points the property at the new server; a successful load stores the served
        // text under server_config_cache.
        server = GameHost.startServer();
        activity.IGGAppConfig();
        GameHost.await(() -> replies("ResponseAppConfig").size() == 2);
        assertEquals(served, activity.getSharedPreferences("pref", 0).getString("server_config_cache", ""));
        server.stop();

        // With the server gone again, the cached copy is replied instead of an error.
        activity.IGGAppConfig();
        GameHost.await(() -> replies("ResponseAppConfig").size() == 3);
        assertEquals(Arrays.asList("Error", served, served), replies("ResponseAppConfig"));
    }
}
