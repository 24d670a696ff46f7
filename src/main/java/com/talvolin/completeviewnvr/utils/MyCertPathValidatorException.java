package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

/**
 * A server certificate that failed a check: No trusted certificate vouches for it.
 */
public class MyCertPathValidatorException extends MyCertificateException {

    public MyCertPathValidatorException(X509Certificate cert) {
        super(cert);
    }
}
