/*
 * Runs one session in the order the game uses: launch, config, guest login, login, item list and a
 * purchase, waiting for each reply before the next call. The purchase is ended by sending back a
 * cancelled result with the request code the activity started with. At the end every
 * AndroidManager message is printed.
 */
package com.syvitia.android.guardianleague_pub;

import static com.syvitia.android.guardianleague_pub.GameHost.replies;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches the game's activity against the server stand-in, and the game calls
 * it as Unity does, then prints every message that the game got. Run with
 * mvn test -Dtest=GuardianLeagueRun
 */
@RunWith(RobolectricTestRunner.class)
public class GuardianLeagueRun {

    @Test
    public void play() throws Exception {
        GameServer server = GameHost.startServer();
        EclipseBasicActivity activity = GameHost.launch().get();

        // IGGLanunch replies only when an accesskey is stored, so it is not awaited here.
        activity.IGGLanunch();
        activity.IGGAppConfig();
        GameHost.await(() -> replies("ResponseAppConfig").size() == 1);
        activity.IGGGuestLogin();
        GameHost.await(() -> replies("ResponseGuestLogin").size() == 1);
        activity.IGGLogin();
        GameHost.await(() -> replies("ResponseLogin").size() == 1);
        activity.GetPurchaseItemList();
        GameHost.await(() -> !replies("ResponseGetPurchaseItemList").isEmpty());
        activity.Purchase("1", "hero", "gl.gems.60");
        // Idling lets the purchase start its buy activity, whose request code is read next.
        shadowOf(Looper.getMainLooper()).idle();
        // No store is here: the buy screen comes back cancelled.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        GameHost.await(() -> replies("ResponsePruchase").size() == 1);

        for (String message : GameHost.logs(UnityPlayer.TAG)) {
            if (message.startsWith("AndroidManager.")) {
                System.out.println(message);
            }
        }
        server.stop();
    }
}
