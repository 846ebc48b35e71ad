package com.syvitia.android.guardianleague_pub;

import static com.syvitia.android.guardianleague_pub.GameHost.logs;
import static com.syvitia.android.guardianleague_pub.GameHost.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syvitia.sdk.IGGSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSetsUpTheSdkAndAppsFlyer() {
        GameHost.launch();

        assertEquals("YOUR_GAME_ID", IGGSDK.sharedInstance().getGameId());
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
        assertEquals(Arrays.asList("com.android.launcher.action.UNINSTALL_SHORTCUT",
                "com.android.launcher.action.UNINSTALL_SHORTCUT",
                "com.android.launcher.action.INSTALL_SHORTCUT"), actions);
    }

    @Test
    public void launchReplyNeedsAStoredAccessKey() {
        EclipseBasicActivity activity = GameHost.launch().get();
        activity.IGGLanunch();
        assertTrue(replies("ResponseReadAccessKey").isEmpty());

        activity.getSharedPreferences("igg_login_session", 0).edit().putString("accesskey", "k1").commit();
        activity.IGGLanunch();
        assertEquals(Arrays.asList("k1"), replies("ResponseReadAccessKey"));
    }
}
