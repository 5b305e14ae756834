/*
 * Hashes the UTF-8 bytes of the text and writes each of the 20 digest bytes as two hex digits,
 * giving 40 characters.
 */
package com.syberio.picit;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of a text, as lower-case hex.
 */
public class SHA1 {

	public static String SHA1(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// A Byte argument keeps its 8-bit width, so -1 prints as ff rather than ffffffff, and
			// the 02 pads 10 to 0a.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
