/*
 * Produces a PemObject on demand, or throws PemGenerationException.
 */
package com.ralbelor.clickderm.clickcastle.util.io.pem;

public interface PemObjectGenerator
{
    public PemObject generate() throws PemGenerationException;
}
