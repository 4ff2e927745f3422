/*
 * Encrypts a byte stream on its way to a wrapped stream. Each write passes the bytes to the
 * cipher's update and forwards whatever output it returns. finish() appends the output of doFinal
 * and flushes. close() calls finish() first and then closes the wrapped stream. The finished and
 * closed flags make finish and close each do their work at most once.
 */
package com.dalverex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Passes every byte through the cipher to the wrapped stream. finish() writes the final block
 * and leaves the wrapped stream open; nothing is written after it.
 */
public class EncryptedOutputStream extends FilterOutputStream {

	private Cipher cipher;
	private boolean finished;
	private boolean closed;

	public EncryptedOutputStream(OutputStream out, Cipher cipher) {
		super(out);
		this.cipher = cipher;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (finished) {
			throw new IOException("stream already finished");
		}
		// update may return null, or hold input back until a full block is ready, so the encrypted
		// output can lag behind the bytes written.
		byte[] enc = cipher.update(b, off, len);
		if (enc != null) {
			out.write(enc);
		}
	}

	public void finish() throws IOException {
		if (finished) {
			return;
		}
		finished = true;
		try {
			out.write(cipher.doFinal());
		} catch (IllegalBlockSizeException e) {
			throw new IOException(e.toString());
		} catch (BadPaddingException e) {
			throw new IOException(e.toString());
		}
		out.flush();
	}

	public void flush() throws IOException {
		// Once the stream is closed, flushing is skipped because the wrapped stream has already
		// been closed.
		if (!closed) {
			out.flush();
		}
	}

	public void close() throws IOException {
		if (closed) {
			return;
		}
		finish();
		closed = true;
		out.close();
	}
}
