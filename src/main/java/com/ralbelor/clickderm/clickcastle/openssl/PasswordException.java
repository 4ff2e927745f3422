/*
 * IOException subtype carrying only a message, for failures involving a password.
 */
package com.ralbelor.clickderm.clickcastle.openssl;

import java.io.IOException;

public class PasswordException
    extends IOException
{
    public PasswordException(String msg)
    {
        super(msg);
    }
}
