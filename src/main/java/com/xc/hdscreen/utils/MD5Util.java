/*
 * Hashes text to a 32-character hex MD5 string.
 */
package com.xc.hdscreen.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the passwords sent to the server.
 */
public class MD5Util {

	/** The lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String getMD5Encoding(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking makes each byte 0 to 255 and %02x pads it to two digits, so 0x0a gives
				// 0a and -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a digest every Java platform must provide, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
