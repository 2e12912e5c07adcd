/*
 * Builds Hessian proxies whose connections get the inherited connect and read timeouts and, for
 * HTTPS, an optional socket factory made by init. Callers set the issuer filter first, then call
 * init, then use the proxies. The connection factory from createHessianConnectionFactory reads
 * sslSocketFactory each time it opens a connection, so a later init affects only connections
 * opened after it.
 */
package com.caucho.hessian.client;

import com.caucho.hessian.client.ssl.NaiveTrustManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The Hessian proxy factory of the CMS managers: the stock factory plus what the project's
 * patched Hessian offered, i.e. a connection timeout setter under the project's name and HTTPS
 * server certificates checked by NaiveTrustManager with the certificate issuer filter (unless
 * init(true) asks for the platform's trust manager).
 */
public class SSLHessianProxyFactory extends HessianProxyFactory {

    /**
     * Read only inside init, so changing it after init has no effect until init is called again.
     */
    private List<String> sslCertificateIssuerFilter;

    /**
     * Null means HTTPS connections keep the platform's default socket factory; only init assigns
     * it.
     */
    private SSLSocketFactory sslSocketFactory;

    public void setSSLCertificateIssuerFilter(List<String> sslCertificateIssuerFilter) {
        this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
    }

    /**
     * Passes the value unchanged to the inherited connect timeout, which open hands to
     * URLConnection in milliseconds.
     */
    public void setConnectionTimeout(long timeout) {
        setConnectTimeout(timeout);
    }

    /**
     * With useNativeTrustManager the platform decides on HTTPS certificates; otherwise
     * NaiveTrustManager with the issuer filter set before this call.
     */
    public void init(boolean useNativeTrustManager) {
        // Cleared first so that init(true) after init(false) returns certificate decisions to the
        // platform.
        sslSocketFactory = null;
        if (!useNativeTrustManager) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null random source let SSLContext use its defaults;
                // NaiveTrustManager is the only trust manager.
                sslContext.init(null, new TrustManager[] { new NaiveTrustManager(sslCertificateIssuerFilter) }, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("No TLS support", e);
            }
        }
    }

    @Override
    protected HessianConnectionFactory createHessianConnectionFactory() {
        return new HessianURLConnectionFactory() {
            @Override
            public HessianConnection open(URL url) throws IOException {
                URLConnection conn = url.openConnection();
                // A connect timeout of 0 is passed on (URLConnection treats 0 as no limit), while
                // a read timeout of 0 is skipped; negative values leave the connection's defaults.
                if (getConnectTimeout() >= 0) {
                    conn.setConnectTimeout((int) getConnectTimeout());
                }
                // Output must be enabled because each Hessian call writes a request body.
                conn.setDoOutput(true);
                if (getReadTimeout() > 0) {
                    conn.setReadTimeout((int) getReadTimeout());
                }
                // Plain HTTP connections ignore the factory, and with no factory HTTPS uses the
                // platform default.
                if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                }
                return new HessianURLConnection(url, conn);
            }
        };
    }
}
