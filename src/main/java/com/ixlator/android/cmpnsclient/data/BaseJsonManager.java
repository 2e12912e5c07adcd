package com.ixlator.android.cmpnsclient.data;

import android.content.Context;
import android.os.Build;

import com.ixlator.android.cmpnsclient.util.Base64Utility;
import com.ixlator.android.cmpnsclient.util.DeviceUtils;
import com.ixlator.android.cmpnsclient.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON manager base class
 *
 */
abstract class BaseJsonManager {
    // Tag for logging
    private static final String TAG = "JsonManager";
    // Socket timeout and timeout to get a connection
    private static final int TIMEOUT = 10000;
    // Application context
    protected final Context context;
    // Server host used for the credentials scope
    protected String host;
    protected String baseUrl;
    protected String scheme;
    protected String userName;
    // Auth parameters
    protected String authUser;
    protected String password;
    // Used HTTP client
    private DefaultHttpClient client;

    protected BaseJsonManager(Context context) {
        this.context = context;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        Log.d(TAG, "Setting Json server base URL to " + baseUrl);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
        // Drop the client so the new auth user is used
        client = null;
    }

    public void setPassword(String password) {
        this.password = password;
        // Drop the client so the new password is used
        client = null;
    }

    /**
     * Returns the cached client when one exists; otherwise builds a new one. The new one is never
     * stored in this.client, so every call builds a fresh client.
     */
    protected DefaultHttpClient createHttpClient() {
        // Create an HTTP client
        DefaultHttpClient client;
        // setAuthUser and setPassword clear this field so that credentials are read again on the
        // next build.
        if (this.client != null) {
            client = this.client;
        } else {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpParams params = new BasicHttpParams();
                // Both the connect timeout and the read timeout are TIMEOUT, 10000 ms, so a
                // stalled server fails a call after about 10 seconds.
                HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, TIMEOUT);
                int soTimeout = HttpConnectionParams.getSoTimeout(params);
                Log.d(TAG, "HTTP socket timeout is " + soTimeout);

                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "utf-8");
                String versionName = DeviceUtils.getVersionName(context);
                // Dashes and spaces in the OS release become underscores. Release "4.4-rc 1" gives
                // the agent "Android-MV-<version>-AndroidOS-4.4_rc_1".
                String r = Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_');
                String userAgent = new StringBuilder().append("Android-MV-").
                        append(versionName).append("-")
                        .append("AndroidOS-")
                        .append(r).toString();
                params.setParameter("http.useragent", userAgent);
                // With expect-continue off, the body goes out with the headers instead of waiting
                // for a 100 Continue reply.
                params.setBooleanParameter("http.protocol.expect-continue",
                        false);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
                client = new DefaultHttpClient(ccm, params);

