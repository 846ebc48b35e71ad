/*
 * Wraps Android's AccountManager for the Google accounts on the device, both to list their names
 * and to fetch an OAuth token for one of them. getToken reports through TokenListener once per
 * call in one of three ways: with a token, with null after starting the user's approval screen, or
 * with null on failure. IGGAccountLogin and IGGAccountBind pass their own request codes, so the
 * activity can tell their approval results apart.
 */
package com.syvitia.sdk.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvitia.sdk.IGGSDK;

/**
 * The device's Google accounts, through Android's AccountManager.
 */
public class GooglePlay {

    static final String ACCOUNT_TYPE = "com.google";
    static final String TOKEN_SCOPE = "oauth2:email";

    interface TokenListener {
        /**
         * token is null when there is none. reAuthorized tells that the user's approval was
         * started instead; its result comes back to the activity with the request code.
         */
        void onTokenFinished(String token, boolean reAuthorized);
    }

    /**
     * Reads accounts through the Application set on IGGSDK, so that must be set first; with no
     * Google accounts the returned array is empty.
     */
    public static String[] getLocalRegisteredEmails() {
        Account[] accounts = AccountManager.get(IGGSDK.sharedInstance().getApplication())
                .getAccountsByType(ACCOUNT_TYPE);
        String[] emails = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            emails[i] = accounts[i].name;
        }
        return emails;
    }

    /** Gets a token for the Google account email; when the user must approve first, starts that. */
    static void getToken(String email, final Activity activity, final int requestCode,
            final TokenListener listener) {
        // notifyAuthFailure is false, so when approval is needed the result bundle carries an
        // Intent instead of a token. With no Handler given, AccountManager runs the callback on
        // the main thread.
        AccountManager.get(activity).getAuthToken(new Account(email, ACCOUNT_TYPE), TOKEN_SCOPE,
                null, false, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bundle = future.getResult();
                            Intent approval = bundle.getParcelable(AccountManager.KEY_INTENT);
                            if (approval != null) {
                                activity.startActivityForResult(approval, requestCode);
                                listener.onTokenFinished(null, true);
                            } else {
                                listener.onTokenFinished(bundle.getString(AccountManager.KEY_AUTHTOKEN), false);
                            }
                        } catch (Exception e) {
                            // Any exception from getResult, such as cancellation, an I/O failure
                            // or an authenticator error, ends as a null token with reAuthorized
                            // false.
                            Log.w("GooglePlay", "getAuthToken failed: " + e);
                            listener.onTokenFinished(null, false);
                        }
                    }
                }, null);
    }
}
