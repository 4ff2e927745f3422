/*
 * Immutable name/value pair with value equality. hashCode and equals both accept null fields: a
 * null string hashes as 1, two nulls compare equal, and null against non-null does not. Example:
 * name "A" with a null value hashes to 65 + 31 * 1 = 96, and equals any other header whose name is
 * "A" and whose value is null.
 */
package com.ralbelor.clickderm.clickcastle.util.io.pem;

public class PemHeader
{
    private String name;
    private String value;
    
    public PemHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public int hashCode()
    {
        return getHashCode(this.name) + 31 * getHashCode(this.value);
    }

    public boolean equals(
        Object o)
    {
        if (!(o instanceof PemHeader))
        {
            return false;
        }

        PemHeader other = (PemHeader)o;

        return other == this 
            || (isEqual(this.name, other.name) && isEqual(this.value, other.value));
    }

    private int getHashCode(
        String s)
    {
        if (s == null)
        {
            return 1;
        }

        return s.hashCode();
    }

    private boolean isEqual(
        String s1,
        String s2)
    {
        if (s1 == s2)
        {
            return true;
        }

        if (s1 == null || s2 == null)
        {
            return false;
        }

        return s1.equals(s2);
    }
}
