/*
 * Converts between raw and encoded bytes in caller-supplied arrays, and reports the block size for
 * each direction.
 */
package com.ralbelor.clickderm.clickcastle.util.encoders;

public interface Translator
{
    int getEncodedBlockSize();

    int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    int getDecodedBlockSize();

    int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
