/*
 * Empty marker type for precomputed data that an ECMultiplier receives alongside the point.
 */
package com.ralbelor.clickderm.clickcastle.math.ec;

interface PreCompInfo
{
}
