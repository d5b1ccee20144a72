package ralradex.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Cloud case packages on this machine: their folders and names, the password-protected case zip,
 * the encryption of the case password (with the receiver's public key) and of the case's texts and
 * content XML (with the case password), and the stored cloud password.
 */
public class CloudTools {

	private static final int IV_LENGTH = 12;
	private static final int SALT_LENGTH = 16;
	/** File types of case packages: the kind of images, plus how an e-mail link case carries them. */
	public static final int FILE_TYPE_2D = 1;
	public static final int FILE_TYPE_3D = 2;
	public static final int FILE_TYPE_EMAIL_LINK_WITH_VIEWER = 10;
	public static final int FILE_TYPE_EMAIL_LINK = 20;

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

	/** Where the package of a case is put together before it is zipped, with a trailing separator. */
	public static String getZipAssemblyFolder(String caseId) {
		return folder("assembly" + File.separator + caseId);
	}

	/** Where the viewer bundle of an e-mail link case is put together, with a trailing separator. */
	public static String getViewerZipAssemblyFolder(String caseId) {
		return folder("viewer" + File.separator + caseId);
	}

	public static String makeZipFileName(String caseId) {
		return caseId + ".zip";
	}

	/** The content XML of a case package: in its extract folder, or in its assembly folder. */
	public static String getXMLPathName(String zipFileName, boolean inExtractFolder, String caseId) {
		String name = zipFileName.endsWith(".zip") ? zipFileName.substring(0, zipFileName.length() - 4) : zipFileName;
		return (inExtractFolder ? getExtractFolder(caseId) : getZipAssemblyFolder(caseId)) + name + ".xml";
	}

	public static int createFileType(boolean is2dCase, boolean emailLinkWithViewer, boolean emailLink) {
		return (is2dCase ? FILE_TYPE_2D : FILE_TYPE_3D) + (emailLinkWithViewer ? FILE_TYPE_EMAIL_LINK_WITH_VIEWER : 0)
				+ (emailLink ? FILE_TYPE_EMAIL_LINK : 0);
	}

	public static boolean isCloudPackage3D(int fileType) {
		return fileType % 10 == FILE_TYPE_3D;
	}

	/** A new password for one case package. */
	public static String createUniqueCasePassword(String privKey, String zipFileName, int encMethod) {
		byte[] random = new byte[24];
		new SecureRandom().nextBytes(random);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update((privKey + zipFileName + encMethod).getBytes(StandardCharsets.UTF_8));
			digest.update(random);
			random = digest.digest();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("No SHA-256: the case password is the random bytes alone");
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(random).substring(0, 32);
	}

	/** The case password encrypted with the receiver's public key (X.509, Base64), in Base64; null when that failed. */
	public static String encryptPassword(String casePwd, String publicKey) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(casePwd.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Encrypting the case password failed: " + e.getMessage());
			return null;
		}
	}

	/** AES-GCM with a key derived from the case password: salt, IV and cipher text. */
	private static byte[] encrypt(byte[] data, String casePwd) throws Exception {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(casePwd.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(data);
		byte[] all = new byte[SALT_LENGTH + IV_LENGTH + enc.length];
		System.arraycopy(salt, 0, all, 0, SALT_LENGTH);
		System.arraycopy(iv, 0, all, SALT_LENGTH, IV_LENGTH);
		System.arraycopy(enc, 0, all, SALT_LENGTH + IV_LENGTH, enc.length);
		return all;
	}

	/** A text of the case (patient name, comment) encrypted with the case password, in Base64; null when that failed. */
	public static String encryptString(String text, String casePwd, CloudCaseParams params) {
		if (text == null)
			return null;
		try {
			return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8), casePwd));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Encrypting a case text failed: " + e.getMessage());
			return null;
		}
	}

	/** The data that encrypt made, decrypted with the case password. */
	public static byte[] decryptBytes(byte[] all, String casePwd) throws Exception {
		byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
		byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
		byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(casePwd.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
	}

	/** A text that encryptString made, decrypted; null when that failed. */
	public static String decryptString(String encText, String casePwd, CloudCaseParams params) {
		if (encText == null || encText.isEmpty())
			return encText;
		try {
			return new String(decryptBytes(Base64.getDecoder().decode(encText), casePwd), StandardCharsets.UTF_8);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Decrypting a case text failed: " + e.getMessage());
			return null;
		}
	}

	/** Writes the file encrypted with the case password; false when that failed. */
	public static boolean encryptFile(String inFile, String outFile, String casePwd, CloudCaseParams params) {
		try {
			Files.write(new File(outFile).toPath(), encrypt(Files.readAllBytes(new File(inFile).toPath()), casePwd));
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Encrypting " + inFile + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Zips the folder into a case package protected by the password: the folder itself as the
	 * top entry, or its content. An e-mail link package uses the zip encryption every unzip tool
	 * opens; the others AES.
	 */
	public static boolean createZipFile(String caseId, String zipFilePath, boolean addFolderItself, boolean emailLink, String casePwd,
			CloudCaseParams params, String folder) {
		try {
			new File(zipFilePath).delete();
			ZipParameters parameters = new ZipParameters();
			if (casePwd != null && !casePwd.isEmpty()) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(emailLink ? EncryptionMethod.ZIP_STANDARD : EncryptionMethod.AES);
				parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			}
			try (ZipFile zip = casePwd != null && !casePwd.isEmpty() ? new ZipFile(zipFilePath, casePwd.toCharArray()) : new ZipFile(zipFilePath)) {
				addFolder(zip, new File(folder), addFolderItself, parameters);
			}
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Zipping case " + caseId + " failed: " + e.getMessage());
			return false;
		}
	}

	private static void addFolder(ZipFile zip, File folder, boolean addFolderItself, ZipParameters parameters) throws Exception {
		if (addFolderItself) {
			zip.addFolder(folder, parameters);
			return;
		}
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				zip.addFolder(file, parameters);
			else
				zip.addFile(file, parameters);
		}
	}

	/** Zips the content of the folder without a password; false when that failed. */
	public static boolean createUncryptedZip(String zipFilePath, File folder) {
		try {
			new File(zipFilePath).delete();
			try (ZipFile zip = new ZipFile(zipFilePath)) {
				addFolder(zip, folder, false, new ZipParameters());
			}
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Zipping " + folder + " failed: " + e.getMessage());
			return false;
		}
	}

	public static void createUncryptedZip2(String zipFilePath, File folder) {
		createUncryptedZip(zipFilePath, folder);
	}

	public static boolean isZipFilePwProtected(String zipFilePath, String password) {
		try (ZipFile zip = new ZipFile(zipFilePath)) {
			return zip.isEncrypted();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Reading " + zipFilePath + " failed: " + e.getMessage());
			return false;
		}
	}

	/** Extracts the downloaded case package into the case's extract folder; false when that failed. */
	public static boolean extractZipFile(String zipFileName, String casePwd, CloudCaseParams params, String caseId) {
		String path = new File(zipFileName).isAbsolute() ? zipFileName : getDownloadFolder() + zipFileName;
		try (ZipFile zip = casePwd != null && !casePwd.isEmpty() ? new ZipFile(path, casePwd.toCharArray()) : new ZipFile(path)) {
			zip.extractAll(getExtractFolder(caseId));
			// the files of the package's image folder are read from the extract folder itself
			File[] images = new File(getExtractFolder(caseId), "images").listFiles();
			if (images != null) {
				for (File image : images)
					Files.move(image.toPath(), new File(getExtractFolder(caseId), image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Extracting " + path + " failed: " + e.getMessage());
			return false;
		}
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
