package com.ralbelor.clickderm.clickcastle.math.ec;

/**
 * Holds the precomputed F2m point table. The array is kept and returned by reference and is never
 * copied.
 */
class WTauNafPreCompInfo
    implements PreCompInfo
{
    /**
    * Array holding the precomputed <code>ECPoint.F2m</code>s used for a Window
    * <code>&#964;NAF</code> multiplication.
    */
    private ECPoint.F2m[] preComp = null;

    WTauNafPreCompInfo(ECPoint.F2m[] pointMap)
    {
        preComp = pointMap;
    }

    protected ECPoint.F2m[] getPreComp()
    {
        return preComp;
    }
}