                // Redirects are never followed, so a 3xx reply comes back as is, and checkForError
                // lets it through because it is below 400.
                client.setRedirectHandler(new RedirectHandler() {
                    public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
                        return false;
                    }

                    public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                        return null;
                    }
                });

                // When the server offers both, Digest is tried before Basic.
                List<String> authpref = new ArrayList<>();
                authpref.add("Digest");
                authpref.add("Basic");
                client.getParams().setParameter("http.auth.target-scheme-pref", authpref);
            } catch (Exception e) {
                client = new DefaultHttpClient();
            }

            // Credentials are set only when both authUser and password are non-null.
            if (authUser != null && password != null) {
                client.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(authUser, password));

                // This provider replaces the one set just above, so only the scope for host on
                // port 443 keeps the credentials.
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                AuthScope authScope = new AuthScope(host, 443);
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(authUser, password);
                credsProvider.setCredentials(authScope, credentials);
                client.setCredentialsProvider(credsProvider);
            }
        }

        return client;
    }

    /**
     * Add an HTTP header "Authorization" using the authUser and
     * the password fields
     *
     * @param httpRequest The HTTP request to add the header to
     * @throws JsonManagerException
     */
    protected void addAuthorizationHeader(HttpRequestBase httpRequest)
            throws JsonManagerException {
        try {
            httpRequest.setHeader(
                    new BasicHeader(
                            "Authorization",
                            "Basic " +
                                    Base64Utility.encode(authUser + ":" + password)
                    )
            );
        } catch (IOException e) {
            throw new JsonManagerException("Can't add Authorization header", e);
        }
    }

    /**
     * Create an HTTP GET for the given URL
     *
     * @param url     The URL to use for this HTTP GET
     * @param headers list of additional headers. Can be null if no header is needed.
     * @return The HttpGet object
     */
    protected HttpGet createHttpGet(String url, List<Header> headers) throws JsonManagerException {
        HttpGet httpGet = new HttpGet(url);
        addAuthorizationHeader(httpGet);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json");
        // Extra headers are applied last, so they replace the default Accept or Content-Type or an
        // earlier header with the same name.
        if ((headers != null) && (!headers.isEmpty())) {
            for (Header header : headers) {
                httpGet.setHeader(header);
            }
        }
        Log.d(TAG, "--->>> GET URL " + url);
        return httpGet;
    }

    /**
     * Create an HTTP POST for the given URL
     *
     * @param url The URL to use for this HTTP POST
     * @return The HttpPost object
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected HttpPost createHttpPost(String url) throws JsonManagerException {
        HttpPost httpPost = new HttpPost(url);
        addAuthorizationHeader(httpPost);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> POST URL " + url);
        return httpPost;
    }

    /**
     * Create an HTTP PUT for the given URL
     *
     * @param url The URL to use for this HTTP PUT
     * @return The HttpPut object
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected HttpPut createHttpPut(String url) throws JsonManagerException {
        // Create the HTTP PUT object
        HttpPut httpPut = new HttpPut(url);
        // Set all the HTTP headers
        addAuthorizationHeader(httpPut);
        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> PUT URL " + url);
        return httpPut;
    }

    /**
     * Create an HTTP DELETE for the given URL
     *
     * @param url The URL to use for this HTTP DELETE
     * @return The HttpDelete object
     */
    protected HttpDelete createHttpDelete(String url) throws JsonManagerException {
        // Create the HTTP DELETE object
        HttpDelete httpDelete = new HttpDelete(url);

        addAuthorizationHeader(httpDelete);
        httpDelete.setHeader("Accept", "application/json");
        httpDelete.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> DELETE URL " + url);
        return httpDelete;
    }

    /**
     * To convert the InputStream to String we use the
     * BufferedReader.readLine() method. We iterate until the BufferedReader
     * return null which means there's no more data to read. Each line will
     * be appended to a StringBuilder and returned as String.
     * The input stream is closed afterwards.
     */
    public static String convertStreamToString(InputStream is) {
        final int BUFFER_SIZE = 8192;
        // InputStreamReader with no charset uses the platform default to decode bytes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception in convertStreamToString", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception in closing the input stream", e);
            }
        }

        return sb.toString();
    }

    /**
     * Perform an HTTP DELETE on the provided URL.<br/>
     *
     * @param url URL to perform the HTTP DELETE
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected void performHttpDelete(String url)
            throws JsonManagerException {
        // HTTP client
        DefaultHttpClient httpclient = createHttpClient();
        // Create the HTTP DELETE object
        HttpDelete httpDelete = createHttpDelete(url);

        // JsonManagerException is rethrown as is. Any other Throwable, Errors included, is
        // wrapped. The connection manager is always shut down.
        try {
            HttpResponse response = httpExecute(httpclient, httpDelete);
            checkForError("DELETE", response);
        } catch (JsonManagerException ae) {
            throw ae;
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP DELETE Oops", e);
        } finally {
            // Release resources
            closeSocket(httpclient);
        }
    }

    /**
     * Perform an HTTP GET on the provided URL.<br/>
     * The expected reply is a JSON object or array that will then be returned
     *
     * @param url     URL to perform the HTTP GET
     * @param headers List of additional headers. Can be null if no header is needed.
     * @return The resulting JSONObject or JSONArray, or null if the reply had no JSON content
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected Object performHttpGet(String url, List<Header> headers)
            throws JsonManagerException {
        // HTTP client
        DefaultHttpClient httpclient = createHttpClient();
        // Create the HTTP GET object
        HttpGet httpGet = createHttpGet(url, headers);

        Object o = null;
        try {
            // Execute it and get the response entity
            HttpResponse response = httpExecute(httpclient, httpGet);
            checkForError("GET", response);
            Log.i(TAG, response.getStatusLine().toString());

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Log.d(TAG, "Entity is " + (entity.isChunked() ? "" : "not") + " chunked");
                Header[] responseHeaders = response.getAllHeaders();
                for (Header header : responseHeaders) {
                    Log.d(TAG, header.getName() + " --> " + header.getValue());
                }
                InputStream instream = entity.getContent();
                String result = convertStreamToString(instream);
                Log.i(TAG, "Result of GET:\n" + result);

                // A Simple JSONObject Creation
                if (result.startsWith("[")) {
                    o = new JSONArray(result);
                } else if (result.startsWith("{")) {
                    o = new JSONObject(result);
                }

                // Closing the input stream will trigger connection release
                instream.close();
            }
        } catch (JsonManagerException ae) {
            throw ae;
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP GET Oops", e);
        } finally {
            // Release resources
            closeSocket(httpclient);
        }

        return o;
    }

    /**
     * Perform an HTTP PUT on the provided URL.<br/>
     *
     * @param bodyObj JSON body of the request as an object
     * @param url     URL to perform the HTTP PUT
     * @return The HTTP response
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected HttpResponse performHttpPut(Jsonable bodyObj, String url) throws JsonManagerException {
        // A null object is rejected, while the String overload accepts a null body and sends no
        // entity.
        if (bodyObj == null) {
            throw new JsonManagerException("Can't PUT a null object");
        }

        try {
            return performHttpPut(bodyObj.toJsonString(), url);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
    }

    /**
     * Perform an HTTP PUT on the provided URL.<br/>
     *
     * @param body JSON body of the request as a string
     * @param url  URL to perform the HTTP PUT
     * @return The HTTP response
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected HttpResponse performHttpPut(String body, String url) throws JsonManagerException {
        // HTTP client
        DefaultHttpClient httpclient = createHttpClient();
        // Create the HTTP PUT object
        HttpPut httpPut = createHttpPut(url);

        HttpResponse response;
        try {
            // The inner catch wraps only transport failures. checkForError sits outside it so its
            // JsonManagerException, which carries the status and ErrorResponse, reaches the caller
            // unwrapped.
            try {
                if (body != null) {
                    Log.d(TAG, "Body of PUT request to perform is:\n" + body);

                    HttpEntity entity = new StringEntity(body, "UTF-8");
                    httpPut.setEntity(entity);
                }

                // Execute it and get the response entity
                response = httpExecute(httpclient, httpPut);
                if (response.getEntity() != null) {
                    response.setEntity(new BufferedHttpEntity(response.getEntity()));
                }
            } catch (Throwable e) {
                throw new JsonManagerException("HTTP PUT Oops", e);
            }
            checkForError("PUT", response);
        } catch (JsonManagerException ae) {
            throw (ae);
        } finally {
            // Release resources
            closeSocket(httpclient);
        }

        // The connection manager is already shut down when this returns, so the response entity
        // may no longer be readable.
        return response;
    }

    /**
     * Perform an HTTP POST on the provided URL.<br/>
     *
     * @param bodyObj JSON body of the request as an object
     * @param url     URL to perform the HTTP POST
     * @return The HTTP response
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected HttpResponse performHttpPost(Jsonable bodyObj, String url) throws JsonManagerException {
        if (bodyObj == null) {
            throw new JsonManagerException("Can't POST a null object");
        }

        try {
            return performHttpPost(bodyObj.toJsonString(), url);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
    }

    /**
     * Perform an HTTP POST on the provided URL.<br/>
     *
     * @param body JSON body of the request as a string
     * @param url  URL to perform the HTTP POST
     * @return The HTTP response
     * @throws com.ixlator.android.cmpnsclient.data.JsonManagerException
     */
    protected HttpResponse performHttpPost(String body, String url) throws JsonManagerException {
        // HTTP client
        DefaultHttpClient httpclient = createHttpClient();
        //Create the HTTP POST object
        HttpPost httpPost = createHttpPost(url);

        HttpResponse response;
        try {
            // Same wrapping order as PUT: execute failures are wrapped, while checkForError
            // exceptions pass through unchanged.
            try {
                if (body != null) {
                    Log.d(TAG, "Body of POST request to perform is:\n" + body);
                    HttpEntity entity = new StringEntity(body, "UTF-8");
                    httpPost.setEntity(entity);
                }

                // Execute it and get the response entity
                response = httpExecute(httpclient, httpPost);
                // The connection manager is shut down below, so the body is read now for the caller.
                if (response.getEntity() != null) {
                    response.setEntity(new BufferedHttpEntity(response.getEntity()));
                }
            } catch (Throwable e) {
                throw new JsonManagerException("HTTP POST Oops", e);
            }
            checkForError("POST", response);
        } catch (JsonManagerException ae) {
            throw ae;
        } finally {
            // Release resources
            closeSocket(httpclient);
        }

        // The client is shut down by the finally block above, so callers should rely only on the
        // status line and headers.
        return response;
    }

    /**
     * Status codes below 400 pass. Any 4xx or 5xx always throws, with a parsed ErrorResponse when
     * the body is a JSON object, or a wrapped parse or IO error otherwise.
     */
    private void checkForError(String method,
                               HttpResponse response) throws JsonManagerException {
        StatusLine statusLine = response.getStatusLine();
        int httpStatusCode = statusLine.getStatusCode();
        if (httpStatusCode < 400) {
            // No error
            return;
        }

        Log.e(TAG, method + " error: " + httpStatusCode + " " + statusLine.getReasonPhrase());

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new JsonManagerException("No entity in " + method + " response");
        }

        try {
            InputStream instream = entity.getContent();
            String responseBody = convertStreamToString(instream);
            Log.e(TAG, method + " response was:\n" + responseBody);

            // A Simple JSONObject Creation
            try {
                JSONObject json = new JSONObject(responseBody);
                // Closing the input stream will trigger connection release
                instream.close();
                ErrorResponse res = new ErrorResponse(json);
                throw new JsonManagerException(httpStatusCode, res);
            } catch (JSONException e) {
                throw new JsonManagerException("Exception in " + method + " ErrorResponse parsing", e);
            }
        } catch (IOException e) {
            throw new JsonManagerException(method + ": response error", e);
        }
    }

    private HttpResponse httpExecute(DefaultHttpClient httpclient, HttpUriRequest request)
            throws ClientProtocolException, IOException {
        return httpclient.execute(request);
    }

    /**
     * Shutting down the manager closes every pooled connection, which is why clients are not
     * reused across calls.
     */
    private void closeSocket(DefaultHttpClient httpclient) {
        Log.d(TAG, "closeSocket");
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
