/*
 * Checked exception holding only a message string, with no extra state.
 */
package com.ralbelor.clickderm.clickcastle.x509;

public class NoSuchStoreException
	extends Exception
{
    public NoSuchStoreException(String message)
    {
    	super(message);
    }
}
