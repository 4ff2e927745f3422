/*
 * Match test over arbitrary objects that must also offer a public clone.
 */
package com.ralbelor.clickderm.clickcastle.util;

public interface Selector
    extends Cloneable
{
    public boolean match(Object obj);

    public Object clone();
}
