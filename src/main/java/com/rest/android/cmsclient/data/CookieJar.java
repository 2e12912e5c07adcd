/*
 * Keeps a copy of an HTTP client's cookies, taken by fillCookiesFromClient and replayed into a
 * later client's cookie store by addAllCookiesToRequest.
 */
package com.rest.android.cmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

class CookieJar {
    private final List<Cookie> cookies;


    public CookieJar() {
        this.cookies = Collections.synchronizedList(new ArrayList<Cookie>());
    }


    public void clear() {
        this.cookies.clear();
    }

    public void fillCookiesFromClient(DefaultHttpClient httpclient) {
        // Replaces the held cookies rather than merging with them.
        this.clear();
		cookies.addAll(httpclient.getCookieStore().getCookies());
    }

    public void addAllCookiesToRequest(DefaultHttpClient httpclient) {
    	for (Cookie cookie : cookies) {
			httpclient.getCookieStore().addCookie(cookie);
		}
    }
    
}
