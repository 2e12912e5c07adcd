/*
 * Sends authenticated JSON requests over Apache HttpClient for subclasses to build API calls on.
 * Each perform method first gets a client from createHttpClient, which sets timeouts, a UTF-8
 * charset, a user agent, redirect refusal and credentials. It then builds the request through the
 * matching create method, which adds a Basic Authorization header and JSON Accept and Content-Type
 * headers. After execution each response passes through checkForError, which turns any status of
 * 400 or more into a JsonManagerException, while timeouts become exceptions marked
 * CONNECTION_TIMEOUT. GET records any validationRequest cookie in validationRequestCookieTmp, and
 * one POST overload can send such a cookie back through the client's cookie store.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;

import com.ixlator.android.cmmsclient.util.Base64Utility;
import com.ixlator.android.cmmsclient.util.DeviceUtils;
import com.ixlator.android.cmmsclient.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides various services to perform http requests
 * through the JSON interface
 */
abstract class BaseJsonManager {
    private final static String TAG = "JsonManager";
    /**
     * Name searched for in the client's cookie store after each GET; the matching cookie becomes
     * validationRequestCookieTmp.
     */
    public final static String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";
    /**
     * Returned as-is by createHttpClient when not null; setAuthUser and setPassword clear it so
     * that the next call builds a client with the new credentials.
     */
    private DefaultHttpClient client;
    /**
     * Host that createHttpClient binds the credentials to, on port 443.
     */
    protected String host;
    protected String domainName ;
    protected String authUser ;
    protected String password ;
    protected String scheme;
    protected String baseUrlVersion = "v1.0";
    protected String baseUrl;
    /**
     * Read by createHttpClient to get the app's version name for the User-Agent header.
     */
    protected final Context context;

    /**
     * validationRequest cookies; the temporary one holds the cookie
     * found by the last performHttpGet, or null if the returned
     * HTTP response had no such cookie
     */
    Cookie validationRequestCookieSaved = null;
    Cookie validationRequestCookieTmp = null;

    protected BaseJsonManager(Context aContext) {
    	context = aContext;
    }

