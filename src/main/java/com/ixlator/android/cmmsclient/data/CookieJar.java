/*
 * Copies the cookies out of one DefaultHttpClient's store and can later add them into a client's
 * store. The list is wrapped as synchronized, so single add and clear calls are serialized.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

class CookieJar {
    private final List<Cookie> cookies = Collections.synchronizedList(new ArrayList<Cookie>());

    public void clear() {
        cookies.clear();
    }

    /**
     * This replaces rather than merges: the jar is emptied before the client's cookies are copied
     * in.
     */
    public void fillCookiesFromClient(DefaultHttpClient httpclient) {
        clear();
        cookies.addAll(httpclient.getCookieStore().getCookies());
    }

    public void addAllCookiesToRequest(DefaultHttpClient httpclient) {
        // Each cookie goes through the client store's addCookie, so the store decides whether it
        // replaces an existing one.
        for (Cookie cookie : cookies) {
            httpclient.getCookieStore().addCookie(cookie);
        }
    }
}
