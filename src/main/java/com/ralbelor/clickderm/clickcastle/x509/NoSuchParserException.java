/*
 * Checked exception holding only a message string, with no extra state.
 */
package com.ralbelor.clickderm.clickcastle.x509;

public class NoSuchParserException
	extends Exception
{
    public NoSuchParserException(String message)
    {
    	super(message);
    }
}
