/*
 * Sends JSON requests through Apache HttpClient and turns the answers into org.json values or a
 * JsonManagerException. Each GET and POST builds its own client through createHttpClient, which
 * reads useNativeTrustManager and sslCertificateIssuerFilter at that moment, so the setters take
 * effect from the next request on. performHttpGet parses the body itself. performHttpPost returns
 * the response with a successful body unread, so a subclass can pass it to getJsonObject. Both run
 * checkForError, which turns any status of 400 or more into an exception before a body is read as
 * data.
 */
package com.rest.android.cmsclient.data;

import android.content.Context;

import com.oblezo.mvutil.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP for the CMS REST managers: GET returning a JSONObject or JSONArray, POST of a
 * Jsonable body with optional headers, and reading a response body as a JSONObject. HTTPS goes
 * through the platform's socket factory when useNativeTrustManager is set, else through
 * CustomSSLSocketFactory with the certificate issuer filter.
 */
public abstract class BaseJsonManager {

    private static final String TAG = "JsonManager";

    protected Context context;
    protected String baseUrl;
    protected String username;
    protected String password;
    /**
     * When true, HTTPS uses the platform socket factory with strict host names; when false, it
     * uses a CustomSSLSocketFactory over an empty key store plus the issuer filter.
     */
    protected boolean useNativeTrustManager;
    protected List<String> sslCertificateIssuerFilter;

