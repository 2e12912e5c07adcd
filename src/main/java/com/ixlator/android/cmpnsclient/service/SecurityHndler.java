/*
 * Builds the TLS client socket for the push connection and encrypts the auth token. getTLSSocket
 * layers TLS over an already connected plain socket. It uses a socket factory from createKey,
 * which loads a PKCS12 store with the given password and uses that one store both for the client
 * key and for the certificates it trusts. Every failure is logged and returned as null rather than
 * thrown, so callers must check the result.
 */
package com.ixlator.android.cmpnsclient.service;

import com.ixlator.android.cmpnsclient.util.AESUtil;
import com.ixlator.android.cmpnsclient.util.Log;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecurityHndler {

	private static final String TAG = "TLSHndler";

	/**
	 * Returns null on any failure. A null factory from createKey also ends here, because calling
	 * createSocket on it throws.
	 */
	protected static SSLSocket getTLSSocket(Socket socket, InputStream key, String tlsPassword) {
		SSLSocket tlsSocket;
		try {
		    SSLSocketFactory sf = createKey(key, tlsPassword); // Use the given client certificate key store
		    Log.d(TAG,"Create key");
            InetSocketAddress remoteAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
            // autoClose is true, so closing the TLS socket also closes the plain socket under it.
            // The host name comes from the remote address already connected.
            tlsSocket = (SSLSocket) sf.createSocket(socket, remoteAddress.getHostName(), socket.getPort(), true);
            tlsSocket.setUseClientMode(true);
            // Enables every protocol and cipher suite the provider supports, not only its
            // defaults.
            tlsSocket.setEnabledProtocols(tlsSocket.getSupportedProtocols());
            tlsSocket.setEnabledCipherSuites(tlsSocket.getSupportedCipherSuites());
            Log.d(TAG,"before handshake");
            // The handshake runs here, so certificate problems show up as a null return before any
            // data is sent.
            tlsSocket.startHandshake();
            Log.d(TAG,"after handshake");
        } catch (Throwable t) {
        	Log.e(TAG,"Oops ", t);
        	tlsSocket = null;
        }
        return tlsSocket;
    }
	
	private static SSLSocketFactory createKey(InputStream key, String tlsPassword) {
	    String keyType = "PKCS12";
	    SSLSocketFactory sf = null;
	    try {
	        // A null password throws here; the catch below then makes the method return null.
	        char[] keyStorePassphrase = tlsPassword.toCharArray();
	        KeyStore ksKeys = KeyStore.getInstance(keyType);
	        ksKeys.load(key, keyStorePassphrase);
	
	        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
	        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
	        kmf.init(ksKeys, keyStorePassphrase);
	
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
	        // Trust comes from the same store as the client key, so the server certificate must
	        // chain to an entry in it.
	        tmf.init(ksKeys);
	
	        SSLContext sslContext = null;
	
	        sslContext = SSLContext.getInstance("TLS");
	
	        // A null SecureRandom lets the context use its default source.
	        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	
	        sf = sslContext.getSocketFactory();
	
	    } catch (Throwable t) {
	    	Log.e(TAG,"Oops ", t);
	    }
	    return sf;
	}
	
	/**
     * Encrypt given auth token string
     *
     * @param authToken -- Auth token from the configuration
     * @return aes encrypted token
     */

    protected static String encryptAuthToken(String authToken) {
        String key = null;
        try {
            // Returns null if AESUtil.encrypt throws. start puts this value into the login message
            // without checking it.
            key = AESUtil.encrypt(authToken);
        } catch (Exception e) {
        	Log.e(TAG,"Oops ", e);
        }
        return key;
    }
}
