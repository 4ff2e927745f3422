/*
 * Passes written bytes through to another stream while feeding them to a Signature, so the
 * signature covers exactly what was written while signing is on. Toggle signing with on, then call
 * sign to finish. The Signature must already be initialised for signing, or update fails and the
 * error surfaces as an IOException.
 */
package com.dalverex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureOutputStream extends FilterOutputStream {
	
    private Signature sig;
    private boolean isOn = true;

    public SignatureOutputStream (OutputStream out, Signature sig) {
        super(out);
        this.sig = sig;
    }
    
    /**
     * While off, bytes still reach the stream but are left out of the signature.
     */
    public void on (boolean isOn) {
    	this.isOn = isOn;
    }

    public void write(int b) throws IOException {
        out.write(b);
        if (isOn) {
	        try {
	            sig.update((byte)b);
	        } catch (SignatureException e) {
	            throw new IOException(e.toString());
	        }
        }
    }

    public void write(byte[] b) throws IOException {
        // Delegates to the range write so that each byte is counted once.
        this.write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Overridden so the whole range goes to the stream and the signature in one call each,
        // instead of FilterOutputStream's byte-by-byte default through write(int).
        out.write(b, off, len);
        if (isOn) {
	        try {
	            sig.update(b, off, len);
	        } catch (SignatureException e) {
	            throw new IOException(e.toString());
	        }
        }
    }

    /**
     * Completes the signature over all bytes fed since initialisation or the previous sign, which
     * also resets the Signature for a fresh run.
     */
    public byte[] sign() throws SignatureException {
        return sig.sign();
    }
}
