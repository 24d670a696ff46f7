package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

/**
 * A server certificate that failed a check: Its validity period has ended.
 */
public class MyCertificateExpiredException extends MyCertificateException {

    public MyCertificateExpiredException(X509Certificate cert) {
        super(cert);
    }
}
