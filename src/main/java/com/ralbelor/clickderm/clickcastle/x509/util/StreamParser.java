/*
 * Same read and readAll contract as the util StreamParser, but it throws this package's
 * StreamParsingException.
 */
package com.ralbelor.clickderm.clickcastle.x509.util;

import java.util.Collection;

public interface StreamParser
{
    Object read() throws StreamParsingException;

    Collection readAll() throws StreamParsingException;
}
