/*
 * Service base class for parsers: engineInit supplies the input stream, from which engineRead then
 * takes one object and engineReadAll takes every remaining object.
 */
package com.ralbelor.clickderm.clickcastle.x509;

import com.ralbelor.clickderm.clickcastle.x509.util.StreamParsingException;

import java.io.InputStream;
import java.util.Collection;

public abstract class X509StreamParserSpi
{
    public abstract void engineInit(InputStream input);

    public abstract Object engineRead()
        throws StreamParsingException;

    public abstract Collection engineReadAll()
        throws StreamParsingException;
}
