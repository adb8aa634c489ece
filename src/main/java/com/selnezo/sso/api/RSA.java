/*
 * RSA string cipher that uses UTF-8 in both directions and splits long input so each piece fits
 * one RSA operation. Input of up to RSA_LIMIT bytes is encrypted in one call. Longer input is cut
 * into RSA_LIMIT-byte chunks whose BLOCK_SIZE-byte outputs are joined before Base64 encoding, and
 * decrypt undoes this block by block.
 */
package com.selnezo.sso.api;

import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RSA算法
 * 
 */
public abstract class RSA extends AbstractCrypto {
	private static final Log LOG = LogFactory.getLog(RSA.class);

	/**
	 * The layout assumes every cipher output is exactly BLOCK_SIZE bytes, which is the output
	 * length for a 1024-bit RSA modulus.
	 */
	private static final int RSA_LIMIT = 117;
	private static final int BLOCK_SIZE = 128;
	
	protected RSA() {
		transformation = "RSA";
	}
	
	public String encrypt(String orig) {
		final String LOG_PREFIX = " String \"" + orig + "\" : ";
		
		if (orig == null) {
			LOG.warn(LOG_PREFIX + "Null string to be encrypted");
			return null;
		}
		
		try {
			byte[] origByte = orig.getBytes(StandardCharsets.UTF_8);
			byte[] encrypted;
			if (origByte.length <= RSA_LIMIT) {
				encrypted = cipherForEncrypt.doFinal(origByte);
			} else {
				// For 300 bytes: 300/117+1 = 3 blocks, 384 output bytes, chunks 0-117, 117-234 and
				// 234-300; an exact multiple such as 234 also gets a third, empty chunk.
				int block = origByte.length / RSA_LIMIT + 1;
				int encryptedLength = BLOCK_SIZE * block;
				encrypted = new byte[encryptedLength];
				
				for (int i = 0; i < block; i++) {
					byte[] tmp = cipherForEncrypt.doFinal(ArrayUtils.subarray(origByte, i * RSA_LIMIT, (i + 1) * RSA_LIMIT));
					System.arraycopy(tmp, 0, encrypted, i * BLOCK_SIZE, BLOCK_SIZE);
				}
			}
			
			return Base64.encodeBase64String(encrypted);
		} catch (IllegalBlockSizeException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		} catch (BadPaddingException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		}
		
		return null;
	}
	
	public String decrypt(String encrypted) {
		final String LOG_PREFIX = "String \"" + encrypted + "\" : ";
		
		if (encrypted == null || encrypted.isEmpty()) {
			LOG.warn(LOG_PREFIX + "Null or empty string to be decrypted");
			return null;
		}

		try {
			byte[] encryptedByte = Base64.decodeBase64(encrypted);
			
			// A single 128-byte block is decrypted directly; otherwise the length is divided by
			// BLOCK_SIZE and any leftover bytes past the last whole block are ignored.
			if (encryptedByte.length == BLOCK_SIZE) {
				byte [] decrypted = cipherForDecrypt.doFinal(encryptedByte);
				return new String(decrypted, StandardCharsets.UTF_8);
			} else {
				int strLength = 0;
				int block = encryptedByte.length / BLOCK_SIZE;
				byte[] decrypted = new byte[block * RSA_LIMIT];
				for (int i = 0; i < block; i++) {
					byte[] tmp = cipherForDecrypt.doFinal(ArrayUtils.subarray(encryptedByte, 
							i * BLOCK_SIZE, (i + 1) * BLOCK_SIZE));
					strLength = strLength + tmp.length;
					// Each chunk is written at i * RSA_LIMIT while strLength adds up the real
					// lengths; all chunks but the last are full, so the bytes stay contiguous,
					// e.g. 117+117+66 = 300.
					System.arraycopy(tmp, 0, decrypted, i * RSA_LIMIT, tmp.length);
				}
				return new String(decrypted, 0, strLength, StandardCharsets.UTF_8);
			}
			
		} catch (IllegalBlockSizeException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		} catch (BadPaddingException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			LOG.warn(LOG_PREFIX + e.getMessage(), e);
		}
		return null;
	}
}
