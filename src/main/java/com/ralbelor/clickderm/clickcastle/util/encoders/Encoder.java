/*
 * Encodes or decodes a byte range, or decodes a string, writing the result to an output stream;
 * each method returns an int.
 */
package com.ralbelor.clickderm.clickcastle.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
