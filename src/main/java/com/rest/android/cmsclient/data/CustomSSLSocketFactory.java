/*
 * Routes every HTTPS socket of the Apache client through its own TLS SSLContext, initialised with
 * a NaiveTrustManager built from the issuer filter. The parent's truststore-based setup is still
 * constructed, but the two overridden createSocket methods bypass it, so trust decisions come only
 * from that manager.
 */
package com.rest.android.cmsclient.data;

import com.caucho.hessian.client.ssl.NaiveTrustManager;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory whose server certificates are checked by NaiveTrustManager: the platform's
 * trust manager decides, and with an issuer filter one issuer name must also start with a filter
 * entry. Android's org.apache.http SSLSocketFactory makes its sockets
 * through the two createSocket methods overridden here.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Initialised before either constructor body runs; getInstance can throw
     * NoSuchAlgorithmException, one reason both constructors declare it.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // A null filter is passed straight on to NaiveTrustManager.
        this(truststore, null);
    }

    public CustomSSLSocketFactory(KeyStore truststore, List<String> sslCertificateIssuerFilter)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Null key managers mean no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, new TrustManager[] { new NaiveTrustManager(sslCertificateIssuerFilter) }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket, as the client does for tunnelled
        // connections; host and port feed the handshake.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, which the client connects itself using its own timeouts.
        return sslContext.getSocketFactory().createSocket();
    }
}
