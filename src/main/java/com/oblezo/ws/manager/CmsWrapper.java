/*
 * All state here is static, so call order matters. setCMSVersion must come before init, because
 * init and every later call look up the manager from cmsVersion at call time; a version changed
 * after init switches to a manager this class never initialised. Each public operation clears
 * lastError, then tries the REST interface, then the version 6 interface, and otherwise records a
 * NOT_IMPLEMENTED error and returns null. getLastErrorFromCMS prefers that recorded error over the
 * manager's own. The version 8 calls go through the private V8Operations, which is built only by
 * an init under version8 and writes activation results into preferences the version 7 manager
 * shares.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BLogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BStaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.v4.WsManager;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v5.CmsManagerV5;
import com.oblezo.ws.manager.v6.CmsManagerInterfaceV6;
import com.oblezo.ws.manager.v6.CmsManagerV6;
import com.rest.android.cmsclient.api.V7.CmsManagerV7;
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;
import com.rest.android.cmsclient.data.BaseJsonManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The one facade the app calls for the CMS distribution service. The version chosen with
 * setCMSVersion picks the manager: version4 the Hessian WsManager, version5 the Hessian
 * CmsManager, version5JSON the REST CmsManagerV5, version6 the Hessian CmsManagerV6, version7 and
 * version8 the REST CmsManagerV7. The version 8 operations no manager has (activate by phone
 * number, validateUser, the number manipulation file) are written here, over REST beside the
 * version 7 services. A call the chosen version lacks returns null and sets the last error.
 */
public class CmsWrapper {

    private static final String TAG = "CmsWrapper";

    public enum CMSVersion {
        version4, version5, version5JSON, version6, version7, version8
    }

    /**
     * This path is joined directly after the CMS base URL, with the operation name and its query
     * string after the trailing slash. A base URL that already ends in a slash therefore yields a
     * double slash in the path.
     */
    private static final String V8_DISTRIBUTION_ENDPOINT = "/rest/DistributionClientRESTServiceV8/";
    /**
     * The number manipulation servlet is fetched with a plain GET whose body is written to a file,
     * not parsed as JSON.
     */
    private static final String NUMBER_MANIPULATION_SERVLET = "/NumberManipulationResourceServlet";
    /**
     * Sent as the platform query parameter without URL encoding; only this constant is ever used.
     */
    private static final String LANGUAGE_PLATFORM = "Android";

    /** Shared preferences of CmsManagerV7, where activation leaves its key, UUID and credential hash. */
    private static final String PREF_CMSCLIENT = "CmsClient";
    /**
     * These key names are shared with the version 7 manager, so they can only change together with
     * it.
     */
    private static final String PREF_KEY = "CmsClientKey";
    private static final String PREF_UUID = "CmsClientUuid";
    private static final String PREF_FA = "CmsClientFa";

    /**
     * The same timeout value is passed to every version 8 request, both through performHttpGet and
     * through createHttpClient.
     */
    private static final int TIMEOUT = 15000;

    /**
     * With this default, calls made before setCMSVersion are routed to WsManager.
     */
    private static CMSVersion cmsVersion = CMSVersion.version4;
    /**
     * The base URL is kept because the language resource download passes it to the manager
     * explicitly.
     */
    private static String cmsUrl;
    /**
     * V8Operations copies this context in its constructor, so it must be set before that object is
     * built, as init does.
     */
    private static Context context;
    /**
     * This becomes true only at the last step of init, and nothing here resets it. An exception
     * from a manager init leaves it false.
     */
    private static boolean initialized = false;
    private static BCmsError lastError;
    /**
     * This stays null until an init runs under version8. An init under another version keeps any
     * earlier instance, which is why the version 8 calls also check cmsVersion.
     */
    private static V8Operations v8Operations;

    public static void setCMSVersion(CMSVersion version) {
        // Changing the version only changes routing for later calls; nothing is re-initialised.
        cmsVersion = version;
    }

