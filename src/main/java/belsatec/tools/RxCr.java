package belsatec.tools;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * The password hash the user table keeps: "$p$" + salt + "$" + PBKDF2-SHA256 of the password.
 * A password is checked by hashing it again with the salt of the stored hash. An older hash
 * without the prefix is the crypt(3) form: a two-character salt and the DES hash.
 */
public class RxCr {

	private static final String PREFIX = "$p$";
	private static final int ITERATIONS = 10000;

	/** A new hash of the password, with a random salt. */
	public static String crypt(String password) {
		byte[] salt = new byte[12];
		new SecureRandom().nextBytes(salt);
		return hash(Base64.getEncoder().encodeToString(salt), password);
	}

	/** The hash of the password made with the salt of the stored hash, to compare with it. */
	public static String crypt(String storedHash, String password) {
		String salt = storedHash.startsWith(PREFIX) ? storedHash.substring(PREFIX.length(), storedHash.indexOf('$', PREFIX.length()))
				: storedHash.substring(0, Math.min(2, storedHash.length()));
		return storedHash.startsWith(PREFIX) ? hash(salt, password) : UnixCrypt.crypt(password, salt);
	}

	private static String hash(String salt, String password) {
		try {
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), ITERATIONS, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return PREFIX + salt + "$" + Base64.getEncoder().encodeToString(key);
		} catch (Exception e) {
			throw new IllegalStateException("Password hashing not available", e);
		}
	}
}
