package com.talvolin.completeviewnvr.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A server certificate that failed a check, kept so that the user can be shown it and trust it.
 */
public class MyCertificateException extends CertificateException {

    private final X509Certificate certificate;

    public MyCertificateException(X509Certificate cert) {
        this.certificate = cert;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
