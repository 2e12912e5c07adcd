/*
 * Callback contract through which LoginHandler reports each login step to the screen, always from
 * a task's onPostExecute and so on the main thread. errorCodeFromCMS is 0 whenever no code was
 * read.
 */
package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.pico.login.UPCLoginActivity;

public interface LoginGuiListener {
    public enum ResultState{
        SUCCESS,
        FAILURE
    }

    // result from LoginHandler.runGetClientLanguageResources()
    public void onGetClientLanguageResourcesResult(ResultState resultState, int errorCodeFromCMS);
    /**
     * Called instead of a result when an authenticated customer has no activation with a stored
     * identifier and has not approved the terms and conditions.
     */
    public void openTCScreen();

    // result from LoginHandler.runGetToken()
    public void onGetTokenResult(ResultState resultState, int errorCodeFromCMS);

    // result from LoginHandler.runAuthenticateUser()
    public void onAuthenticateResult(ResultState resultState, int errorCodeFromCMS);

    // result from LoginHandler.runActivateUser()
    public void onActivateResult(ResultState resultState, int errorCodeFromCMS);

    // result from LoginHandler.runGetClrw()
    public void onGetClrwResult(ResultState success, int errorCodeFromCMS, UPCLoginActivity.LoginResult loginResult);

    // result from LoginHandler.runUpdatePushToken()
    public void onUpdatePushTokenResult(ResultState resultState, int errorCodeFromCMS, boolean isGCMRegistered );


}