    /**
     * Reapplies the value to both the connect and the socket-read timeout, in milliseconds as
     * HttpConnectionParams expects, plus the UTF-8 content charset; a null client is ignored.
     */
    private void setClientTimeout(DefaultHttpClient aClient, int timeout) {
        if (aClient != null) {
            HttpParams params = aClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
        }
    }
    
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        Log.d(TAG, "Setting Json server base URL to " + this.baseUrl);
    }
    
    public void setDomainName(String domainName) {
    	this.domainName = domainName;
    }
    
    public void setAuthUser(String authUser) {
    	this.authUser = authUser;
    	// Clearing the client matters because credentials are attached only when createHttpClient
    	// builds a new one.
    	this.client = null;
    }

    public void setPassword(String password) {
        this.password = password;
        // Same reason as in setAuthUser: the next request must build a client that carries the new
        // password.
        this.client = null;
    }

    /**
     * Creator for HTTP client (initializes SSL etc.)
     */
    protected DefaultHttpClient createHttpClient(int timeout) {
        DefaultHttpClient ret = null;
        // A held client keeps its credentials, redirect handler and cookies; only its timeouts and
        // charset are changed here.
        if (client != null) {
            setClientTimeout(client, timeout);
            ret = client;
        } else {
            try {
                // Any exception while building this configured client falls to the catch below,
                // which uses a plain DefaultHttpClient without these timeouts, user agent or
                // redirect handler; credentials are still added afterwards.
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, timeout);
                HttpConnectionParams.setSoTimeout(params, timeout);

                params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
                int soTimeout = HttpConnectionParams.getSoTimeout(params);
                Log.d(TAG, "HTTP socket timeout is " + soTimeout);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "utf-8");
                String mvClientVersionName = DeviceUtils.getVersionName(context);
                String androidAPiVersion = Build.VERSION.RELEASE;
                // Dashes and spaces in the OS release become underscores, so dashes stay field
                // separators in the user agent; for example release "4.4 W" gives
                // "...-AndroidOS-4.4_W".
                androidAPiVersion = androidAPiVersion.replace('-','_');
                androidAPiVersion = androidAPiVersion.replace(' ','_');
                String userAgentDevice = "Android-MV-" + mvClientVersionName + "-AndroidOS-" + androidAPiVersion;
                params.setParameter(CoreProtocolPNames.USER_AGENT, userAgentDevice);
                // Sends the request body at once instead of waiting for a 100-continue reply from
                // the server.
                params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

                SchemeRegistry registry = new SchemeRegistry();
                // Plain sockets on port 80 for http and the library's default SSL factory on 443
                // for https; the ThreadSafeClientConnManager lets one client serve requests from
                // several threads.
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
                ret = new DefaultHttpClient(ccm, params);
                // Redirects are never followed: a 3xx response goes back to the caller, and since
                // checkForError only rejects 400 and above, it passes as success.
                ret.setRedirectHandler(new RedirectHandler() {
					
					@Override
					public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
						return false;
					}
					
					@Override
					public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
						return null;
					}
				});
                // Prefers Digest over Basic when the server offers both challenges; a Basic header
                // is still sent on every request by addAuthorizationHeader.
                List<String> authpref = new ArrayList<String>();
    			authpref.add("Digest");
    			authpref.add("Basic");
                ret.getParams().setParameter("http.auth.target-scheme-pref", authpref);
            } catch (Exception e) {
                ret = new org.apache.http.impl.client.DefaultHttpClient();
            }

            // Credentials are attached only when both user and password are set. The provider
            // installed last replaces the client's default one, so the credentials in effect are
            // those scoped to host on port 443.
            if (authUser != null && password != null) {
                ret.getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),   // All realms
                    new UsernamePasswordCredentials(authUser, password));
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                AuthScope authScope = new AuthScope(this.host, 443);
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(authUser, password);
                credsProvider.setCredentials(authScope, credentials);
                ret.setCredentialsProvider(credsProvider);
            }
        }
        return ret;
    }

    /**
     * Add HTTP Authorization header to the HttpRequestBase object
     */
    protected void addAuthorizationHeader(HttpRequestBase httpRequest) throws JsonManagerException {
        // Joins user and password with a colon, e.g. user a and password b give a:b,
        // Base64-encodes that and sets it as a preemptive Basic header; an IOException from the
        // encoder becomes a JsonManagerException.
        try {
            httpRequest.setHeader(new BasicHeader("Authorization", "Basic " +
                      Base64Utility.encode(authUser + ":" + password)));
        } catch (IOException e) {
            throw new JsonManagerException("Can't add Authorization header", e);
        }
    }

    /**
     * Create HttpGet object with appropriate authorization header
     */
    protected HttpGet createHttpGet(String url, HashMap<String, String> headers) throws JsonManagerException {
        HttpGet getRequest = new HttpGet(url);
        addAuthorizationHeader(getRequest);
        // Defaults are set first so that caller headers with the same name, applied below with
        // setHeader, replace them, Authorization included.
        getRequest.setHeader("Accept", "application/json");
        getRequest.setHeader("Content-Type", "application/json");
        if (headers != null) {
        	for (Map.Entry<String, String> h : headers.entrySet()) {
        		getRequest.setHeader(h.getKey(), h.getValue());
        	}
        }
        Log.d(TAG, "--->>> GET URL " + url);
        return getRequest;
    }

    /**
     * Create HttpPost object with appropriate authorization header
     */
    protected HttpPost createHttpPost(String url) throws JsonManagerException {
        // Caller headers for POST are applied later by performHttpPost, after these defaults, so
        // they can override them.
        HttpPost postRequest = new HttpPost(url);
        addAuthorizationHeader(postRequest);
        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> POST URL " + url);
        return postRequest;
    }
    /**
     * Create HttpPut object with appropriate authorization header
     */
    protected HttpPut createHttpPut(String url) throws JsonManagerException {
        HttpPut putRequest = new HttpPut(url);
        addAuthorizationHeader(putRequest);
        putRequest.setHeader("Accept", "application/json");
        putRequest.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> PUT URL " + url);
        return putRequest;
    }
    /**
     * Create HttpDelete object with appropriate authorization header
     */
    protected HttpDelete createHttpDelete(String url) throws JsonManagerException {
        // A DELETE carries no body, yet still gets the JSON Content-Type header like the other
        // methods.
        HttpDelete deleteRequest = new HttpDelete(url);
        addAuthorizationHeader(deleteRequest);
        deleteRequest.setHeader("Accept", "application/json");
        deleteRequest.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> DELETE URL " + url);
        return deleteRequest;
    }

    /**
     * Converts an InputStream to a String
     */
    public static String convertStreamToString(java.io.InputStream is) {
        // Reads with the reader's default charset in 8192-char buffers; each line gets a trailing
        // \n, so CRLF endings become \n and a final newline is added even if the body had none; an
        // empty stream gives an empty string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception in convertStreamToString", e);
        } finally {
            // The stream is closed in every case, which for an entity stream also lets HttpClient
            // release the connection.
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception in closing the input stream", e);
            }
        }
        return sb.toString();
    }

    /**
     * Perform an HTTP DELETE request, returns nothing
     */
    protected void performHttpDelete(String url, int httpTimeout) throws JsonManagerException {
        // Client and request are built outside the try, so a JsonManagerException from the header
        // step reaches the caller unwrapped.
        DefaultHttpClient httpclient = createHttpClient(httpTimeout);
        HttpDelete deleteRequest = createHttpDelete(url);
        try {
            HttpResponse response = httpclient.execute(deleteRequest);
            // Only the status matters for DELETE; any status of 400 or more throws from
            // checkForError.
            checkForError("DELETE", response);
            return;
        } catch (SocketTimeoutException e) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException e) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException ae) {
            throw ae;
        } catch (Throwable t) {
            throw new JsonManagerException("HTTP DELETE Oops", t);
        }
    }

  
    /**
     * Perform an HTTP GET request, and convert the JSON output, if any, into the JSONArray or JSONObject
     * as appropriate; if there was no body in the response, returns null
     */
    protected Object performHttpGet(String url, HashMap<String, String> headers, int httpTimeout) throws JsonManagerException {
        DefaultHttpClient httpclient = createHttpClient(httpTimeout);
        HttpGet getRequest = createHttpGet(url, headers);
        try {
            Object ret = null;
            HttpResponse response = httpclient.execute(getRequest);
    		// The store belongs to the client, so it can also hold cookies from earlier responses
    		// on the same client object; when several cookies match, the last one listed wins.
    		CookieStore cookieStore = httpclient.getCookieStore();
            // Reset before the scan, so when no matching cookie is found the field is null instead
            // of keeping a value from a previous GET.
            validationRequestCookieTmp = null;

            if (cookieStore != null)
    		{
    			for (Cookie testCookie : cookieStore.getCookies())
    			{
    				if (BaseJsonManager.VALIDATION_REQUEST_COOKIE_NAME.equals(testCookie.getName()))
    				{
    					validationRequestCookieTmp = testCookie;
    				}
    			}
    		}

            // Runs after the cookie scan, so validationRequestCookieTmp is updated even when the
            // GET fails with an HTTP error.
            checkForError("GET", response);
            Log.i(TAG, response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Log.d(TAG, "Entity is " + (entity.isChunked() ? "" : "not") + " chunked");
                Header[] headers1 = response.getAllHeaders();
                for (Header h : headers1) {
                    Log.d(TAG, h.getName() + " --> " + h.getValue());
                }
                InputStream instream = entity.getContent();

                String result = convertStreamToString(instream);
                Log.i(TAG, "Result of GET:\n" + result);

                // Only the first character picks the type: a body such as {"id":1} gives a
                // JSONObject, [1,2] gives a JSONArray, and any other start, including leading
                // whitespace or an empty body, returns null. A parse failure is wrapped as HTTP
                // GET Oops.
                if (result.startsWith("[")) {
                    ret = new JSONArray(result);
                } else if (result.startsWith("{")) {
                    ret = new JSONObject(result);
                }

                // Closing the input stream will trigger connection release
                instream.close();
            }
            return ret;
        } catch (SocketTimeoutException e) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException e) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException ae) {
            throw ae;
        } catch (Throwable t) {
            throw new JsonManagerException("HTTP GET Oops", t);
        }
    }

  

    /**
     * A null object is refused before any client is built; a serialisation failure becomes Bad
     * JSON.
     */
    protected HttpResponse performHttpPut(Jsonable objectToConvert, String url, int httpTimeout) throws JsonManagerException {
        if (objectToConvert == null) {
            throw new JsonManagerException("Can't PUT a null object");
        }
        try {
            return performHttpPut(objectToConvert.toJsonString(), url, httpTimeout);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
    }

    /**
     * A null jsonString sends the PUT with no body.
     */
    protected HttpResponse performHttpPut(String jsonString, String url, int httpTimeout) throws JsonManagerException {
        DefaultHttpClient httpclient = createHttpClient(httpTimeout);
        HttpPut putRequest = createHttpPut(url);
        try {
            HttpResponse response = null;
            // This inner try wraps only transport failures; checkForError runs outside it, so its
            // JsonManagerException reaches the caller without being wrapped as HTTP PUT Oops.
            try {
                if (jsonString != null) {
                    Log.d(TAG, "Body of PUT request to perform is:\n" + jsonString);
                    HttpEntity entity;
                    entity = new StringEntity(jsonString, HTTP.UTF_8);
                    putRequest.setEntity(entity);
                }
                response = httpclient.execute(putRequest);
            } catch (SocketTimeoutException e) {
                throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
            } catch (ConnectTimeoutException e) {
                throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
            } catch (Throwable t) {
                throw new JsonManagerException("HTTP PUT Oops", t);
            }
            checkForError("PUT", response);

            // The response is returned with its entity unread, leaving it to the caller to read
            // the body.
            return response;
        } catch (JsonManagerException ae) {
            throw ae;
        }
    }

    /**
     * Perform an HTTP/HTTPS POST request using the given Jsonable object as the JSON request body,
     * and return the HTTP response
     */
    protected HttpResponse performHttpPost(Jsonable objectToConvert, String url, int httpTimeout) throws JsonManagerException {
        if (objectToConvert == null) {
            throw new JsonManagerException("Can't POST a null object");
        }
        try {
            // Delegates with null headers; that overload in turn passes a null cookie to the
            // five-argument version.
            return performHttpPost(objectToConvert.toJsonString(), url, httpTimeout, null);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
    }

    /**
     * Perform an HTTP/HTTPS POST request using the given Jsonable object as the JSON request body,
     * sending the given validation cookie if any, and return the HTTP response
     */
    protected HttpResponse performHttpPost(Jsonable objectToConvert, String url, int httpTimeout, Cookie validationRequestCookie) throws JsonManagerException {
        if (objectToConvert == null) {
            throw new JsonManagerException("Can't POST a null object");
        }
        try {
            // Passes null headers, so only the default headers and the cookie go with the request.
            return performHttpPost(objectToConvert.toJsonString(), url, httpTimeout, validationRequestCookie, null);
        } catch (JSONException e) {
            throw new JsonManagerException("Bad JSON", e);
        }
    }

    /**
     * Perform an HTTP/HTTPS POST request using the given JSON string as the request body,
     * and return the HTTP response
     */
    protected HttpResponse performHttpPost(String jsonString, String url, int httpTimeout, HashMap<String, String> headers) throws JsonManagerException {
    	return performHttpPost(jsonString, url, httpTimeout, null, headers);
    }
    
    /**
     * Perform an HTTP/HTTPS POST request using the given JSON string as the request body,
     * sending the given validation cookie and headers if any, and return the HTTP response
     */
    protected HttpResponse performHttpPost(String jsonString, String url, int httpTimeout, Cookie validationRequestCookie, HashMap<String, String> headers) throws JsonManagerException {
        final DefaultHttpClient httpclient = createHttpClient(httpTimeout);
        final HttpPost postRequest = createHttpPost(url);
        
        // Applied after createHttpPost, so a caller header replaces a default of the same name,
        // Authorization included.
        if (headers != null) {
        	for (Map.Entry<String, String> h : headers.entrySet()) {
        		postRequest.setHeader(h.getKey(), h.getValue());
        	}
        }

        try {
            HttpResponse response;
            try {
                if (jsonString != null) {
                    Log.d(TAG, "Body of POST request to perform is:\n" + jsonString);
                    HttpEntity entity;
                    entity = new StringEntity(jsonString, HTTP.UTF_8);
                    postRequest.setEntity(entity);
                }
                
                // The cookie goes into the client's cookie store, from which HttpClient sends it
                // when its domain and path match the request; it stays in the store for later
                // requests on the same client.
                if (validationRequestCookie != null)
                {
                	CookieStore cookieStore = httpclient.getCookieStore();
                	
                    if (cookieStore != null)
                    {
                        Log.d(TAG, "HTTPPOST Set-Cookie: " + validationRequestCookie.getName());

                    	cookieStore.addCookie(validationRequestCookie);
                    }
                }
                
                response = httpclient.execute(postRequest);
                
            } catch (SocketTimeoutException e) {
                throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
            } catch (ConnectTimeoutException e) {
                throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
            } catch (Throwable t) {
                throw new JsonManagerException("HTTP POST Oops", t);
            }
            // Outside the inner try for the same reason as in the PUT method: HTTP errors keep
            // their own JsonManagerException.
            checkForError("POST", response);
            
            return response;
        } catch (JsonManagerException ae) {
            throw ae;
        }
    }    

    private void checkForError(String method, HttpResponse response) throws JsonManagerException {
        StatusLine statusLine = response.getStatusLine();
        int httpStatusCode = statusLine.getStatusCode();
        // Any status below 400, 3xx included since redirects are not followed, returns normally.
        if (httpStatusCode >= 400) {
            Log.e(TAG, method + " error: " + httpStatusCode + " " + statusLine.getReasonPhrase());
            HttpEntity entity = response.getEntity();
            // An error response without a body yields only a message, with no status code
            // attached.
            if (entity == null) {
                throw new JsonManagerException("No entity in " + method + " response");
            }
            try {
                InputStream instream = entity.getContent();
                String responseBody = convertStreamToString(instream);
                Log.e(TAG, method + " response was:\n" + responseBody);
                JSONObject json;
                try {
                    // A JSON error body becomes an ErrorResponse carried with the status; a
                    // non-JSON body, e.g. an HTML page for 404, gives the message http error 404
                    // with the code instead.
                    json = new JSONObject(responseBody);
                    // Closing the input stream will trigger connection release
                    instream.close();
                    ErrorResponse res = new ErrorResponse(json);
                    throw new JsonManagerException(httpStatusCode, res);
                } catch (JSONException e2) {
                    String msg = "http error " + httpStatusCode;
                    throw new JsonManagerException(msg, httpStatusCode);
                } 
            } catch (IOException e1) {
                // Failure while reading the error body itself is reported with the method name and
                // the cause.
                throw new JsonManagerException(method + ": response error", e1);
            }
        }
    }
}
