/*
 * Validates TLS certificate chains by delegating to the platform's default X509 trust manager. For
 * server chains it also requires that some certificate's issuer name start with one of an optional
 * list of prefixes. A new default trust manager is built from the system trust store on every
 * call. With a null or empty filter, server validation is just the platform check.
 */
package com.oblezo.android.pico.trustmanager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsTrustManager implements X509TrustManager {

    private static final String TAG = "TlsTrustManager";

    /**
     * Null or empty means no issuer restriction, so checkServerTrusted accepts whatever the
     * default manager accepts.
     */
    private List<String> tlsCertificateIssuerFilter = null;

    public TlsTrustManager() {
        // do nothing
    }

    public TlsTrustManager(List<String> tlsCertificateIssuerFilter) {
        this.tlsCertificateIssuerFilter = tlsCertificateIssuerFilter;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        defaultTrustManager().checkClientTrusted(cert, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        if (cert == null || cert.length == 0 || authType == null || authType.length() == 0) {
            throw new CertificateException("null or zero-length parameter");
        }
        // The platform check runs first, so the issuer filter can only narrow chains already
        // trusted, never widen them.
        defaultTrustManager().checkServerTrusted(cert, authType);
        if (tlsCertificateIssuerFilter == null || tlsCertificateIssuerFilter.isEmpty()) {
            return;
        }
        // accept the chain as soon as any certificate's issuer starts with one of the filter entries
        for (X509Certificate x509Certificate : cert) {
            String certificateIssuer = x509Certificate.getIssuerX500Principal().getName();
            // Every "cn=" is removed after lowercasing, so issuer "CN=Example CA,O=Org" becomes
            // "example ca,o=org" and matches the filter entry "Example".
            certificateIssuer =  certificateIssuer.toLowerCase().replace("cn=", "");
            for (String issuerFilter : tlsCertificateIssuerFilter) {
                if (certificateIssuer.toLowerCase().startsWith(issuerFilter.toLowerCase())) {
                    return;
                }
            }
        }
        throw new CertificateException("tls certificate didn't pass authorization");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // If no default manager can be built, no issuers are advertised rather than an
            // exception being thrown.
            return new X509Certificate[0];
        }
    }

    private X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no default X509TrustManager available");
    }
}
