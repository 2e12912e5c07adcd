/*
 * Base class that gives subclasses JSON-over-HTTP GET, POST, PUT and DELETE against one server,
 * with the credentials kept in private SharedPreferences. init parses the base URL into a host and
 * port and stores the user and password. Each perform method then builds a fresh client through
 * createHttpClient, which fills in missing credentials from preferences and scopes them to that
 * host and port. It also builds a request through the matching createHttp method, which adds a
 * preemptive Basic Authorization header and JSON Accept and Content-Type headers. The client
 * refuses redirects, so DELETE, PUT and POST follow 301 and 302 themselves only when the scheme
 * and host stay the same, and GET installs a redirect handler with the same rule; failures surface
 * as JsonManagerException.
 */
package com.oblezo.android.infra.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.mvutil.device.DeviceUtils;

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
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for JsonManagers who want to perform common basic JSON REST operations
 */
public abstract class BaseJsonManager {
    private static final String TAG = "JsonManager";
    /**
     * Name of the private SharedPreferences file that holds the credentials; JSON_USER and
     * JSON_PASSWORD are the keys inside it.
     */
    private static final String JSON_MANAGER = "JSON_MANAGER";
    private static final String JSON_USER = "JSON_USER";
    private static final String JSON_PASSWORD = "JSON_PASSWORD";
    /**
     * Used both for the preemptive Authorization header and for the client's credentials provider;
     * when either is null, createHttpClient reloads both from preferences.
     */
    protected String user;
    protected String password;
    protected final Context context;
    protected String baseUrl;
    /**
     * Set only by setBaseUrl and used to scope the credentials in createHttpClient; a port of -1
     * means any port to AuthScope.
     */
    private String host;
    private int port;
    private String scheme;

    /**
     * Takes the application-wide context from AndroidAdapter.
     */
    protected BaseJsonManager() {
        this(AndroidAdapter.getContext());
    }

    protected BaseJsonManager(Context context) {
        this.context = context;
    }

    /**
     * Must run before requests so that host and port are known; it also persists the credentials
     * so that a later instance can reload them.
     */
    protected void init(String baseUrl, String username, String password) {
        setBaseUrl(baseUrl);
        setUser(username);
        setPassword(password);
        saveUserAndPasswordToPreferences();
    }