    public static CMSVersion getCMSVersion() {
        return cmsVersion;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialises the manager of the chosen version. The REST and v5/v6 managers take the
     * certificate issuer filter and the trust manager choice through their full init; the v4
     * manager only does its work in the four-argument init.
     */
    public static void init(String cmsURL, String tokenServiceURL, Context ctx, String branchName,
        List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        // The URL and context are stored before any manager or V8Operations is built, because the
        // constructor at 382 reads CmsWrapper.context.
        cmsUrl = cmsURL;
        context = ctx;
        lastError = null;
        if (cmsVersion == CMSVersion.version4) {
            WsManager.getInstance().init(cmsURL, tokenServiceURL, ctx, branchName);
        } else {
            manager().init(cmsURL, tokenServiceURL, ctx, branchName, sslCertificateIssuerFilter, useNativeTrustManager, -1);
        }
        // For version8, CmsManagerV7 is initialised above and V8Operations is built as well, with
        // the same certificate filter and trust manager choice.
        if (cmsVersion == CMSVersion.version8) {
            v8Operations = new V8Operations(cmsURL, sslCertificateIssuerFilter, useNativeTrustManager);
        }
        initialized = true;
    }

    private static ManagerInterface manager() {
        // The manager is resolved afresh on every call from the current cmsVersion. version7 and
        // version8 share CmsManagerV7, and the default branch also covers version4.
        switch (cmsVersion) {
            case version5:
                return CmsManager.getInstance();
            case version5JSON:
                return CmsManagerV5.getInstance();
            case version6:
                return CmsManagerV6.getInstance();
            case version7:
            case version8:
                return CmsManagerV7.getInstance();
            case version4:
            default:
                return WsManager.getInstance();
        }
    }

    private static CmsRestIntegrationInterfaceV7 restManager() {
        ManagerInterface m = manager();
        // Returns null unless the current manager implements the REST interface. Callers use that
        // null to fall through to v6Manager, and each call resolves the manager again.
        return m instanceof CmsRestIntegrationInterfaceV7 ? (CmsRestIntegrationInterfaceV7) m : null;
    }

    private static CmsManagerInterfaceV6 v6Manager() {
        ManagerInterface m = manager();
        // Returns null unless the current manager implements the version 6 interface, which is the
        // second choice in the routing chain.
        return m instanceof CmsManagerInterfaceV6 ? (CmsManagerInterfaceV6) m : null;
    }

    private static void notSupported(String operation) {
        // The message names both the operation and the version; for example, logout under version6
        // records "logout is not offered by CMS version6".
        Log.w(TAG, operation + " is not offered by CMS " + cmsVersion);
        lastError = new BCmsError(operation + " is not offered by CMS " + cmsVersion, OperationFailureReasons.NOT_IMPLEMENTED);
    }

    public static void setUseBase64Headers(boolean useBase64Headers) {
        // On a manager without the REST interface this call silently does nothing and sets no
        // error.
        CmsRestIntegrationInterfaceV7 rest = restManager();
        if (rest != null) {
            rest.setUseBase64Headers(useBase64Headers);
        }
    }

    public static void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        // The identifier goes to the manager of the current version, so it should be set after
        // setCMSVersion. The version 8 activate call reads it back from there.
        manager().setUniqueUserIdentifier(uniqueUserIdentifier);
    }

    public static String getUniqueUserIdentifier() {
        return manager().getUniqueUserIdentifier();
    }

    /**
     * The error of the last call: the one this wrapper set (unsupported call, version 8
     * operation) or else the manager's.
     */
    public static BCmsError getLastErrorFromCMS() {
        // Every operation clears lastError first, so a value here always belongs to the most
        // recent call through this class. Otherwise the manager's own error is reported.
        if (lastError != null) {
            return lastError;
        }
        return manager().getLastErrorFromCMS();
    }

    public static BTokenResultWrapper getToken() {
        // The common operations go straight to the manager for every version. Clearing lastError
        // here lets the manager's error show through getLastErrorFromCMS.
        lastError = null;
        return manager().getToken();
    }

    public static BCombinedLoginResultWrapper combinedLogin() {
        lastError = null;
        return manager().combinedLogin();
    }

    public static BKeepAliveResultWrapper keepAlive() {
        lastError = null;
        return manager().keepAlive();
    }

