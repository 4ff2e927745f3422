/*
 * Service base class for stores: engineInit takes the parameters, then engineGetMatches returns
 * what a Selector accepts.
 */
package com.ralbelor.clickderm.clickcastle.x509;

import com.ralbelor.clickderm.clickcastle.util.Selector;

import java.util.Collection;

public abstract class X509StoreSpi
{
    public abstract void engineInit(X509StoreParameters parameters);

    public abstract Collection engineGetMatches(Selector selector);
}
