/*
 * Converts between Base64 text and raw bytes in both directions, using the Bouncy Castle encoder.
 */
package com.torvenor.offlinesign.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Util class for sign related utilities
 *
 */
public class SignUtil {

	public static byte[] convertEncodedStringToByteArray(String encodedString) throws IOException {
		return Base64.decode(encodedString);
	}

	public static String encodeBytes(byte[] hash) throws UnsupportedEncodingException {
		// Base64 output is plain ASCII, so reading it as UTF-8 gives the same characters.
		return new String(Base64.encode(hash), "UTF-8");
	}

}
