/*
 * Declares multiplication of a curve point by scalar k, optionally reusing precomputed data.
 */
package com.ralbelor.clickderm.clickcastle.math.ec;

import java.math.BigInteger;

interface ECMultiplier
{
    ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
