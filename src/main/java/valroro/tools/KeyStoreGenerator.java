package valroro.tools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.CertificateTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CKeyStoreEntry;

import sellemex.iserver.IImagingProxy;

/**
 * Key stores and TLS contexts of DICOM connections: the key from the server's key store entry (or
 * the key store the run is given), trust in the certificates the server keeps for DICOM. Failures
 * are logged and give null.
 */
public class KeyStoreGenerator {

	/** The password of the key stores: that of the run's key store (javax.net.ssl.keyStorePassword), if set. */
	private static char[] password() {
		return System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
	}

	/** The certificates trusted for DICOM; none without proxy or on failure. */
	public static List<X509Certificate> getTrustStoreCertificates(IImagingProxy imagingProxy) {
		try {
			if (imagingProxy != null)
				return CertificateTools.fromRxCCertificate(imagingProxy.selectDicomCertificates());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("KeyStoreGenerator: DICOM certificates not read", e);
		}
		return new ArrayList<X509Certificate>();
	}

	/** A key store of the server's key store entry of the alias; null without alias or entry. */
	public static KeyStore getKeyStore(IBaseProxy baseProxy, String alias) {
		if (baseProxy == null || alias == null || alias.isEmpty())
			return null;
		try {
			CKeyStoreEntry entry = baseProxy.getKeyStoreEntry(alias);
			if (entry == null)
				return null;
			PrivateKey key = KeyFactory.getInstance(entry.getKeystoreEntry().getKeyAlgorithm())
					.generatePrivate(new PKCS8EncodedKeySpec(entry.getKeystoreEntry().getKeyData()));
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(null, null);
			keystore.setKeyEntry(alias, key, password(), CertificateTools.fromRxCertificate(entry.getCertificates()).toArray(new X509Certificate[0]));
			return keystore;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("KeyStoreGenerator: key store entry " + alias + " not read", e);
			return null;
		}
	}

	/** The key store the run is given (javax.net.ssl.keyStore); null if none. */
	public static KeyStore loadRomexisKeyStore() {
		String fileName = System.getProperty("javax.net.ssl.keyStore");
		if (fileName == null)
			return null;
		try (InputStream in = new FileInputStream(fileName)) {
			KeyStore keystore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
			keystore.load(in, password());
			return keystore;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("KeyStoreGenerator: key store " + fileName + " not read", e);
			return null;
		}
	}

	public static KeyStore generateTrustStore(List<X509Certificate> certificates) {
		try {
			KeyStore truststore = KeyStore.getInstance("PKCS12");
			truststore.load(null, null);
			for (int i = 0; i < certificates.size(); i++)
				truststore.setCertificateEntry("dicom" + i, certificates.get(i));
			return truststore;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("KeyStoreGenerator: trust store not made", e);
			return null;
		}
	}

	/** A TLS context with the key store's key that trusts the trust store's certificates. */
	public static SSLContext generateSSLContext(KeyStore keystore, KeyStore truststore) {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, password());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("KeyStoreGenerator: TLS context not made", e);
			return null;
		}
	}
}
