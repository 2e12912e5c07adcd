/*
 * HTTP client for the CMPNS REST service, built on BaseJsonManager's performHttpGet and
 * performHttpPost. getInstance creates the manager, reads the device id from TelephonyManager and
 * applies the base URL and user name. Each operation then builds a URL under
 * baseUrl/v1.0/MvpnsRestServlet and either GETs JSON or POSTs a message object. The configuration
 * and sendValue URLs add the user name and device id, while login, appClosed, keepAlive and
 * getCallInfo post to fixed paths and carry the identifying data in the body.
 */
package com.ixlator.android.cmpnsclient.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmpnsclient.service.AppClosedMessage;
import com.ixlator.android.cmpnsclient.service.CallInfoMessage;
import com.ixlator.android.cmpnsclient.service.LoginCmpnsMessage;
import com.ixlator.android.cmpnsclient.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CmpnsManager extends BaseJsonManager implements CmpnsManagerInterface {
    private static final String TAG = "CmpnsManager";
    private final String deviceId;
    private static CmpnsManagerInterface ourInstance;
    /**
     * The enum name is used as the servlet path segment, since PathType does not override
     * toString.
     */
    private final String path = PathType.MvpnsRestServlet.toString();

    private CmpnsManager(Context context) {
        super(context);
        // The device id is read once here and reused in every per-device URL of this instance.
        final TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        this.deviceId = telephonyManager.getDeviceId();
    }

    public static CmpnsManagerInterface getInstance(Context context, String cmpnsUrl, String userName) {
        if (context == null) {
            throw new IllegalArgumentException("Must specify a not-null Android Context!");
        }
        if (cmpnsUrl == null) {
            throw new IllegalArgumentException("Must specify a not-null host name");
        }
        // A new manager is built on every call and overwrites ourInstance, so references handed
        // out earlier keep their old URL and user.
        ourInstance = new CmpnsManager(context);
        ourInstance.setBaseUrl(cmpnsUrl);
        ourInstance.setUserName(userName);
        return ourInstance;
    }

    @Override
    public CmpnsConfiguration getConfiguration() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getConfiguration() CMPNS API");
        // For example, baseUrl B, user U and device D give
        // B/v1.0/MvpnsRestServlet/U/D/getConfiguration.
        String url = baseUrl + "/v1.0/" + this.path + "/" + userName + "/" + deviceId + "/getConfiguration";
        JSONObject json = (JSONObject) performHttpGet(url, null);
        try {
            CmpnsConfiguration res = new CmpnsConfiguration(json);
            // An ip of "-" or a port of -1 in the response becomes a null result, so callers must
            // handle null.
            return res.getIp().equals("-") || res.getPort() == -1 ? null : res;
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }
    }

    @Override
    public void sendValue(BaseJsonObject valueToPost)
            throws JsonManagerException {
        Log.d(TAG, "--->>> Performing sendValue() CMPNS API");
        // The overload appends the sendValue path to the given base URL
        sendValue(valueToPost, baseUrl);
    }

    @Override
    public void sendValue(BaseJsonObject valueToPost, String baseUrl)
            throws JsonManagerException {
        Log.d(TAG, "--->>> Performing sendValue() CMPNS API");
        String url = baseUrl + "/v1.0/" + this.path + "/" + userName + "/" + deviceId + "/sendValue";
        performHttpPost(valueToPost, url);
    }

    @Override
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
            throws JsonManagerException {
        Log.d(TAG, "--->>> Performing login() CMPNS API");
        String url = baseUrl + "/v1.0/" + this.path + "/login";
        LoginCmpnsMessage loginCmpnsMessage = new LoginCmpnsMessage(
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
        // The response body is read as a single JSON object, and a missing or unparsable body is
        // wrapped in JsonManagerException.
        HttpResponse httpResponse = performHttpPost(loginCmpnsMessage, url);
        JSONObject json;
        try {
            json = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
        } catch (Exception e) {
            throw new JsonManagerException("Exception in login parsing", e);
        }
        return new LoginResponse(json);
    }

    @Override
    public void appClosed(String token, String sipUsername, String domainName)
            throws JsonManagerException {
        Log.d(TAG, "--->>> Performing appClosed() CMPNS API");
        String url = baseUrl + "/v1.0/" + this.path + "/appClosed";
        AppClosedMessage appClosedMessage = new AppClosedMessage(token, sipUsername, domainName);
        performHttpPost(appClosedMessage, url);
    }

    @Override
    public void keepAlive(String token, String sipUsername, String domainName)
            throws JsonManagerException {
        Log.d(TAG, "--->>> Performing keepAlive() CMPNS API");
        String url = baseUrl + "/v1.0/" + this.path + "/keepAlive";
        // keepAlive posts the same three-field message type as appClosed, and only the path
        // differs.
        AppClosedMessage appClosedMessage = new AppClosedMessage(token, sipUsername, domainName);
        performHttpPost(appClosedMessage, url);
    }

    @Override
    public CallDetails[] getCallInfo(String token, String encUserName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getCallInfo() CMMS API");
        // The path carries no user or device, because token and encUserName travel in the posted
        // body.
        String url = baseUrl + "/v1.0/" + this.path + "/getCallInfo";
        CallInfoMessage callInfoMessage = new CallInfoMessage(token, encUserName);
        CallDetails[] callDetails = null;
        HttpResponse httpResponse;

        try {
            // The post sits inside the try, so an HTTP failure from performHttpPost is rewrapped
            // here, and the original exception, with any status code, survives only as the cause.
            httpResponse = performHttpPost(callInfoMessage, url);

            HttpEntity httpEntity = httpResponse.getEntity();
            String responseString;
            // With no entity the method returns null rather than an empty array, while an empty
            // JSON array gives a zero-length array.
            if (httpEntity != null) {
                responseString = EntityUtils.toString(httpEntity);
                // The body must be a JSON array whose elements are objects with the CallDetails
                // keys; any other shape throws and is rewrapped below.
                JSONArray json = new JSONArray(responseString);
                Log.d(TAG, "json.length(): " + json.length());
                callDetails = new CallDetails[json.length()];

                for (int i = 0; i < json.length(); i++) {
                    callDetails[i] = new CallDetails(json.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new JsonManagerException("Exception in getCallInfo execution", e);
        }

        return callDetails;
    }

    /**
     * The constant names double as URL segments through their default toString.
     */
    private enum PathType {
        MvpnsRestServlet,
        CommunityNotifications
    }
}
