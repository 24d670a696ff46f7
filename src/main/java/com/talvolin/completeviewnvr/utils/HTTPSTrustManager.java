package com.talvolin.completeviewnvr.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * Checks the server certificate's hostname, then its validity dates, then its chain against the
 * system CAs, falling back to the given user trust manager.
 */
public class HTTPSTrustManager implements X509TrustManager {
 
  private final X509TrustManager userTrust;
  private final X509TrustManager defaultTrust;
  private final String hostname;
 
  public HTTPSTrustManager(X509TrustManager userTrust, String hostname)
      throws NoSuchAlgorithmException, KeyStoreException {
    this.userTrust = userTrust;
    this.hostname = hostname;
 
    TrustManagerFactory factory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore)null);
 
    // A factory initialised with a null KeyStore uses the system CAs; the first manager is assumed
    // to be X509.
    defaultTrust = (X509TrustManager) factory.getTrustManagers()[0];
  }
 
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
  }
 
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // chain[0] is the server certificate. The checks run in this order, and the first failure's
    // exception type reaches the caller.
    X509Certificate cert = chain[0];

    verifyHostname(cert);
    validatePeriod(cert);
    validateChain(chain, authType);
  }
 
  public X509Certificate[] getAcceptedIssuers() {
    // System issuers come first, then user issuers; duplicates are kept.
    X509Certificate[] a1 = defaultTrust.getAcceptedIssuers();
    X509Certificate[] a2 = userTrust.getAcceptedIssuers();

    Collection<X509Certificate> set = new ArrayList<X509Certificate>();
    set.addAll(Arrays.asList(a1));
    set.addAll(Arrays.asList(a2));

    return set.toArray(new X509Certificate[set.size()]);
  }
  
  /**
   * Verify that the certificate is trusted for the hostname (based on CN)
   * @throws CertificateException 
   */
  private void verifyHostname(X509Certificate cert) throws CertificateException {
	  BrowserCompatHostnameVerifier verifier = new BrowserCompatHostnameVerifier();
	  try {
		  verifier.verify(hostname, cert);
	  }
	  catch (SSLException e) {
		  // Any hostname mismatch becomes the common-name exception, and the SSLException message
		  // is dropped.
		  throw new MyCertificateInvalidCommonNameException(cert);
	  }
  }
  
  /**
   * Compare the ValidityPeriod to the current date
   */
  private void validatePeriod(X509Certificate cert) throws CertificateException {
	int compareDateResult = X509CertificateHelper.compareCertificateValidityPeriodToDate(cert, new Date());
	if (compareDateResult < 0) {
		// Certificate is not valid yet
		throw new MyCertificateNotYetValidException(cert);
	}
	else if (compareDateResult > 0) {
		// Certificate has expired
		throw new MyCertificateExpiredException(cert);
	}
  }
  
  /**
   * Validate that the certificate chain is trusted (using default or user trust managers)
   */
  private void validateChain(X509Certificate[] chain, String authType)
		  throws CertificateException {

	  try {
		  defaultTrust.checkServerTrusted(chain, authType);
	  }
	  catch (CertificateException e) {
		  // Validate using the default trust manager failed; try the user trust manager (which must pass)
		  try {
			  userTrust.checkServerTrusted(chain, authType);
		  }
		  catch (CertificateException ce) {
			  // An untrusted certificate path is reported with its own exception type
			  if (ce.getCause() instanceof CertPathValidatorException) {
				  throw new MyCertPathValidatorException(chain[0]);
			  }
			  throw ce;
		  }
	  }
  }
 
}
