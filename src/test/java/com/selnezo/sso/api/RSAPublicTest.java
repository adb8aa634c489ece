package com.selnezo.sso.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

import com.selnezo.sso.stub.SSOServer;

public class RSAPublicTest {

	@Test
	public void encryptsLongStringsInWholeBlocks() throws Exception {
		String orig = "0123456789".repeat(20);
		byte[] encrypted = Base64.getDecoder().decode(new RSAPublic().encrypt(orig));
		assertEquals(2 * 128, encrypted.length);
		// 替身的私钥逐块解密
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, SSOServer.privateKey());
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		for (int i = 0; i < encrypted.length; i += 128) {
			decrypted.writeBytes(cipher.doFinal(encrypted, i, 128));
		}
		assertEquals(orig, decrypted.toString("US-ASCII"));
	}
}
