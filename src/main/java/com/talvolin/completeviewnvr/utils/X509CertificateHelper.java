package com.talvolin.completeviewnvr.utils;

import android.content.res.Resources;

import com.talvolin.completeviewnvr.enums.CertificateValidity;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Stateless static helpers for checking server certificates.
 */
public class X509CertificateHelper
{
    // Uses Spongy Castle to read the subject CN of a certificate. Returns an empty string if it
    // cannot be read.
	public static String getSubjectCommonName(X509Certificate cert)
	{
		String result = "";
		try {
			JcaX509CertificateHolder jcaX509CertificateHolder = new JcaX509CertificateHolder(cert);

            X500Name subject = jcaX509CertificateHolder.getSubject();

            RDN[] rdns = subject.getRDNs(BCStyle.CN);

			if (rdns.length > 0) {
                // Only the first CN is used when the subject has several.
                RDN rdn = rdns[0];

                result = IETFUtils.valueToString(rdn.getFirst().getValue());
            }
		} catch (CertificateEncodingException e) {
		}

		return result;
	}

    // Verifies that the given date falls within the validity period of the certificate. Returns
    // -1 if the date falls before this period, 1 if after it, and zero if the date falls within
    // the validity period.
    public static int compareCertificateValidityPeriodToDate(X509Certificate certificate,
                                                              Date date) {
        Date startDate = certificate.getNotBefore();
        Date endDate = certificate.getNotAfter();

        // before() and after() are strict, so a date equal to notBefore or notAfter counts as
        // within the period.
        if (date.before(startDate)) {
            return -1;
        } else if (date.after(endDate)) {
            return 1;
        }
        return 0;
    }

    // Provides a localized error string for the invalid CertificateValidity outcomes. Any other
    // outcome yields the unknown error string.
    public static String getCertificateValidityErrorString(Resources resources,
                                                           CertificateValidity certificateValidity)
    {
        int resId;

        // A null certificateValidity throws NullPointerException at this switch.
        switch(certificateValidity) {
            case ValidityPeriodNotBegun:
                resId = R.string.certificate_period_not_begun;
                break;
            case ValidityPeriodExpired:
                resId = R.string.certificate_period_expired;
                break;
            case InvalidCommonName:
                resId = R.string.certificate_invalid_common_name;
                break;
            default:
                resId = R.string.unknown_error;
                break;
        }

        return resources.getString(resId);
    }
}
