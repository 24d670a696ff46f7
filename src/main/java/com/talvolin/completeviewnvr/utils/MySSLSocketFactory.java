package com.talvolin.completeviewnvr.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory whose sockets check the server through the given context's trust
 * manager (HTTPSTrustManager).
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;

    public MySSLSocketFactory(SSLContext ctx) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
        this.sslContext = ctx;
    }

    /**
     * Returns an unconnected socket: the caller connects it.
     */
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * HttpClient connects a layered scheme's socket as plain and hands it here to be wrapped, so
     * the wrapping must use the context too. The handshake is started here, so that a certificate
     * the trust manager refused reaches the caller as the cause of the SSLHandshakeException
     * rather than being lost in the host name check.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        sslSocket.startHandshake();
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
