/*
 * Empty-string checks and a hex MD5 key, with String input hashed as its UTF-8 bytes.
 */
package pub.functions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StrFuncs {
	public static boolean isEmpty(String s) {
		// Whitespace counts as content here, so " " is not empty.
		return s == null || s.equals("");
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static String hashKey(String s) {
		return hashKey(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The lower-case hex MD5 of the bytes.
	 */
	public static String hashKey(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// & 0xff keeps negative bytes from sign-extending, and %02x pads each one, so keys
				// always have 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
