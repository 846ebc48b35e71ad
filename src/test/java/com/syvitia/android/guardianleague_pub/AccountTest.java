/*
 * Drives the activity's login, link, switch and push calls against the test server and checks the
 * replies the game gets, the dialogs and toasts, and the AppsFlyer events. Each test gets a fresh
 * server and activity. Replies are awaited by count, because each answer comes from a background
 * request and shows only once the main looper has run.
 */
package com.syvitia.android.guardianleague_pub;

import static com.syvitia.android.guardianleague_pub.GameHost.logs;
import static com.syvitia.android.guardianleague_pub.GameHost.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.syvitia.sdk.IGGURLBundle;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private GameServer server;
    private EclipseBasicActivity activity;
    private AccountManager accounts;

    @Before
    public void start() throws Exception {
        server = GameHost.startServer();
        activity = GameHost.launch().get();
        accounts = AccountManager.get(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A Google account on the device, with a token when approved. */
    private void addGoogleAccount(String email, boolean approved) {
        Account account = new Account(email, "com.google");
        shadowOf(accounts).addAccount(account);
        if (approved) {
            // Only an approved account gets a token for the oauth2:email scope; without one,
            // switching must ask through another activity.
            accounts.setAuthToken(account, "oauth2:email", "token-" + email);
        }
    }

    private List<String> await(String method, int count) throws InterruptedException {
        // Waits for at least count replies and returns all of them, oldest first, so get(count -
        // 1) is the newest.
        GameHost.await(() -> replies(method).size() >= count);
        return replies(method);
    }

    private static void choose(int item) {
        // Clicks an item of the newest dialog; these list dialogs then need
        // answer(BUTTON_POSITIVE) to act.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private static long events(String name) {
        // Counts lines of the form "event NAME ..."; the trailing space keeps a longer name from
        // matching.
        return logs("AppsFlyer").stream().filter(m -> m.startsWith("event " + name + " ")).count();
    }

    @Test
    public void loginRepliesTheSessionAndSendsItsEvents() throws Exception {
        activity.IGGGuestLogin();
        String[] guest = await("ResponseGuestLogin", 1).get(0).split("&");
        // The guest reply is "&"-separated: field 0 has 32 characters, fields 2 to 5 are "false",
        // "GUEST", "none" and "EN", and fields 8 to 11 are the forum URL, game id, ANDROID_ID and
        // service URL.
        assertEquals(32, guest[0].length());
        assertEquals(Arrays.asList("false", "GUEST", "none", "EN"), Arrays.asList(guest).subList(2, 6));
        assertEquals(IGGURLBundle.sharedInstance().forumURL(), guest[8]);
        assertEquals("YOUR_GAME_ID", guest[9]);
        assertEquals(GameHost.ANDROID_ID, guest[10]);
        assertEquals(IGGURLBundle.sharedInstance().serviceURL(), guest[11]);

        activity.IGGLogin();
        String[] kept = await("ResponseLogin", 1).get(0).split("&");
        assertEquals(guest[0], kept[0]);
        assertEquals(guest[1], kept[1]);
        assertEquals(1, events("SIGN_UP"));
        assertEquals(0, events("DAY2_RETENTION"));

        // 2 * 24 * 3600 * 1000 = 172,800,000 ms; moving "time" back by that much makes the next
        // login log DAY2_RETENTION once, while SIGN_UP stays at one.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24L * 3600 * 1000;
        activity.getSharedPreferences("pref", 0).edit().putLong("time", twoDaysAgo).commit();
        activity.IGGLogin();
        await("ResponseLogin", 2);
        assertEquals(1, events("SIGN_UP"));
        assertEquals(1, events("DAY2_RETENTION"));
    }

    @Test
    public void anExpiredSessionOrNoNetworkAsksToRetry() throws Exception {
        activity.IGGGuestLogin();
        await("ResponseGuestLogin", 1);
        // An expire_at of "1000" makes the stored session count as expired, so the login shows the
        // expiry dialog and clears accesskey.
        activity.getSharedPreferences("igg_login_session", 0).edit().putString("expire_at", "1000").commit();
        activity.IGGLogin();
        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("Local session is expired and be deleted, please login again"));
        assertEquals("", activity.getSharedPreferences("igg_login_session", 0).getString("accesskey", ""));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.IGGGuestLogin();
        // No await is needed: with no active network the dialog is already up when the call
        // returns.
        assertEquals("Network disconnected",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void linkNeedsAnUnboundSessionAndAFreeGoogleAccount() throws Exception {
        activity.LinkGoogleAccount();
        assertEquals(Arrays.asList("NONE&none"), await("ResponseLinkGoogleAccount", 1));

        addGoogleAccount("taken@gmail.com", true);
        addGoogleAccount("free@gmail.com", true);
        activity.SwitchGoogleAccount();
        choose(1);
        answer(AlertDialog.BUTTON_POSITIVE);
        await("ResponseSwitchGoogleAccount", 1);

        activity.IGGGuestLogin();
        await("ResponseGuestLogin", 1);
        activity.LinkGoogleAccount();
        choose(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("NONE&none", await("ResponseLinkGoogleAccount", 2).get(1));
        assertEquals("Binding failed, your Google Play account has bound with another guest account",
                ShadowToast.getTextOfLatestToast());

        activity.LinkGoogleAccount();
        choose(1);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("GOOGLE_PLAY&free@gmail.com", await("ResponseLinkGoogleAccount", 3).get(2));

        activity.LinkGoogleAccount();
        // Once an account is bound, linking needs no dialog click and is refused with the "Has
        // bound" toast.
        assertEquals("NONE&none", await("ResponseLinkGoogleAccount", 4).get(3));
        assertEquals("Has bound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchRepliesGuestOrTheGoogleAccount() throws Exception {
        activity.IGGGuestLogin();
        await("ResponseGuestLogin", 1);
        activity.SwitchGoogleAccount();
        choose(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Item 0 of the switch dialog is the guest entry.
        assertEquals(Arrays.asList("GUEST&none"), await("ResponseSwitchGoogleAccount", 1));

        addGoogleAccount("player@gmail.com", false);
        // The account has no token and a com.google authenticator exists, so choosing it starts an
        // activity for result instead of replying.
        shadowOf(accounts).addAuthenticator("com.google");
        activity.SwitchGoogleAccount();
        choose(1);
        answer(AlertDialog.BUTTON_POSITIVE);
        GameHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // onActivityResult below must be given this same 1001.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(1, replies("ResponseSwitchGoogleAccount").size());

        accounts.setAuthToken(new Account("player@gmail.com", "com.google"), "oauth2:email", "token");
        // With the token now set, RESULT_OK for 1001 finishes the switch and replies the account.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("GOOGLE_PLAY&player@gmail.com", await("ResponseSwitchGoogleAccount", 2).get(1));
    }

    @Test
    public void aPushedMessageReachesTheGame() throws Exception {
        activity.IGGGuestLogin();
        await("ResponseGuestLogin", 1);
        // IGGGCMReceiver drops messages while no IGG id is stored; the test logs in before
        // sending, then waits for GCMActivity to log the text.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(activity.getPackageName()).putExtra("message", "Raid at nine"));
        GameHost.await(() -> logs("GCMActivity").contains("Raid at nine"));
    }
}