    public static BSmsResultWrapper sendSms(String message, String to) {
        lastError = null;
        return manager().sendSms(message, to);
    }

    public static BTriggerCallbackResultWrapper triggerCallback(String to) {
        lastError = null;
        return manager().triggerCallback(to);
    }

    public static BApplicationUsersQueryResultWrapper queryApplicationUsers(String country,
        List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution) {
        lastError = null;
        return manager().queryApplicationUsers(country, entries, triggerViralDistribution);
    }

    public static BAuthenticateResultWrapper firstAuthenticate(String userName, String password, String domainName) {
        lastError = null;
        // The REST interface is tried first and the version 6 interface second. Under version4 or
        // version5 both are missing, so the call ends in notSupported and returns null.
        if (restManager() != null) {
            return restManager().firstAuthenticate(userName, password, domainName);
        }
        if (v6Manager() != null) {
            return v6Manager().firstAuthenticate(userName, password, domainName);
        }
        notSupported("firstAuthenticate");
        return null;
    }

    public static BAuthenticateResultWrapper secondAuthenticate(String userName, String domainName) {
        lastError = null;
        if (restManager() != null) {
            return restManager().secondAuthenticate(userName, domainName);
        }
        if (v6Manager() != null) {
            return v6Manager().secondAuthenticate(userName, domainName);
        }
        notSupported("secondAuthenticate");
        return null;
    }

    public static BActivateResultWrapperV2 activateV2(String userName, String password, String domainName,
        String customerId) {
        lastError = null;
        if (restManager() != null) {
            return restManager().activateV2(userName, password, domainName, customerId);
        }
        if (v6Manager() != null) {
            return v6Manager().activateV2(userName, password, domainName, customerId);
        }
        notSupported("activateV2");
        return null;
    }

    public static AvailableDomainsResultWrapperV2 getAvailableDomains() {
        lastError = null;
        if (restManager() != null) {
            return restManager().getAvailableDomains();
        }
        if (v6Manager() != null) {
            return v6Manager().getAvailableDomains();
        }
        notSupported("getAvailableDomains");
        return null;
    }

