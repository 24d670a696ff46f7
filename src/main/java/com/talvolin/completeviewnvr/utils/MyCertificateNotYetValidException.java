package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

/**
 * A server certificate that failed a check: Its validity period has not begun.
 */
public class MyCertificateNotYetValidException extends MyCertificateException {

    public MyCertificateNotYetValidException(X509Certificate cert) {
        super(cert);
    }
}
