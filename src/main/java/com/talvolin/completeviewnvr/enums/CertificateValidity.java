package com.talvolin.completeviewnvr.enums;

/**
 * Why the last https request to a server failed its certificate check. Unknown once a request
 * completes.
 */
public enum CertificateValidity {
    Unknown,
    InvalidCommonName,
    Untrusted,
    ValidityPeriodNotBegun,
    ValidityPeriodExpired
}
