/*
 * Checks user credentials and unlocks the user's private key against the local "user" table only,
 * with no network calls. Rows are matched by username or email, and passwords are checked against
 * stored bcrypt hashes. The stored private key is AES-decrypted with a key derived from the same
 * password. login returns one of the three status codes, extrasForUser packs a verified user's
 * identity and decrypted key into a Bundle, and getUsername maps an email to the stored username.
 */
package com.ralbelor.clickderm.auth;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralbelor.clickderm.clickcastle.openssl.PEMReader;
import com.ralbelor.clickderm.clickcastle.util.encoders.Base64;
import com.ralbelor.clickderm.db.ClickDBHelper;
import org.mindrot.jbcrypt.BCrypt;
import com.crittercism.app.Crittercism;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalAuthentication {
	/**
	 * Result codes returned by login; WRONG_USER covers both no matching row and more than one.
	 */
	public static final int SUCCESS = 0;
	public static final int WRONG_USER = 1;
	public static final int WRONG_PASSWORD = 2;
	
	public String getUsername(Context context, String username) {
		username = username.trim();
		ClickDBHelper database = new ClickDBHelper(context);
		synchronized (database) {
			SQLiteDatabase conn = database.getReadableDatabase();
			Cursor c = null;
			try {
				c = conn.query(
					"user",
					new String[] { "username" },
					"username = ?",
					new String[] { username }, 
					null, 
					null, 
					null);
				c.moveToFirst();
				if(c.getCount() == 1) {
					username = c.getString(0);
					return username;
				}
				
				// The first cursor is closed here because c is reassigned. The finally block
				// closes only the cursor c holds last, and it also runs on the early returns.
				c.close();
				
				c = conn.query(
						"user",
						new String[] { "username" },
						"email = ?",
						new String[] { username }, 
						null, 
						null, 
						null);
				
				c.moveToFirst();
				if(c.getCount() == 1) {
					username = c.getString(0);
					return username;
				}
			} finally {
				if(c != null) {
					c.close();
				}
				conn.close();
			}
		}
		return username;
	}
	
	/**
	 * Returns null when no row matches or the bcrypt check fails. Throws when the name matches
	 * several rows, such as one account's username equal to another's email, or when the stored
	 * key cannot be decrypted with this password. Unlike login, the name is not trimmed here.
	 */
	public Bundle extrasForUser(Context context, String username, String password) {
		ClickDBHelper database = new ClickDBHelper(context);
		synchronized (database) {
			// Get local authentication data
			SQLiteDatabase conn = database.getReadableDatabase();

			Cursor c = conn.query(
					"user",
					new String[] {
							"_id",
							"email",
							"name",
							"password",
							"private_key",
							"private_key_iv",
							"username" },
					"username = ? or email = ?",
					new String[] { username, username }, 
					null, 
					null, 
					null);

			// Column indexes follow the projection order: 0 _id, 1 email, 2 name, 3 password, 4
			// private_key, 5 private_key_iv, 6 username.
			try {
				if(!c.moveToFirst()) {
					return null;
				}
				
				if(c.getCount() > 1) {
					throw new RuntimeException(
						"Duplicate username / email " + 
						username + "\n\n" +
						DatabaseUtils.dumpCursorToString(c)); 
				}
	
				// Validate local user password
				String hashedPassword = c.getString(3);
				if (!BCrypt.checkpw(password, hashedPassword)) {
					// Couldn't validate password
					return null;
				}
				
				String privateKey = getPrivateKey(context, password,
						c.getString(4), c.getString(5));
	
				if (privateKey == null) {
					throw new RuntimeException(
							"Private key key and password do not match.");
				}
	
				int userId = c.getInt(0);
				String emailAddress = c.getString(1);
				String realName = c.getString(2);
				String storedUsername = c.getString(6);
				String signingId = realName + " (" + storedUsername + "/" + userId + ")" + " <" + emailAddress + ">";
	
				Bundle accountData = new Bundle();
				accountData.putInt("com.ralbelor.clickderm.UserId", userId);
				accountData.putString("com.ralbelor.clickderm.Username", storedUsername);
				accountData.putString("com.ralbelor.clickderm.Password", password);
				accountData.putString("com.ralbelor.clickderm.RealName", realName);
				accountData.putString("com.ralbelor.clickderm.SigningId", signingId);
				accountData.putString("com.ralbelor.clickderm.PrivateKey", privateKey);
				return accountData;
			} finally {
				c.close();
				conn.close();
			}
		}
	}

	/**
	 * Counts rows whose username or email equals the trimmed name; any count other than one gives
	 * WRONG_USER before the password is checked. A failed bcrypt check gives WRONG_PASSWORD, and
	 * the return inside try still closes both cursor and connection.
	 */
	public int login(Context context, String username, String password) {
		int result = SUCCESS;
		ClickDBHelper database = new ClickDBHelper(context);
		synchronized (database) {
			SQLiteDatabase conn = database.getReadableDatabase();
			// Get local authentication data
			username = username.trim();
			Cursor c = conn
					.rawQuery(
							"SELECT password FROM user WHERE username = ? OR email = ?",
							new String[] { username, username });
	
			try {
				if (c.getCount() != 1) {
					return WRONG_USER;
				}
				c.moveToFirst();
				String hashedPassword = c.getString(0);
	
				if (!BCrypt.checkpw(password, hashedPassword)) {
					result = WRONG_PASSWORD;
				}
			} finally {
				c.close();
				conn.close();
			}
			return result;
		}
	}

	/**
	 * Decrypts a Base64, AES/CBC/PKCS5-encrypted PEM private key and returns the PEM text, or null
	 * when one of the caught checked exceptions occurs. A wrong password often surfaces as
	 * BadPaddingException. Unchecked exceptions from parsing, such as a failed KeyPair cast, are
	 * not caught and reach the caller.
	 */
	public String getPrivateKey(Context context, String password, String encryptedPrivateKey, String encryptedPrivateKeyIV) {
		String plainKey = null;
		try {
			final byte[] bytesOfMessage = password.getBytes("UTF-8");
			
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			final byte[] passwordDigest = md.digest(bytesOfMessage);

			// SHA-1 yields 20 bytes and the first 16 become the AES-128 key, so a given password
			// always derives the same key.
			byte[] key = new byte[16]; // Use only the first 128 bits for AES
			for (int i = 0; i < key.length; i++) {
				key[i] = passwordDigest[i];
			}	

			// Create cipher

			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final byte[] encryptedIv = Base64
					.decode(encryptedPrivateKeyIV);

			final IvParameterSpec ivParams = new IvParameterSpec(encryptedIv);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					ivParams);
			 
			final byte[] encryptedPrivateKeyBytes = Base64
					.decode(encryptedPrivateKey);
			

			final byte[] plainKeyBytes = cipher
					.doFinal(encryptedPrivateKeyBytes);
			
			plainKey = new String(plainKeyBytes,
			"UTF-8");

			// Throws an error if it can't parse
			PEMReader r = new PEMReader(new StringReader(plainKey));
			// Parsing only validates the decrypted text; the method returns the PEM string, not
			// the KeyPair.
			KeyPair kp = (KeyPair) r.readObject();
			kp.getPrivate();

			r.close();

		} catch (final NoSuchAlgorithmException nsae) {
			Crittercism.logHandledException(nsae);
			plainKey = null;
		} catch (final UnsupportedEncodingException uee) {
			Crittercism.logHandledException(uee);
			plainKey = null;
		} catch (final NoSuchPaddingException e) {
			Crittercism.logHandledException(e);
			plainKey = null;
		} catch (final BadPaddingException e) {
			Crittercism.logHandledException(e);
			plainKey = null;
		} catch (final InvalidAlgorithmParameterException e) {
			Crittercism.logHandledException(e);
			plainKey = null;
		} catch (final InvalidKeyException e) {
			Crittercism.logHandledException(e);
			plainKey = null;
		} catch (final IllegalBlockSizeException e) {
			Crittercism.logHandledException(e);
			plainKey = null;
		} catch (final IOException e) {
			Crittercism.logHandledException(e);
			plainKey = null;
		}
		return plainKey;
	}

	/**
	 * Matches on username only, with no email match and no trimming. Returns null when there is
	 * not exactly one row or the bcrypt check fails. Cursor and connection are closed before the
	 * password check, and decryption is delegated to the four-argument overload.
	 */
	public String getPrivateKey(Context context, String username,
			String password) {
		String privateKey = null;
		ClickDBHelper database = new ClickDBHelper(context);
		synchronized (database) {
			// Get local authentication data
			SQLiteDatabase conn = database.getReadableDatabase();

			Cursor c = conn.query("user",
					new String[] { "password",
							"private_key",
							"private_key_iv" },
					"username = ?",
					new String[] { username }, null, null, null);

			if (c.getCount() != 1) {
				c.close();
				conn.close();
				return null;
			}

			c.moveToFirst();
			String hashedPassword = c.getString(0);
			
			final String encryptedPrivateKey = c.getString(1);
			final String encryptedPrivateKeyIV = c.getString(2);
			
			c.close();
			conn.close();

			if (!BCrypt.checkpw(password, hashedPassword)) {
				return null;
			}

			privateKey = getPrivateKey(context, password, encryptedPrivateKey,
					encryptedPrivateKeyIV);

		}
		return privateKey;
	}
}
