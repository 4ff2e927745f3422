/*
 * IOException subtype that holds only a message string, with no extra state.
 */
package com.ralbelor.clickderm.clickcastle.util.io;

import java.io.IOException;

public class StreamOverflowException
    extends IOException
{
    public StreamOverflowException(String msg)
    {
        super(msg);
    }
}
