package com.ixlator.android.cmpnsclient.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ixlator.android.cmpnsclient.util.Log;

/**
 * Reports only whether at least one account of type "com.google" exists; it does not check sign-in
 * state or which account is used.
 */
public class AccountChecking {
    private static final String TAG = "AccountChecking";

    /**
     * check if device account is connected to Google account
     * @param context
     * @return True if account is setup at AccountManager and false otherwise
     */
    public static boolean isGoogleAccountSet(Context context) {
        boolean isAccountSet;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");

        // An empty array, not null, means no matching account, so length alone decides the result.
        if(accounts.length > 0) {
            Log.i(TAG, "There is account of google");
            isAccountSet = true;
        } else {
            isAccountSet = false;
            Log.i(TAG, "There is not account of google!!!");
        }

        return isAccountSet;
    }


}
