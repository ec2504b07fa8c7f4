/*
 * Both methods reduce to getMD5String: the UTF-8 bytes of the input hashed with MD5 and written as
 * hex.
 */
package com.evlatec.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes passwords and request signatures as the user centre expects them.
 */
public class PwCode {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String getMD5String(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// The signum 1 makes the digest read as a positive number, and %032x pads it with
			// leading zeros. The result is therefore always 32 hex characters, even when the
			// digest starts with zero bytes.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The request signature sent with a registration.
	 */
	public static String getPassWordCode(String str) {
		// The signature is the plain MD5 of the given string.
		return getMD5String(str);
	}
}