    public BaseJsonManager() {
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        Log.d(TAG, "Setting Json server base URL to " + this.baseUrl);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to that list reach every client
     * created afterwards; a null list is passed on to CustomSSLSocketFactory as it is.
     */
    public void setCertificateList(List<String> sslCertificateIssuerFilter) {
        this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
    }

    /**
     * Builds a new client with its own thread-safe connection manager on every call, so requests
     * share no connections. The timeout is in milliseconds and bounds both the connect and each
     * socket read; in HttpClient, 0 means no limit.
     */
    protected DefaultHttpClient createHttpClient(int timeout) throws Exception {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        SSLSocketFactory sf;
        if (useNativeTrustManager) {
            sf = SSLSocketFactory.getSocketFactory();
            // The strict verifier lets a wildcard cover one label only: *.example.com matches
            // a.example.com but not a.b.example.com.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } else {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store of the platform's default type; a
            // KeyStore that was never loaded throws when it is used.
            trustStore.load(null, null);
            sf = new CustomSSLSocketFactory(trustStore, sslCertificateIssuerFilter);
            // The browser-compatible verifier also lets a wildcard cover several labels, so here
            // *.example.com matches a.b.example.com.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        DefaultHttpClient httpclient = new DefaultHttpClient(ccm, params);
        // A redirect carries the request's headers, the user's name and password among them, so it
        // is followed only on the same scheme and host.
        httpclient.setRedirectStrategy(new DefaultRedirectStrategy() {
            @Override
            public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                URI location = super.getLocationURI(request, response, context);
                HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                if (!location.getScheme().equalsIgnoreCase(target.getSchemeName()) || !location.getHost().equalsIgnoreCase(target.getHostName())) {
                    throw new ProtocolException("Redirect to another scheme or host: " + location);
                }
                return location;
            }
        });
        return httpclient;
    }

    /**
     * Returns a JSONArray when the body starts with '[', a JSONObject when it starts with '{', and
     * null when there is no entity or the body starts with anything else, leading whitespace
     * included; callers must cast the result.
     */
    protected Object performHttpGet(String url, HashMap<String, String> headers, int httpTimeout)
        throws JsonManagerException {
        try {
            DefaultHttpClient httpclient = createHttpClient(httpTimeout);
            HttpGet getRequest = new HttpGet(url);
            getRequest.setHeader("Accept", "application/json");
            // Caller headers are set after Accept, and setHeader replaces a header of the same
            // name, so a map holding Accept: text/plain sends that instead of application/json.
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    getRequest.setHeader(h.getKey(), h.getValue());
                }
            }
            Log.d(TAG, "--->>> GET URL " + url);
            HttpResponse response = httpclient.execute(getRequest);
            // Runs before the body is read: an error status throws here with its body, so the JSON
            // branches below only see statuses under 400.
            checkForError("GET", response);
            Object ret = null;
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String result = convertStreamToString(entity.getContent());
                Log.i(TAG, "Result of GET:\n" + result);
                // A non-empty body always ends in the newline added by convertStreamToString;
                // startsWith is unaffected, and the JSON constructors skip trailing whitespace.
                if (result.startsWith("[")) {
                    ret = new JSONArray(result);
                } else if (result.startsWith("{")) {
                    ret = new JSONObject(result);
                }
            }
            return ret;
        } catch (SocketTimeoutException e) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException e) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException ae) {
            // Rethrown unchanged so that the status code or ErrorResponse from checkForError is
            // not wrapped as a generic failure by the Throwable clause below.
            throw ae;
        } catch (Throwable t) {
            // Everything else becomes a JsonManagerException with the cause attached: a key store
            // failure in createHttpClient, a refused redirect, a JSONException from a malformed
            // body.
            throw new JsonManagerException("HTTP GET Oops", t);
        }
    }

    protected HttpResponse performHttpPost(Jsonable objectToConvert, String url, int httpTimeout)
        throws JsonManagerException {
        return performHttpPost(objectToConvert, url, httpTimeout, null);
    }

    protected HttpResponse performHttpPost(Jsonable objectToConvert, String url, int httpTimeout,
        HashMap<String, String> headers) throws JsonManagerException {
        // A null body is refused before any client is built or any connection opened.
        if (objectToConvert == null) {
            throw new JsonManagerException("Can't POST a null object");
        }
        String jsonString;
        try {
            // A serialisation failure becomes "Bad JSON", and no request is sent.
            jsonString = objectToConvert.toJsonString();
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
        HttpResponse response;
        try {
            DefaultHttpClient httpclient = createHttpClient(httpTimeout);
            HttpPost postRequest = new HttpPost(url);
            postRequest.setHeader("Accept", "application/json");
            postRequest.setHeader("Content-Type", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    postRequest.setHeader(h.getKey(), h.getValue());
                }
            }
            Log.d(TAG, "--->>> POST URL " + url + "\n" + jsonString);
            // The body is encoded as UTF-8 explicitly, matching the content charset set in
            // createHttpClient.
            postRequest.setEntity(new StringEntity(jsonString, "UTF-8"));
            response = httpclient.execute(postRequest);
        } catch (SocketTimeoutException e) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException e) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable t) {
            throw new JsonManagerException("HTTP POST Oops", t);
        }
        // Sits outside the try so that the status-specific exception from checkForError reaches
        // the caller as it is, not wrapped by the Throwable clause; on success the body stays
        // unread for getJsonObject.
        checkForError("POST", response);
        return response;
    }

    /**
     * Reads the body of a response as a JSON object; an empty body gives null.
     */
    protected JSONObject getJsonObject(HttpResponse response) throws JsonManagerException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        try {
            String result = convertStreamToString(entity.getContent());
            Log.i(TAG, "Result of POST:\n" + result);
            // A body of only whitespace, such as "\n", counts as empty and gives null rather than
            // a JSONException.
            if (result.trim().length() == 0) {
                return null;
            }
            // Any other text must be a single JSON object; an array body such as [1] throws a
            // JSONException and becomes "Bad JSON".
            return new JSONObject(result);
        } catch (IOException e) {
            throw new JsonManagerException("Response error", e);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
    }

    /**
     * Reads the whole stream as UTF-8, whatever charset the response declares, and ends every line
     * with \n: the bytes "a\r\nb" come back as "a\nb\n", and an empty stream gives "". The finally
     * block closes the stream even when a read fails, and the IOException still reaches the
     * caller.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }

    private void checkForError(String method, HttpResponse response) throws JsonManagerException {
        StatusLine statusLine = response.getStatusLine();
        int httpStatusCode = statusLine.getStatusCode();
        // Any status below 400, 3xx included, returns normally.
        if (httpStatusCode >= 400) {
            Log.e(TAG, method + " error: " + httpStatusCode + " " + statusLine.getReasonPhrase());
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                // With no body, the exception carries only the status; for example, 404 gives
                // "http error 404".
                throw new JsonManagerException("http error " + httpStatusCode, httpStatusCode);
            }
            String responseBody;
            try {
                responseBody = convertStreamToString(entity.getContent());
            } catch (IOException e) {
                throw new JsonManagerException(method + ": response error", e);
            }
            try {
                // A JSON object body becomes an ErrorResponse thrown with the status. The
                // JsonManagerException thrown here is not a JSONException, so it passes the catch
                // below.
                throw new JsonManagerException(httpStatusCode, new ErrorResponse(new JSONObject(responseBody)));
            } catch (JSONException e) {
                // A body that does not parse as a JSON object, such as an HTML error page, falls
                // back to the plain status-code exception.
                throw new JsonManagerException("http error " + httpStatusCode, httpStatusCode);
            }
        }
    }
}
