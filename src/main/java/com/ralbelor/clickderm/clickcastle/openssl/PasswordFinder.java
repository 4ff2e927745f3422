/*
 * Callback that supplies a password as a char array when asked.
 */
package com.ralbelor.clickderm.clickcastle.openssl;

public interface PasswordFinder
{
     public char[] getPassword();
}
