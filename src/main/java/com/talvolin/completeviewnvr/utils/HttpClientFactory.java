/*
 * Builds Apache DefaultHttpClient instances with optional connect and read timeouts. The secure
 * variant loads a trust manager from the given KeyStore and wraps it in HTTPSTrustManager with the
 * host name. That manager is installed in a TLS context whose MySSLSocketFactory is registered for
 * the given port. It returns null if any of that setup fails.
 */
package com.talvolin.completeviewnvr.utils;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	public static HttpClient getInstance() {
		return getInstance(-1, -1);
	}

	public static HttpClient getSecureInstance(String hostName, int port, KeyStore store) {
		return getSecureInstance(hostName, port, store, -1, -1);
	}

	/**
	 * A timeout of -1 or lower leaves that parameter unset, so the library default applies; 0 or
	 * more is passed through in milliseconds.
	 */
	public static HttpClient getInstance(int connTimeout, int soTimeout) {
		HttpParams httpParams = new BasicHttpParams();
		if (connTimeout > -1) {
			HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout);
		}
		if (soTimeout > -1) {
			HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		}
		return new DefaultHttpClient(httpParams);
	}

	public static HttpClient getSecureInstance(String hostName, int port, KeyStore store, int connTimeout, int soTimeout) {
		HttpClient instance = getInstance(connTimeout, soTimeout);
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			X509TrustManager userTrust = (X509TrustManager) tmf.getTrustManagers()[0];
			HTTPSTrustManager trust = new HTTPSTrustManager(userTrust, hostName);
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, new TrustManager[] { trust }, null);
			MySSLSocketFactory factory = new MySSLSocketFactory(sslcontext);
			ClientConnectionManager ccm = instance.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("HTTPS", factory, port));
			// The new client reuses the first client's connection manager, whose scheme registry
			// now holds the secure scheme, together with its timeout parameters.
			return new DefaultHttpClient(ccm, instance.getParams());
		}
		catch (Exception e) {
			// Any setup failure, such as an unavailable algorithm, gives callers null rather than
			// a client.
			return null;
		}
	}
}
