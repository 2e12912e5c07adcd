/*
 * Checks server certificate chains with the platform's default X509 trust manager and, when an
 * issuer filter list is given, also requires some certificate in the chain to have an issuer name
 * starting with one of the list entries. The static getSocketFactory builds an SSL socket factory
 * once, using an unfiltered instance and no key managers, and caches it in a static field that all
 * callers share.
 */
package com.caucho.hessian.client.ssl;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NaiveTrustManager implements X509TrustManager {

    private static final String TAG = "MV_X509";

    public NaiveTrustManager() {
    }

    public NaiveTrustManager(List<String> list) {
	// The list is kept by reference, so a null or empty list leaves only the platform check in
	// checkServerTrusted.
	this.sslCertificateIssuerFilter = list;
    }

    private List<String> sslCertificateIssuerFilter = null;
    /**
     * Built lazily by getSocketFactory and then reused; it stays null if context setup failed, so
     * later calls try again.
     */
    private static SSLSocketFactory sslSocketFactory;

    
    /*
     * Nothing to do here. It is not a client.
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkClientTrusted(X509Certificate[] cert, String s) 
	throws CertificateException {
    }

    /*
     * The platform's default trust manager always verifies the chain; with
     * an issuer filter, at least one certificate in the chain must also have
     * an issuer starting with a filter entry.
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkServerTrusted(X509Certificate[] cert, String s) 
	throws CertificateException {
	if (sslCertificateIssuerFilter == null
		|| sslCertificateIssuerFilter.isEmpty()) {
	    platformTrustManager().checkServerTrusted(cert, s);
	    return;
	}
	// Arguments are checked here only on the filtered path; the unfiltered path passes them
	// straight to the platform manager.
	if (cert == null || cert.length == 0 || s == null || s.length() == 0) {
	    throw new CertificateException("null or zero-length parameter");
	}
	// Platform verification runs first, so the filter can only narrow what the platform accepts,
	// never widen it.
	platformTrustManager().checkServerTrusted(cert, s);
	for (X509Certificate x509 : cert) {
	    String issuerName = x509.getIssuerX500Principal().getName();
	    // getName gives the RFC 2253 form, so "CN=Example CA,O=Org" becomes "example ca,o=org" and
	    // the entry "Example" matches as a case-insensitive prefix; every "cn=" in the name is
	    // removed, not only the first.
	    issuerName = issuerName.toLowerCase().replace("cn=", "");
	    for (String item : sslCertificateIssuerFilter) {
		if (issuerName.toLowerCase().startsWith(item.toLowerCase())) {
		    return;
		}
	    }
	}
	// Reached only when no certificate's issuer matched any filter entry.
	throw new CertificateException(
		"ssl certificate didn't pass authorization");
    }

    private static X509TrustManager platformTrustManager()
	throws CertificateException {
	try {
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
		    TrustManagerFactory.getDefaultAlgorithm());
	    // A null KeyStore makes the factory use the system's default trust anchors; a new factory
	    // is built on every call.
	    tmf.init((KeyStore) null);
	    for (TrustManager tm : tmf.getTrustManagers()) {
		if (tm instanceof X509TrustManager) {
		    return (X509TrustManager) tm;
		}
	    }
	} catch (GeneralSecurityException ex) {
	    throw new CertificateException(ex);
	}
	throw new CertificateException("no default X509TrustManager available");
    }

    
    /*
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
    	return null;
    }


    /*
     * Returns the socket factory backed by this trust manager
     */
    public static SSLSocketFactory getSocketFactory() {
	if (sslSocketFactory == null) {
	    try {
		// The no-argument constructor means connections from this factory get the platform check
		// with no issuer filter.
		TrustManager[] tm = new TrustManager[] { new NaiveTrustManager() };
		SSLContext context = SSLContext.getInstance("SSL");
		// An empty key manager array means no client certificate is presented.
		context.init(new KeyManager[0], tm, new SecureRandom());
		sslSocketFactory = context.getSocketFactory();		
	    } catch (KeyManagementException ex) {
		Log.e(TAG, "No SSL algorithm support: " + ex.getMessage(), ex);
	    } catch (NoSuchAlgorithmException ex) {
		Log.e(TAG, "Exception when setting up the Naive key management.",ex);
	    }
	}
	return sslSocketFactory;
    }    
}
