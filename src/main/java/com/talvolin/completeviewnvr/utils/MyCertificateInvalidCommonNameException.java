package com.talvolin.completeviewnvr.utils;

import java.security.cert.X509Certificate;

/**
 * A server certificate that failed a check: Its common name does not match the server's host name.
 */
public class MyCertificateInvalidCommonNameException extends MyCertificateException {

    public MyCertificateInvalidCommonNameException(X509Certificate cert) {
        super(cert);
    }
}
