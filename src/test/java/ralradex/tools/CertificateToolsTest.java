/*
 * Round-trips a real certificate through CertificateTools. keytool makes a self-signed RSA key
 * pair in a PKCS12 store, which is loaded to get the X509Certificate; that certificate is
 * converted to a stored row and back through both list converters. Entries whose data cannot be
 * read are left out of the result, and a null list gives an empty one.
 */
package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralradex.types.CCertificate;
import ralradex.typesg.Certificate;

class CertificateToolsTest {

	/** A self-signed certificate that the JDK's keytool makes in a temporary key store. */
	private static X509Certificate makeCertificate(Path dir) throws Exception {
		Path ks = dir.resolve("test.p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=Test Clinic, O=Test", "-storetype", "PKCS12", "-keystore", ks.toString(),
				"-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
		// keytool's output is drained before waitFor so the process cannot block on a full pipe.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor(), "keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(ks.toFile())) {
			store.load(is, "secret1".toCharArray());
		}
		// The alias and password match the keytool arguments above.
		return (X509Certificate) store.getCertificate("test");
	}

	@Test
	void roundTripsThroughStoredRowAndSkipsUnreadableData(@TempDir Path dir) throws Exception {
		X509Certificate cert = makeCertificate(dir);
		Certificate row = CertificateTools.toRxCertificate(cert, CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
		assertEquals(cert.getSubjectX500Principal().getName(), row.getSubjectName());

		assertEquals(List.of(cert), CertificateTools.fromRxCertificate(List.of(row)));
		assertEquals(List.of(cert), CertificateTools.fromRxCCertificate(List.of(new CCertificate(row))));

		Certificate bad = new Certificate();
		// Only the first 40 bytes of the encoded certificate are kept, too few to parse; placing
		// this entry before the good row shows the rest is still converted.
		bad.setCertificateData(Arrays.copyOf(row.getCertificateData(), 40));
		assertEquals(List.of(cert), CertificateTools.fromRxCertificate(List.of(bad, row)), "an unreadable entry is left out");
		assertTrue(CertificateTools.fromRxCertificate(null).isEmpty());
		assertTrue(CertificateTools.fromRxCCertificate(null).isEmpty());
	}
}
