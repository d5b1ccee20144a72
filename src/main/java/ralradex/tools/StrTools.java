/*
 * Pads number strings with leading zeros, and gives the MD5 digest of a string's UTF-8 bytes as
 * lowercase hex with two digits per byte.
 */
package ralradex.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** String helpers. */
public class StrTools {

	/** The number as text, padded with leading zeros to the given length. */
	public static String addLeadingZeros(String num, int length) {
		StringBuilder sb = new StringBuilder(num);
		// A string already at or over the length comes back unchanged; "7" with length 3 gives
		// "007".
		while (sb.length() < length)
			sb.insert(0, '0');
		return sb.toString();
	}

	public static String getMD5HashForString(String str) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
