package com.ralbelor.clickderm.encryption;

import com.ralbelor.clickderm.clickcastle.openssl.PEMReader;
import com.ralbelor.clickderm.util.IOUtil;
import com.dalverex.EncryptedOutputStream;
import com.dalverex.SignatureOutputStream;
import com.crittercism.app.Crittercism;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Writes a package laid out as an int prefix length, the RSA-encrypted AES key and IV, then an AES
 * stream holding a signed zip followed by an unsigned signature footer.
 */
public class PackedEncryptedOutput
{
	static KeyPair test_keys;
	static KeyGenerator aes_gen = null;
	private Cipher aes;
	private Cipher rsa;
	private Signature sig;
	private SecretKey aes_key;
	private DataOutputStream out;
	private FileDescriptor fd;
	private ZipOutputStream zip;
	private EncryptedOutputStream aes_os;
	private SignatureOutputStream sig_os;
	private String signingId;

	static {
		try {
			aes_gen = KeyGenerator.getInstance("AES");
			// A 128-bit AES key is generated for each instance; if setup fails here, aes_gen stays
			// null and the constructor will throw.
			aes_gen.init(128);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create a PackedEncryptedOutput object.
	 *
	 * @param out An OutputStream for the packed file
	 * @param encrypt The public key used to encrypt the contents of the file
	 * @param sign The private key used to sign the contents of the file
	 * @param signingId Description of the signing key
	 */
	public PackedEncryptedOutput(OutputStream out, String signingId, PublicKey encrypt, PrivateKey sign) throws IOException
	{
		try {
			aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			sig = Signature.getInstance("SHA1withRSA");
			aes_key = aes_gen.generateKey();
			aes.init(Cipher.ENCRYPT_MODE, aes_key);
			rsa.init(Cipher.ENCRYPT_MODE, encrypt);
			sig.initSign(sign);

			try {
				// The descriptor is kept only for file streams so close() can sync the file to the
				// device; other streams skip this step.
				fd = ((FileOutputStream)out).getFD();
			} catch (ClassCastException e) {
				fd = null;
			}

			this.out = new DataOutputStream(out);
			this.signingId = signingId;

			// write the RSA-encrypted AES key and IV first
			byte[] aesk_encrypted = rsa.update(aes_key.getEncoded());
			byte[] ivs_encrypted = null;
			try {
				ivs_encrypted = rsa.doFinal(aes.getIV());
			} catch (BadPaddingException e) {
				throw new IOException(e.toString());
			} catch (IllegalBlockSizeException e) {
				throw new IOException(e.toString());
			}

			int prefixLenBytes = 0;
			if (aesk_encrypted != null)
				prefixLenBytes += aesk_encrypted.length;
			if (ivs_encrypted != null)
				prefixLenBytes += ivs_encrypted.length;

			// Readers use this length to find where the AES data starts; for example, a 2048-bit
			// RSA key gives one 256-byte block.
			this.out.writeInt(prefixLenBytes);
			if (aesk_encrypted != null)
				this.out.write(aesk_encrypted);
			if (ivs_encrypted != null)
				this.out.write(ivs_encrypted);

			// initialize streams for auto-encrypting + signing data
			aes_os = new EncryptedOutputStream(out, aes);
			// The layers wrap in order zip, then signature, then encryption, so the signature
			// covers the plaintext zip bytes.
			sig_os = new SignatureOutputStream(aes_os, sig);         // everything -after- this point gets signed
			zip = new ZipOutputStream(sig_os);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		} catch (NoSuchPaddingException e) {
			throw new IOException(e.toString());
		} catch (InvalidKeyException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Create a PackedEncryptedOutput object with keys supplied as PEM
	 * strings
	 *
	 * @param out An OutputStream for the packed file
	 * @param signingId Description of the signing key
	 * @param pem_encrypt The public key used to encrypt the contents of the file
	 * @param pem_sign The private key used to sign the contents of the file
	 */
	public static PackedEncryptedOutput createFromPems(OutputStream out, String signingId, String pem_encrypt, String pem_sign) throws IOException
	{
		PEMReader encrypt_reader = new PEMReader(new StringReader(pem_encrypt));
		PublicKey encrypt_key = (PublicKey) encrypt_reader.readObject();

		PEMReader sign_reader = new PEMReader(new StringReader(pem_sign));
		KeyPair keys = (KeyPair) sign_reader.readObject();
		PrivateKey sign_key = keys.getPrivate();

		return new PackedEncryptedOutput(out, signingId, encrypt_key, sign_key);
	}

	/**
	 * Add a file to the packed encrypted output file
	 *
	 * @param filename The file name to use inside the package
	 * @param input A stream which will be used to obtain the data
	 */
	public void putEntry(String filename, InputStream input) throws IOException
	{
		ZipEntry entry = new ZipEntry(filename);
		zip.putNextEntry(entry);
		IOUtil.copyAll(input, zip);
		zip.closeEntry();
	}

	/**
	 * Add a file to the packed encrypted output file
	 *
	 * @param filename The file name to use inside the package
	 * @param input The text to store as the file's contents
	 */
	public void putEntry(String filename, String input) throws IOException
	{
		ZipEntry entry = new ZipEntry(filename);
		zip.putNextEntry(entry);
		zip.write(input.getBytes());
		zip.closeEntry();
	}

	public void close() throws IOException
	{
		// The zip must be finished and flushed before sign() is called, or its trailing bytes are
		// left out of the signature.
		zip.finish();
		zip.flush();
		sig_os.flush();

		// after this point we don't sign anything else
		DataOutputStream sig_footer = null;
		try {
			byte[] sig_id = signingId.getBytes();
			byte[] sig_data = sig.sign();

			sig_footer = new DataOutputStream(aes_os); // written past the signing stream, so the footer is not signed

			// Each field is followed by its length, so a reader can parse the footer from the end
			// backwards: signature length, signature, id length, id.
			sig_footer.write(sig_id);
			sig_footer.writeInt(sig_id.length);

			sig_footer.write(sig_data);
			sig_footer.writeInt(sig_data.length);

			sig_footer.flush();
		} catch (SignatureException e) {
			Crittercism.logHandledException(e);
			throw new IOException(e.toString());
		}

		// The final padded block is written here; out is closed separately just after.
		aes_os.finish(); // finalize encrypted blocks, but don't actually close underlying stream

		if (fd != null) {
			try {
				// flush the file's data to the device
				fd.sync();
			} catch (IOException e) {}
		}

		// close the streams "for real"
		out.close();
		aes_os.close();
		sig_os.close();
		zip.close();
		sig_footer.close();
	}
}
