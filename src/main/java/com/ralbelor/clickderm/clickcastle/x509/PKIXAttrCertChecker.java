/*
 * Abstract, cloneable check of an attribute certificate against a certificate path and a holder
 * certificate path. It also receives the unresolved critical extensions, reports which extensions
 * it supports, and signals failure with CertPathValidatorException.
 */
package com.ralbelor.clickderm.clickcastle.x509;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.util.Collection;
import java.util.Set;

public abstract class PKIXAttrCertChecker
    implements Cloneable
{
    public abstract void check(X509AttributeCertificate attrCert,
        CertPath certPath, CertPath holdercertPath, Collection unresolvedCritExts)
        throws CertPathValidatorException;

    public abstract Set getSupportedExtensions();

    public abstract Object clone();
}
