/*
 * UTF-8 and standard-alphabet Base64 conversions over java.util.Base64.
 */
package in.torvenor.licenser.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 alphabet; strings are UTF-8.
 */
public class Base64 {

	public static byte[] decode(String data) {
		// Leading and trailing whitespace, such as a final newline, is dropped; any other
		// non-alphabet character makes the decoder throw IllegalArgumentException.
		return java.util.Base64.getDecoder().decode(data.trim());
	}

	public static byte[] decode(byte[] data) {
		return decode(new String(data, StandardCharsets.UTF_8));
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String encode(String data) {
		return encode(data.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeToString(String data) {
		return new String(decode(data), StandardCharsets.UTF_8);
	}
}
