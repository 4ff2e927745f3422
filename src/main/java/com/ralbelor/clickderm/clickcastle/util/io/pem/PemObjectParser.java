/*
 * Turns a PemObject into some other object, reporting failure as IOException.
 */
package com.ralbelor.clickderm.clickcastle.util.io.pem;

import java.io.IOException;

public interface PemObjectParser
{
    public Object parseObject(PemObject obj)
        throws IOException;
}