    private void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        Log.d(TAG, "Setting Json server base URL to " + baseUrl);
        // Defaults kept when the URL can't be split: an empty host and port -1.
        this.scheme = "http://";
        this.host = "";
        this.port = -1;
        try {

            String[] parts = baseUrl.split("://");

            if (parts.length >= 2) {
                scheme = parts[0];
                host = parts[1];
            }

            parts = host.split(":");
            if (parts.length >= 2) {
                host = parts[0];
                // A non-numeric port throws NumberFormatException, which is caught below after
                // host has already been set to the text before the colon.
                port = Integer.valueOf(parts[1]);
            }
        } catch (Exception e) {
            // Also reached for a null baseUrl, which fails on split; the defaults or partial
            // results stay in place.
            Log.e(TAG, "Invalid input for the base URL: " + baseUrl, e);
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Builds a new client on each call with a 30 second connect timeout, HTTP/1.1, a UTF-8 content
     * charset, an app-specific user agent, http on port 80, https on port 443 and redirects turned
     * off. When credentials are known, it attaches them for Digest or Basic challenges from the
     * configured host.
     */
    protected HttpClient createHttpClient() {
        DefaultHttpClient httpClient;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            // The value logged is the library default read from fresh params; only the connect
            // timeout is overridden, and the socket timeout stays as it is.
            int connectionTimeout = HttpConnectionParams.getConnectionTimeout(params);
            Log.d(TAG, "Setting HTTP connection timeout to 30 seconds, was " + connectionTimeout);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);
            Log.d(TAG, "HTTP socket timeout is " + soTimeout);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            String versionName = DeviceUtils.getVersionName(context);
            // Example: version name "2.3" and release "7.1 beta-2" give
            // "Android-MV-2.3-AndroidOS-7.1_beta_2", because dashes and spaces in the release
            // become underscores.
            String r = Build.VERSION.RELEASE;
            r = r.replace('-', '_').replace(' ', '_');
            String userAgent = "Android-MV-" + versionName + "-AndroidOS-" + r;
            params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            // With Expect: 100-continue off, the body goes out with the headers instead of after
            // an interim reply.
            params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe manager, although each perform method builds and uses its own client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            httpClient = new DefaultHttpClient(ccm, params);
            // Refusing every redirect hands 301 and 302 back to performHttpDelete, performHttpPut
            // and performHttpPost, which decide themselves whether to follow them; performHttpGet
            // replaces this handler.
            httpClient.setRedirectHandler(new RedirectHandler() {
                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    return false;
                }

                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                    return null;
                }
            });
        } catch (Exception e) {
            // Fallback on any setup failure: library defaults with no custom timeout, user agent
            // or redirect handler. It is still a DefaultHttpClient, so the cast in performHttpGet
            // holds.
            httpClient = new DefaultHttpClient();
        }

        if (user == null || password == null) {
            // Covers an instance that never called init: it uses whatever init last saved.
            loadUserAndPasswordFromPreferences();
        }

        if (user != null && password != null) {

            // AuthScope(null, -1) matches any host and port, but this entry sits on the provider
            // that is replaced below. The provider left on the client answers only for the host
            // and port parsed from the base URL.
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(user, password));

            List<String> authpref = new ArrayList<String>();
            // Digest is preferred over Basic when the server offers both challenges.
            authpref.add(AuthPolicy.DIGEST);
            authpref.add(AuthPolicy.BASIC);
            httpClient.getParams().setParameter("http.auth.target-scheme-pref",
                    authpref);

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            AuthScope authScope = new AuthScope(host, port);
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);

            credsProvider.setCredentials(authScope, credentials);
            httpClient.setCredentialsProvider(credsProvider);

        }

        return httpClient;
    }

    protected void saveUserAndPasswordToPreferences() {
        // On Android, putString with null removes the key, so a null user or password clears the
        // stored value; commit writes synchronously.
        SharedPreferences sp = context.getSharedPreferences(JSON_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(JSON_USER, user);
        editor.putString(JSON_PASSWORD, password);
        editor.commit();
    }

    protected void loadUserAndPasswordFromPreferences() {
        // Reads through AndroidAdapter's context rather than the context field. Missing keys yield
        // null, which leaves createHttpClient without credentials.
        SharedPreferences sp = AndroidAdapter.getContext().getSharedPreferences(JSON_MANAGER, Context.MODE_PRIVATE);
        user = sp.getString(JSON_USER, null);
        password = sp.getString(JSON_PASSWORD, null);
    }

    protected void addAuthorizationHeader(HttpRequestBase httpRequest) throws JsonManagerException {
        try {
            // Sends the credentials preemptively as Basic without waiting for a challenge: user
            // "u" and password "p" are encoded as "u:p". The encoder's IOException is wrapped.
            httpRequest.setHeader(new BasicHeader("Authorization", "Basic " + Base64Utility.encode(user + ":" + password)));
        } catch (IOException e) {
            throw new JsonManagerException("Can't add Authorization header", e);
        }
    }


    /**
     * Whether location (absolute or relative to url) keeps the scheme and host of url, so that
     * a redirect to it may carry the Authorization header with the user's password.
     */
    private static boolean isSameSchemeAndHost(String url, String location) {
        URI from = URI.create(url);
        URI to = from.resolve(location);
        return from.getScheme().equalsIgnoreCase(to.getScheme()) && from.getHost().equalsIgnoreCase(to.getHost());
    }


    protected HttpGet createHttpGet(String url, List<Header> headers) throws JsonManagerException {
        HttpGet httpGet = new HttpGet(url);
        addAuthorizationHeader(httpGet);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json");
        // Caller headers are set last, and setHeader replaces any header with the same name, so
        // they can override Accept, Content-Type or Authorization; a null or empty list adds
        // nothing.
        if (headers != null && !headers.isEmpty()) {
            for (Header header : headers) {
                httpGet.setHeader(header);
            }
        }
        Log.d(TAG, "--->>> GET URL " + url);
        return httpGet;
    }


    /**
     * Carries the same headers as createHttpGet but takes no extra ones; performHttpPost attaches
     * the body.
     */
    protected HttpPost createHttpPost(String url) throws JsonManagerException {
        HttpPost httpPost = new HttpPost(url);
        addAuthorizationHeader(httpPost);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> POST URL " + url);
        return httpPost;
    }


    protected HttpPut createHttpPut(String url) throws JsonManagerException {
        HttpPut httpPut = new HttpPut(url);
        addAuthorizationHeader(httpPut);
        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> PUT URL " + url);
        return httpPut;
    }


    protected HttpDelete createHttpDelete(String url) throws JsonManagerException {
        HttpDelete httpDelete = new HttpDelete(url);
        addAuthorizationHeader(httpDelete);
        httpDelete.setHeader("Accept", "application/json");
        httpDelete.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> DELETE URL " + url);
        return httpDelete;
    }

    /**
     * Reads with the platform default charset, which is UTF-8 on Android, and ends every line with
     * "\n", so "a\r\nb" becomes "a\nb\n". An IOException is logged and the text read so far is
     * returned; the stream is closed in every case.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);

        StringBuilder sb = new StringBuilder();

        String line;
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


    protected void performHttpDelete(String url) throws JsonManagerException {
        HttpClient httpclient = createHttpClient();

        HttpDelete httpDelete = createHttpDelete(url);

        try {
            HttpResponse response = httpclient.execute(httpDelete);
            StatusLine statusLine = response.getStatusLine();
            int httpStatusCode = statusLine.getStatusCode();
            // Redirects reach this point because createHttpClient's handler refuses them. Only the
            // first Location is used, and a target on another scheme or host throws rather than
            // receiving the Authorization header. Otherwise the call recurses with a new client
            // and a new request.
            if (httpStatusCode == HttpStatus.SC_MOVED_PERMANENTLY
                    || httpStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] locations = response.getHeaders("Location");
                if (locations == null || locations.length == 0) {
                    Log.e(TAG, "DELETE returned status code " + httpStatusCode + " but without location headers?");
                    throw new JsonManagerException(response);
                }
                String newUrl = locations[0].getValue();
                if (!isSameSchemeAndHost(url, newUrl)) {
                    throw new JsonManagerException(response);
                }
                Log.d(TAG, "Redirecting DELETE to " + newUrl);
                performHttpDelete(newUrl);
            } else if (httpStatusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                // success
            } else {
                // Reached for 3xx codes other than 301 and 302 and for every status from 400
                // upward.
                throw new JsonManagerException(response);
            }
        } catch (JsonManagerException ae) {
            // Rethrown unchanged so that the Throwable catch below doesn't wrap it a second time.
            throw ae;
        } catch (Throwable e) {
            // Network failures, URI errors and unchecked exceptions all become
            // JsonManagerException here.
            throw new JsonManagerException("HTTP DELETE Oops", e);
        }
    }


    /**
     * Returns a JSONArray or a JSONObject from a 2xx body, or null when the body is neither or
     * absent; any status from 300 upward throws.
     */
    protected Object performHttpGet(String url, List<Header> headers) throws JsonManagerException {
        // createHttpClient returns a DefaultHttpClient on both of its paths, which the cast below
        // relies on.
        HttpClient httpclient = createHttpClient();
        // follow 301 and 302 redirects regardless of the request method, on the same scheme and host only
        ((AbstractHttpClient) httpclient).setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                boolean isRedirect = super.isRedirectRequested(response, context);
                if (!isRedirect) {
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == 301 || responseCode == 302) {
                        isRedirect = true;
                    }
                }
                // The check compares with the original url on every hop. A response without
                // Location still counts as a redirect, which leaves that case to the inherited
                // getLocationURI.
                Header location = response.getFirstHeader("Location");
                return isRedirect && (location == null || isSameSchemeAndHost(url, location.getValue()));
            }
        });

        HttpGet httpGet = createHttpGet(url, headers);

        try {
            Object result = null;
            HttpResponse response = httpclient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int httpStatusCode = statusLine.getStatusCode();
            // Redirects the handler refuses, such as one to another host, come back as 3xx and
            // fail in the else branch.
            if (httpStatusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                Log.i(TAG, statusLine.toString());
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Log.d(TAG, "Entity is " + (entity.isChunked() ? "" : "not") + " chunked");

                    Header[] responseHeaders = response.getAllHeaders();
                    for (Header h : responseHeaders) {
                        Log.d(TAG, h.getName() + " --> " + h.getValue());
                    }

                    InputStream instream = entity.getContent();
                    String body = convertStreamToString(instream);
                    Log.i(TAG, "Result of GET:\n" + body);

                    // The type is chosen by the first character: "[1,2]" gives a JSONArray and
                    // "{\"a\":1}" a JSONObject. Anything else, including leading whitespace or an
                    // empty body, leaves null. Malformed JSON throws JSONException, which is
                    // wrapped as "HTTP GET Oops".
                    if (body.startsWith("[")) {
                        result = new JSONArray(body);
                    } else if (body.startsWith("{")) {
                        result = new JSONObject(body);
                    }

                    // Closing the input stream will trigger connection release
                    instream.close();
                }
            } else {
                Log.e(TAG, "GET Failure: " + httpStatusCode + " " + statusLine.getReasonPhrase());
                throw new JsonManagerException(response);
            }
            return result;
        } catch (JsonManagerException e) {
            throw e;
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP GET Oops", e);
        }
    }


    /**
     * A null object is rejected before any network work; a JSONException from toJsonString becomes
     * "Bad JSON".
     */
    protected HttpResponse performHttpPut(Jsonable jsonable, String url)
            throws JsonManagerException {

        if (jsonable == null) {
            throw new JsonManagerException("Can't PUT a null object");
        }
        HttpResponse res = null;
        try {
            String sEntity = jsonable.toJsonString();
            res = performHttpPut(sEntity, url);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
        return res;
    }


    protected HttpResponse performHttpPut(String body, String url)
            throws JsonManagerException {
        // A null body sends the PUT without an entity.
        HttpClient httpclient = createHttpClient();

        HttpPut httpPut = createHttpPut(url);
        HttpResponse response = null;
        try {
            if (body != null) {
                Log.d(TAG, "Body of PUT request to perform is:\n" + body);
                // Sent as UTF-8 bytes, which matches the utf-8 content charset set on the client.
                StringEntity entity = new StringEntity(body, "UTF-8");
                httpPut.setEntity(entity);
            }

            response = httpclient.execute(httpPut);

            StatusLine statusLine = response.getStatusLine();
            int httpStatusCode = statusLine.getStatusCode();
            // Redirects are handled as in performHttpDelete, except that the same body is sent
            // again and the response from the final hop replaces this one.
            if (httpStatusCode == HttpStatus.SC_MOVED_PERMANENTLY
                    || httpStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] locations = response.getHeaders("Location");
                if (locations == null || locations.length == 0) {
                    Log.e(TAG, "PUT returned status code " + httpStatusCode + " but without location headers?");
                    throw new JsonManagerException(response);
                }
                String newUrl = locations[0].getValue();
                if (!isSameSchemeAndHost(url, newUrl)) {
                    throw new JsonManagerException(response);
                }
                Log.d(TAG, "Redirecting PUT to " + newUrl);
                response = performHttpPut(body, newUrl);
            } else if (httpStatusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                // success
                response.getEntity();
            } else {
                Log.e(TAG, "PUT failed with status code " + httpStatusCode);
                throw new JsonManagerException(response);
            }
        } catch (JsonManagerException ae) {
            throw ae;
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP PUT Oops", e);
        }
        // The entity of the returned response isn't read here; the caller may read it.
        return response;
    }

    /**
     * A null object is rejected before any network work; a JSONException from toJsonString becomes
     * "Bad JSON".
     */
    protected HttpResponse performHttpPost(Jsonable jsonable, String url)
            throws JsonManagerException {

        if (jsonable == null) {
            throw new JsonManagerException("Can't POST a null object");
        }
        HttpResponse res = null;
        try {
            String sEntity = jsonable.toJsonString();
            res = performHttpPost(sEntity, url);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
        return res;
    }


    protected HttpResponse performHttpPost(String body, String url)
            throws JsonManagerException {
        HttpClient httpclient = createHttpClient();

        HttpPost httpPost = createHttpPost(url);
        HttpResponse response = null;
        try {
            if (body != null) {
                Log.d(TAG, "Body of POST request to perform is:\n" + body);
                StringEntity entity = new StringEntity(body, "UTF-8");
                httpPost.setEntity(entity);
            }
            response = httpclient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int httpStatusCode = statusLine.getStatusCode();
            // Follows 301 and 302 the same way performHttpPut does, sending the same body again to
            // a target with the same scheme and host.
            if (httpStatusCode == HttpStatus.SC_MOVED_PERMANENTLY
                    || httpStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] locations = response.getHeaders("Location");
                if (locations == null || locations.length == 0) {
                    Log.e(TAG, "POST returned status code " + httpStatusCode + " but without location headers?");
                    throw new JsonManagerException(response);
                }
                String newUrl = locations[0].getValue();
                if (!isSameSchemeAndHost(url, newUrl)) {
                    throw new JsonManagerException(response);
                }
                Log.d(TAG, "Redirecting POST to " + newUrl);
                response = performHttpPost(body, newUrl);
            } else if (httpStatusCode >= 400) {
                Log.e(TAG, "POST failed with status code " + httpStatusCode);
                throw new JsonManagerException(response);
            }
        } catch (JsonManagerException ae) {
            throw ae;
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP POST Oops", e);
        }
        // Every status below 400 except 301 and 302 reaches the caller, so a 303 or 307 is
        // returned like a success, unlike PUT and DELETE, which fail on anything from 300 upward.
        return response;
    }


}
