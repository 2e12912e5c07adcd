/*
 * Contract for the CMPNS client used by CmpnsApi. It has request methods that throw
 * JsonManagerException, plus setters that configure the base URL, credentials and user name before
 * requests are made.
 */
package com.ixlator.android.cmpnsclient.data;

public interface CmpnsManagerInterface {
    public CmpnsConfiguration getConfiguration() throws JsonManagerException;

    /**
     * The one-argument form uses the configured base URL, while the two-argument form takes the
     * base URL per call, as CmpnsApi.ready does.
     */
    public void sendValue(BaseJsonObject valueToPost) throws JsonManagerException;

    public void sendValue(BaseJsonObject valueToPost, String baseUrl) throws JsonManagerException;

    public LoginResponse login(
            String appName,
            String osVersion,
            String deviceRegistrationId,
            String sipUsername,
            String sipAuthname,
            String sipPassword,
            String sipDomainName,
            String sipSoftswitchAddress,
            int sipSoftswitchPort,
            String sipTransportType)
            throws JsonManagerException;

    public void appClosed(String token, String sipUsername, String domainName) throws JsonManagerException;

    public void keepAlive(String token, String sipUsername, String domainName) throws JsonManagerException;

    public CallDetails[] getCallInfo(String token, String encUserName) throws JsonManagerException;

    /**
     * getInstance calls setBaseUrl and setUserName right after construction, and CmpnsApi.ready
     * calls setAuthUser and setPassword.
     */
    public void setBaseUrl(String baseUrl);

    public void setAuthUser(String authUser);

    public void setPassword(String password);

    public void setUserName(String userName);
}
