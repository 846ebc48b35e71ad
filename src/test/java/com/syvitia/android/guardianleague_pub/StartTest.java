/*
 * Checks what launching does on its own: SDK and AppsFlyer setup, shortcut broadcasts, the daily
 * launch event and the access-key reply. Launches within one test share the application, so
 * preferences written by one launch are seen by the next.
 */
package com.syvitia.android.guardianleague_pub;

import static com.syvitia.android.guardianleague_pub.GameHost.logs;
import static com.syvitia.android.guardianleague_pub.GameHost.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syvitia.sdk.IGGSDK;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSetsUpTheSdkAndAppsFlyer() {
        GameHost.launch();

        assertEquals("YOUR_GAME_ID", IGGSDK.sharedInstance().getGameId());
        // The AppsFlyer user id is a JSON object holding the game id.
        assertTrue(logs("AppsFlyer").contains("user id: {\"g_id\":\"YOUR_GAME_ID\"}"));
        assertTrue(logs("AppsFlyer").contains("tracking started"));
    }

    @Test
    public void shortcutsGoOutOnTheFirstStartOnly() {
        GameHost.launch();
        GameHost.launch();

        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // Over two launches the uninstall broadcast goes out twice but install only once.
        assertEquals(Arrays.asList("com.android.launcher.action.UNINSTALL_SHORTCUT",
                "com.android.launcher.action.UNINSTALL_SHORTCUT",
                "com.android.launcher.action.INSTALL_SHORTCUT"), actions);
    }

    @Test
    public void launchEventGoesOutOncePerUtcDayWithASession() throws Exception {
        GameServer server = GameHost.startServer();
        ActivityController<EclipseBasicActivity> controller = GameHost.launch();
        // No launch event goes out before a session exists.
        assertEquals(0, launchEvents());

        controller.get().IGGGuestLogin();
        GameHost.await(() -> launchEvents() == 1);
        // Pausing and resuming on the same day sends nothing new.
        controller.pause().resume();
        assertEquals(1, launchEvents());

        // 24 * 3600 * 1000 = 86,400,000 ms; moving lanuchTime back a day makes the next resume
        // send a second event.
        long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
        controller.get().getSharedPreferences("pref", 0).edit().putLong("lanuchTime", yesterday).commit();
        controller.pause().resume();
        assertEquals(2, launchEvents());
        server.stop();
    }

    private static long launchEvents() {
        // Counts the AppsFlyer lines that start with "event IGG_LAUNCH".
        return logs("AppsFlyer").stream().filter(m -> m.startsWith("event IGG_LAUNCH")).count();
    }

    @Test
    public void launchReplyNeedsAStoredAccessKey() {
        EclipseBasicActivity activity = GameHost.launch().get();
        activity.IGGLanunch();
        // With no stored accesskey, nothing is replied.
        assertTrue(replies("ResponseReadAccessKey").isEmpty());

        // A key written to igg_login_session is replied as it is.
        activity.getSharedPreferences("igg_login_session", 0).edit().putString("accesskey", "k1").commit();
        activity.IGGLanunch();
        assertEquals(Arrays.asList("k1"), replies("ResponseReadAccessKey"));
    }
}
