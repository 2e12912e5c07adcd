/*
 * Callbacks through which the login handler reports each phase to the activity. Each one carries a
 * SUCCESS or FAILURE state and an integer code. In onGetClrwResult the activity prefers cmsResult
 * and maps the int only when it is null.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

public interface BezeqLoginGuiListener {

    public enum ResultState {
        SUCCESS, FAILURE
    }

    public void onGetTokenResult(ResultState resultState, int upcErrorDescription);

    public void onGetClientLanguageResourcesResult(ResultState resultState, int upcErrorDescription);

    public void onUpdatePushTokenResult(ResultState resultState, int upcErrorDescription, boolean isRegistered, boolean fullUpdatePushToken);

    public void onGetClrwResult(ResultState resultState, int upcErrorDescription, BezeqLoginActivity.LoginCMSResult cmsResult);

    public void onCloseActivity();

}
