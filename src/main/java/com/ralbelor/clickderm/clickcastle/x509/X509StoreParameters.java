package com.ralbelor.clickderm.clickcastle.x509;

/**
 * Base interface for parameters of an X.509 certificate or CRL store.
 */
public interface X509StoreParameters
{
}
