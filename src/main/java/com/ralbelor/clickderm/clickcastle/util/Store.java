/*
 * Returns the collection of stored objects a Selector accepts, or throws StoreException.
 */
package com.ralbelor.clickderm.clickcastle.util;

import java.util.Collection;

public interface Store
{
    Collection getMatches(Selector selector)
        throws StoreException;
}
