package it.sellatec.ellips.capi.core;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

/**
 * Encoding helpers of the token layer.
 */
public final class Util {

	public static final SecureRandom secureRandom = new SecureRandom();

	private Util() {
	}

	public static String base64EncodeStr(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64, ignoring line breaks and other characters outside the alphabet.
	 */
	public static byte[] base64DecodeStr(String data) {
		return Base64.getMimeDecoder().decode(data);
	}

	public static long[] longArrayFromList(List<Long> list) {
		long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String newString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Compares two blocks as unsigned numbers: leading zero bytes, which a raw RSA operation may
	 * drop, do not count.
	 */
	public static boolean equalsBlock(byte[] a, byte[] b) {
		int i = 0;
		int j = 0;
		while (i < a.length && a[i] == 0) {
			i++;
		}
		while (j < b.length && b[j] == 0) {
			j++;
		}
		if (a.length - i != b.length - j) {
			return false;
		}
		int diff = 0;
		for (; i < a.length; i++, j++) {
			diff |= a[i] ^ b[j];
		}
		return diff == 0;
	}
}
