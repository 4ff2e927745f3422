/*
 * Pairs a public point q with curve parameters, passing the parameters to the ECKeySpec superclass
 * and keeping q for getQ.
 */
package com.ralbelor.clickderm.clickcastle.jce.spec;

import com.ralbelor.clickderm.clickcastle.math.ec.ECPoint;

public class
    ECPublicKeySpec
    extends ECKeySpec
{
    private ECPoint q;

    public ECPublicKeySpec(
        ECPoint     q,
        ECParameterSpec params)
    {
        super(params);

        this.q = q;
    }

    public ECPoint getQ()
    {
        return q;
    }
}