    /**
     * Downloads the language file of a domain into filePath from the CMS base URL.
     */
    public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode,
        String platform, String version, String filePath) {
        lastError = null;
        if (restManager() != null) {
            // cmsUrl is the base URL recorded by init; it is still null if init never ran.
            return restManager().getClientLanguageResource(cmsUrl, domain, languageCode, platform, version, filePath);
        }
        if (v6Manager() != null) {
            return v6Manager().getClientLanguageResource(cmsUrl, domain, languageCode, platform, version, filePath);
        }
        notSupported("getClientLanguageResource");
        return null;
    }

    public static BUpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName) {
        lastError = null;
        // Unlike the calls above, there is no version 6 fallback here, so any manager without the
        // REST interface ends in notSupported. The same holds for logout and the static registrar
        // and call info calls.
        if (restManager() != null) {
            return restManager().updatePushToken(pushToken, appName);
        }
        notSupported("updatePushToken");
        return null;
    }

    public static ReactivateServiceResultWrapper resetService(String customerId) {
        lastError = null;
        if (restManager() != null) {
            return restManager().resetService(customerId);
        }
        if (v6Manager() != null) {
            return v6Manager().resetService(customerId);
        }
        notSupported("resetService");
        return null;
    }

    public static ReactivateServiceResultWrapper reactivateService(String customerId) {
        lastError = null;
        if (restManager() != null) {
            return restManager().reactivateService(customerId);
        }
        if (v6Manager() != null) {
            return v6Manager().reactivateService(customerId);
        }
        notSupported("reactivateService");
        return null;
    }

    public static DeactivateServiceResultWrapper deactivateService(String customerId) {
        lastError = null;
        if (restManager() != null) {
            return restManager().deactivateService(customerId);
        }
        if (v6Manager() != null) {
            return v6Manager().deactivateService(customerId);
        }
        notSupported("deactivateService");
        return null;
    }

    public static UninstallServiceResultWrapper uninstallServiceForDevice() {
        lastError = null;
        if (restManager() != null) {
            return restManager().uninstallServiceForDevice();
        }
        if (v6Manager() != null) {
            return v6Manager().uninstallServiceForDevice();
        }
        notSupported("uninstallServiceForDevice");
        return null;
    }

    public static BLogoutResultWrapper logout() {
        lastError = null;
        if (restManager() != null) {
            return restManager().logout();
        }
        notSupported("logout");
        return null;
    }

    public static BStaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String domainName) {
        lastError = null;
        if (restManager() != null) {
            return restManager().addUserToStaticRegistrar(userName, domainName);
        }
        notSupported("addUserToStaticRegistrar");
        return null;
    }

    public static BStaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String domainName) {
        lastError = null;
        if (restManager() != null) {
            return restManager().deleteUserFromStaticRegistrar(userName, domainName);
        }
        notSupported("deleteUserFromStaticRegistrar");
        return null;
    }

    public static CallInfoResultWrapper getCallInfo(Context ctx, String pushToken, String userName) {
        lastError = null;
        if (restManager() != null) {
            return restManager().getCallInfo(ctx, pushToken, userName);
        }
        notSupported("getCallInfo");
        return null;
    }

    /**
     * Version 8: the mobile numbers that belong to the holder of an access token.
     */
    public static ValidateUserResultWrapper validateUser(String token) {
        lastError = null;
        // Both checks are needed: v8Operations can survive from an earlier version8 init after
        // setCMSVersion has switched to another version.
        if (v8Operations == null || cmsVersion != CMSVersion.version8) {
            notSupported("validateUser");
            return null;
        }
        return v8Operations.validateUser(token);
    }

    /**
     * Version 8: activates this device for a mobile number. On success the key, UUID and
     * credential hash go where the version 7 manager reads them for its client tokens.
     */
    public static BActivateResultWrapperV3 activate(String phoneNumber) {
        lastError = null;
        if (v8Operations == null || cmsVersion != CMSVersion.version8) {
            notSupported("activate");
            return null;
        }
        return v8Operations.activate(phoneNumber);
    }

    /**
     * Version 8: downloads the number manipulation file of a domain into filePath unless the
     * server holds no newer one than version.
     */
    public static NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version,
        String filePath) {
        lastError = null;
        if (v8Operations == null || cmsVersion != CMSVersion.version8) {
            notSupported("getNumberManipulationResource");
            return null;
        }
        return v8Operations.getNumberManipulationResource(domain, version, filePath);
    }

    /**
     * The version 8 calls, over the same JSON/HTTP plumbing as the REST managers.
     */
    private static class V8Operations extends BaseJsonManager {

        V8Operations(String baseUrl, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
            // The base URL, certificate filter and trust manager choice are set on the inherited
            // BaseJsonManager fields, so the HTTP client it creates uses the same settings as the
            // REST managers.
            setBaseUrl(baseUrl);
            setCertificateList(sslCertificateIssuerFilter);
            this.useNativeTrustManager = useNativeTrustManager;
            this.context = CmsWrapper.context;
        }

        ValidateUserResultWrapper validateUser(String token) {
            try {
                // The token is URL-encoded as UTF-8, so characters such as '+' or '&' reach the
                // server intact inside the query.
                String url = baseUrl + V8_DISTRIBUTION_ENDPOINT + "validateUser?token=" + URLEncoder.encode(token, "UTF-8");
                // The cast expects the GET to yield a JSON object. Any other reply, or a failed
                // request, throws and lands in the catch, which returns null with the exception
                // message as lastError.
                JSONObject json = (JSONObject) performHttpGet(url, null, TIMEOUT);
                ValidateUserResultWrapper vurw = new ValidateUserResultWrapper(json);
                // A reply the server marks as failed still returns the wrapper, with lastError
                // holding its failure reason. Callers must therefore check isOperationResult and
                // not just test for null.
                if (!vurw.isOperationResult()) {
                    lastError = new BCmsError(vurw.getFailureReason().getMessage(), vurw.getFailureReason());
                }
                return vurw;
            } catch (Exception e) {
                Log.e(TAG, "Error in validateUser", e);
                lastError = new BCmsError(e.getMessage(), null);
                return null;
            }
        }

        BActivateResultWrapperV3 activate(String phoneNumber) {
            try {
                // The uid is read from the current manager. String.valueOf turns a null uid into
                // the text "null" before encoding, so encode never sees null.
                String uid = manager().getUniqueUserIdentifier();
                String url = baseUrl + V8_DISTRIBUTION_ENDPOINT + "activate?phoneNumber="
                    + URLEncoder.encode(phoneNumber, "UTF-8") + "&uid=" + URLEncoder.encode(String.valueOf(uid), "UTF-8");
                JSONObject json = (JSONObject) performHttpGet(url, null, TIMEOUT);
                ActivateResultWrapperV3 arw = new ActivateResultWrapperV3(json);
                if (arw.isOperationResult()) {
                    // Only a successful activation writes the key, the returned identifier and the
                    // hash. commit writes them synchronously in one edit, so all three are stored
                    // before this method returns.
                    SharedPreferences preferences = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
                    preferences.edit().putString(PREF_KEY, arw.getEncryptionKey())
                        .putString(PREF_UUID, arw.getUniqueUserIdentifier())
                        .putString(PREF_FA, sha256(phoneNumber + arw.getEncryptionKey())).commit();
                } else {
                    lastError = new BCmsError(arw.getFailureReason().getMessage(), arw.getFailureReason());
                }
                return arw;
            } catch (Exception e) {
                Log.e(TAG, "Error in activate", e);
                lastError = new BCmsError(e.getMessage(), null);
                return null;
            }
        }

        NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version,
            String filePath) {
            // The result is created up front, so this method never returns null. After an
            // exception it returns whatever was set before the failure, with lastError recording
            // the exception.
            NumberManipulationResourceResultWrapper result = new NumberManipulationResourceResultWrapper();
            try {
                String url = baseUrl + NUMBER_MANIPULATION_SERVLET + "?domain=" + URLEncoder.encode(domain, "UTF-8")
                    + "&platform=" + LANGUAGE_PLATFORM + "&version=" + URLEncoder.encode(version, "UTF-8");
                // The Apache client is used directly, not performHttpGet, because the body is
                // written to a file rather than parsed as JSON.
                DefaultHttpClient httpclient = createHttpClient(TIMEOUT);
                HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
                int status = httpResponse.getStatusLine().getStatusCode();
                // Only a 200 reply with a body writes the file. Any other status leaves an
                // existing file untouched and goes straight to the status mapping below.
                if (status == HttpStatus.SC_OK && httpResponse.getEntity() != null) {
                    InputStream in = httpResponse.getEntity().getContent();
                    File file = new File(filePath);
                    // mkdirs creates any missing folders. A bare file name has no parent, hence
                    // the null check.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read;
                    // The body is copied in 1024-byte chunks until read returns -1 at the end of
                    // the stream.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                    Header header = httpResponse.getFirstHeader("X-number-manipulation-version");
                    // A reply without the version header stores an empty string as the version.
                    result.setLanguageVerion(header == null ? "" : header.getValue());
                }
                // The HTTP status is mapped to a failure reason. Both NONE and NOT_MODIFIED count
                // as success, so an already current file is not reported as an error.
                LanguageResourceFailureReason reason = LanguageResourceFailureReason.findValue(status);
                result.setOperationResult(reason == LanguageResourceFailureReason.NONE
                    || reason == LanguageResourceFailureReason.NOT_MODIFIED);
                result.setFailureReason(reason);
                // The connection manager is shut down only on this path; when an exception is
                // thrown, control jumps to the catch first.
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e(TAG, "Error in getNumberManipulationResource", e);
                lastError = new BCmsError(e.getMessage());
            }
            return result;
        }

        private static String sha256(String data) throws Exception {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(data.getBytes());
            // Flag 0 is Base64.DEFAULT, which adds line breaks; they are stripped so the stored
            // value is one line. A 32-byte digest becomes 44 characters ending in one '='.
            // getBytes uses the platform default charset.
            return android.util.Base64.encodeToString(messageDigest.digest(), 0).replaceAll("[\\n\\r]", "");
        }
    }
}
