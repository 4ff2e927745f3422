/*
 * Reads parsed objects from a source one at a time, or all remaining ones together.
 */
package com.ralbelor.clickderm.clickcastle.util;

import java.util.Collection;

public interface StreamParser
{
    Object read() throws StreamParsingException;

    Collection readAll() throws StreamParsingException;
}
