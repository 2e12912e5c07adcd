/*
 * Static facade over a single CmpnsManagerInterface. init builds the manager and stores the
 * context and language in static fields, and every other method forwards to that manager. init has
 * to run before getConfiguration, ready, login, appClosed and keepAlive, which dereference the
 * manager without a null check. getCallInfo chooses its source from stored preferences, either a
 * separate CmsWrapper call or the manager's own HTTP request, and converts the result into
 * CallDetails.
 */
package com.ixlator.android.cmpnsclient.data;

import android.content.Context;

import com.ixlator.android.cmpnsclient.Prefs;
import com.ixlator.android.cmpnsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class CmpnsApi {
    private static final String TAG = "CmpnsApi";
    private static CmpnsManagerInterface cmpnsManager;
    private static Context context = null;
    private static String language;

    public static void init(Context context,
                            String cmpnsUrl,
                            String userName,
                            String language,
                            int majorVersion,
                            int minorVersion,
                            int patchVersion) {
        // userName is not checked here and is passed on to the manager as given.
        if (context == null || cmpnsUrl == null || language == null) {
            throw new IllegalArgumentException("Invalid null argument passed to init");
        }
        // Each call replaces the previous manager, so calling init again switches the base URL and
        // user for all later calls.
        cmpnsManager = CmpnsManager.getInstance(context, cmpnsUrl, userName);
        CmpnsApi.context = context;
        CmpnsApi.language = language;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        CmpnsApi.context = context;
    }

    public static CmpnsConfiguration getConfiguration() throws JsonManagerException {
        return cmpnsManager.getConfiguration();
    }

    public static void ready(
            BaseJsonObject valueToPost,
            String ip,
            String port,
            String authUser,
            String password,
            String baseUrl
    )
            throws JsonManagerException {
        // The auth user and password are pushed to the shared manager first, and then the value is
        // posted under the baseUrl given here rather than the one passed to init.
        cmpnsManager.setAuthUser(authUser);
        cmpnsManager.setPassword(password);
        cmpnsManager.sendValue(valueToPost, baseUrl);
    }

    public static LoginResponse login(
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
            throws JsonManagerException {
        return cmpnsManager.login(
                appName,
                osVersion,
                deviceRegistrationId,
                sipUsername,
                sipAuthname,
                sipPassword,
                sipDomainName,
                sipSoftswitchAddress,
                sipSoftswitchPort,
                sipTransportType);
    }

    public static void appClosed(
            String token,
            String sipUsername,
            String domainName)
            throws JsonManagerException {
        cmpnsManager.appClosed(token, sipUsername, domainName);
    }

    public static void keepAlive(
            String token,
            String sipUsername,
            String domainName)
            throws JsonManagerException {
        cmpnsManager.keepAlive(token, sipUsername, domainName);
    }

    public static CallDetails[] getCallInfo(String token, String encUserName) throws JsonManagerException {
        // Uses the context stored by init or setContext.
        return getCallInfo(context, token, encUserName);
    }

    public static CallDetails[] getCallInfo(Context context, String token, String encUserName) throws JsonManagerException {
        CallDetails[] calls = null;

        // A Prefs flag decides the source: CmsWrapper when static call info is enabled, otherwise
        // the CMPNS manager.
        Prefs prefs = new Prefs(context);
        if (prefs.getConfiguration().isStaticCallInfoEnabled()) {
            // Exceptions from this call happen before the try below, so they propagate to the
            // caller.
            CallInfoResultWrapper callInfoResultWrapper = CmsWrapper.getCallInfo(context, token, encUserName);

            // Any failure while copying is only printed. If it happens at size(), calls stays
            // null; if it happens at entry i, entries i onward stay null. For example, a failure
            // on the third of five entries returns an array whose last three slots are null.
            try {
                calls = new CallDetails[callInfoResultWrapper.getCallInfo().size()];
                for (int i = 0; i < calls.length; i++) {
                    CallInfoDetails details = callInfoResultWrapper.getCallInfo().get(i);
                    calls[i] = new CallDetails();
                    calls[i].setCaller(details.getCaller());
                    calls[i].setCallId(details.getCallId());
                    calls[i].setGmtTime(details.getGmtTime());
                    calls[i].setReplaces(details.getReplaces());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Only this branch tolerates a missing manager, logging and returning null instead of
            // throwing.
            if (cmpnsManager != null) {
                calls = cmpnsManager.getCallInfo(token, encUserName);
            } else {
                Log.d(TAG, "cmpnsManager is null");
            }
        }

        return calls;
    }
}
