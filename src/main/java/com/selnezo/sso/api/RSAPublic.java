/*
 * RSA cipher keyed at construction with a public key read from the classpath resource
 * sso-public.key. The file is read as PEM-style text: lines ending in KEY----- are dropped, and
 * the rest are trimmed, joined, Base64-decoded and parsed as an X.509 key spec by a KeyFactory for
 * the RSA transformation.
 */
package com.selnezo.sso.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 公钥 RSA 密码器
 * 
 */
public class RSAPublic extends RSA {
	private static final Log LOG = LogFactory.getLog(RSAPublic.class);

	public RSAPublic()
			throws IOException, InvalidKeyException {
		PublicKey publicKey = readKeyFromFile("sso-public.key");
		initCiphers(publicKey);
	}

	private PublicKey readKeyFromFile(String filename) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream(filename)));
		StringBuffer sb = new StringBuffer(2048);
		String line;
		while ((line = br.readLine()) != null) {
			if (!line.trim().endsWith("KEY-----")) {
				sb.append(line.trim());
			}
		}
		PublicKey publicKey = null;

		// If the key spec or algorithm is rejected, the error is logged and null is returned; the
		// reader is closed in every case.
		try {
			KeyFactory fact = KeyFactory.getInstance(getTransformation());
			X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(
					Base64.decodeBase64(sb.toString()));
			publicKey = fact.generatePublic(pubSpec);
		} catch (InvalidKeySpecException e) {
			LOG.fatal("Wrong secret key from file: " + filename, e);
		} catch (NoSuchAlgorithmException e) {
			LOG.fatal(e.getMessage(), e);
		} finally {
			br.close();
		}
		return publicKey;
	}
}
