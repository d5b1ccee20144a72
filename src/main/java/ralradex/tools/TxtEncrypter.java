package ralradex.tools;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Text encryption that the program's partner applications read. */
public class TxtEncrypter {

	/** The data encrypted with AES (ECB, PKCS#5 padding) under the key, as Base64 text. */
	public static String encryptUsingAES(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(data));
	}
}
