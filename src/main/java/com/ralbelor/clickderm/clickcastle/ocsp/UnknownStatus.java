/*
 * A CertificateStatus with no state, recognised only by its type.
 */
package com.ralbelor.clickderm.clickcastle.ocsp;

public class UnknownStatus
    implements CertificateStatus
{
}
