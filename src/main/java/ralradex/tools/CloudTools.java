package ralradex.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Folders of the cloud transfers on this machine and the stored cloud password. */
public class CloudTools {

	private static final int IV_LENGTH = 12;

	private static String folder(String name) {
		File folder = new File(System.getProperty("java.io.tmpdir"), "cloud" + File.separator + name);
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	/** Where downloaded case packages are kept, with a trailing separator. */
	public static String getDownloadFolder() {
		return folder("download");
	}

	/** Where case packages are assembled for upload, with a trailing separator. */
	public static String getUploadFolder() {
		return folder("upload");
	}

	/** Where the package of a case is extracted, with a trailing separator. */
	public static String getExtractFolder(String caseId) {
		return folder("extract" + File.separator + caseId);
	}

	private static SecretKeySpec passwordKey() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("cloud user password".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	/** The cloud password as it is stored with the user's person (AES-GCM, Base64). */
	public static String encryptCloudUserPassword(String password) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, passwordKey(), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(enc, 0, all, iv.length, enc.length);
		return Base64.getEncoder().encodeToString(all);
	}

	/** The stored cloud password in plain text; null when none is stored. */
	public static String decryptCloudUserPassword(String passwordEnc) throws Exception {
		if (passwordEnc == null || passwordEnc.isEmpty())
			return null;
		byte[] all = Base64.getDecoder().decode(passwordEnc);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
		return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
