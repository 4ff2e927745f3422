package com.ralbelor.clickderm.clickcastle.ocsp;

public interface CertificateStatus
{
    /**
     * Because GOOD is null, test for it with == null. Calling any method on it throws.
     */
    public static final CertificateStatus GOOD = null;
    // a null value indicates the certificate is good
}
