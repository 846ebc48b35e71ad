/*
 * Shared test helpers: start the test server, launch the activity from a fixed device state, and
 * wait on conditions over replies read back from the Unity player's log.
 */
package com.syvitia.android.guardianleague_pub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.account.IGGAccountSession;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for tests and the example run: the game's server stand-in, Android's
 * start of the activity, and what the game gets through UnitySendMessage.
 */
public class GameHost {

    /**
     * Planted as the secure ANDROID_ID by launch; AccountTest expects it back in the guest reply.
     */
    public static final String ANDROID_ID = "9774d56d682e549c";

    /** Starts the server stand-in on a free loopback port and points igg.service.url at it. */
    public static GameServer startServer() throws Exception {
        GameServer server = GameServer.start();
        // Set on every start, since a restarted server may listen on a different port.
        System.setProperty(IGGURLBundle.SERVICE_URL_PROPERTY, server.url());
        return server;
    }

    /**
     * Starts the activity as Android does, from its signed package on a device with an ANDROID_ID:
     * create, start, resume.
     */
    public static ActivityController<EclipseBasicActivity> launch() {
        // Clearing the static session keeps a login from an earlier test or launch out of this
        // one.
        IGGAccountSession.currentSession = null;
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The package's signatures are replaced by a single fixed one, so code that reads them
        // always sees the same value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // setup drives create, start and resume and makes the activity visible; the returned
        // controller lets tests pause and resume it later.
        return Robolectric.buildActivity(EclipseBasicActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, while the background requests go on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the callbacks that background requests have posted to the main looper,
            // and only then do their replies show.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The limit is 10000 ms after the first check; fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // A short sleep gives the background threads time between checks.
            Thread.sleep(10);
        }
    }

    /** The messages of one tag's log, in order. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What the game got from method, in order. */
    public static List<String> replies(String method) {
        List<String> replies = new ArrayList<String>();
        // For example "AndroidManager.ResponseLogin: a&b" yields "a&b" for the method
        // ResponseLogin.
        String prefix = "AndroidManager." + method + ": ";
        for (String message : logs(UnityPlayer.TAG)) {
            if (message.startsWith(prefix)) {
                replies.add(message.substring(prefix.length()));
            }
        }
        return replies;
    }
}
