/*
 * Base for string ciphers. A subclass sets transformation and calls initCiphers with a key; after
 * that, encrypt turns text into Base64 ciphertext and decrypt reverses it. Each direction has its
 * own Cipher object, so using one never resets the other. Both operations log a warning and return
 * null on null input or on a padding, block-size or decoding failure instead of throwing.
 */
package com.selnezo.sso.api;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加密解密基类
 * 
 */
public abstract class AbstractCrypto {
	private static final Log LOG = LogFactory.getLog(AbstractCrypto.class);
	/**
	 * One cipher per direction, both created and keyed by initCiphers; subclasses read and use
	 * these fields directly.
	 */
	protected Cipher cipherForEncrypt;
	protected Cipher cipherForDecrypt;
	protected String transformation;

	public String encrypt(String orig) {
		final String LOG_PREFIX = getTransformation() + " String \"" + orig
				+ "\" : ";

		if (orig == null) {
			LOG.warn(LOG_PREFIX + "Null string to be encrypted");
			return null;
		}

		try {
			// getBytes() here uses the platform default charset, matching the default-charset
			// String built in decrypt, so a round trip on one JVM gives back the same text.
			byte[] encrypted = cipherForEncrypt.doFinal(orig.getBytes());
			return Base64.encodeBase64String(encrypted);
		} catch (IllegalBlockSizeException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		} catch (BadPaddingException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * The input is Base64-decoded before doFinal, so text that was not produced by the matching
	 * encrypt fails in the cipher and ends as null.
	 */
	public String decrypt(String encrypted) {
		final String LOG_PREFIX = getTransformation() + " String \""
				+ encrypted + "\" : ";

		if (encrypted == null) {
			LOG.warn(LOG_PREFIX + "Null string to be decrypted");
			return null;
		}

		try {
			byte[] decrypted = cipherForDecrypt.doFinal(Base64
					.decodeBase64(encrypted));
			// An empty result is only logged; the empty string is still returned, not null.
			if (decrypted.length == 0) {
				LOG.warn(LOG_PREFIX + "Empty string decrypted");
			}
			return new String(decrypted);
		} catch (IllegalBlockSizeException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		} catch (BadPaddingException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		}
		return null;
	}

	public String getTransformation() {
		return transformation;
	}

	/**
	 * Must run before encrypt or decrypt, or the cipher fields are still null; each call replaces
	 * both ciphers with new ones keyed by the given key.
	 */
	protected void initCiphers(Key key) throws InvalidKeyException {
		final String LOG_PREFIX = getTransformation() + ": ";
		try {
			cipherForEncrypt = Cipher.getInstance(transformation);
			cipherForDecrypt = Cipher.getInstance(transformation);
		} catch (NoSuchAlgorithmException e) {
			LOG.fatal(LOG_PREFIX + e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			LOG.fatal(LOG_PREFIX + e.getMessage(), e);
		}

		cipherForEncrypt.init(Cipher.ENCRYPT_MODE, key);
		cipherForDecrypt.init(Cipher.DECRYPT_MODE, key);
	}
}
