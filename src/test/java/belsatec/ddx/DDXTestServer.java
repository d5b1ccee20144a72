/*
 * Gives each test a running DDX server over HTTPS on a free port and the host string that clients
 * use to reach it. The constructor's order matters. The hosts file and SSL set-up come first, then
 * the home folder, then seeding, and only then the start, so m_Host is valid as soon as the
 * constructor returns. The SSL contexts are static and made once for the JVM, so later instances
 * reuse the first key store. Tests read the stored files and text through m_Data and dataText.
 */
package belsatec.ddx;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Assumptions;

import ddx.DDXServer;

/**
 * The DDX stand-in for the tests: a key store for www.ddx.test and *.ddx.test made once with
 * keytool and trusted by the JVM, the DDX folders under a temporary home, and a started server on
 * a free port. The lab names resolve through the "ddx" test run's hosts file, written here from
 * stubs/ddx/hosts and the machine's own name.
 */
class DDXTestServer {

	/**
	 * The seeds register the practice with this key, and the clients are configured with it, so
	 * the two sides match.
	 */
	static final String PRACTICE_KEY = "practice-app-key-0123456789";
	/**
	 * Built once by initSsl and shared by every instance and by serverSsl.
	 */
	private static SSLContext s_Server;

	final DDXServer m_Server;
	final File m_Data;
	final String m_Host;

	DDXTestServer(File dir, String seed) throws Exception {
		String hosts = System.getProperty("jdk.net.hosts.file");
		// Without the hosts-file property the test is skipped rather than failed.
		Assumptions.assumeTrue(hosts != null, "needs the ddx test run's hosts file");
		// The file is written only when absent, so the first instance of a run writes it and later
		// ones reuse it.
		if (!new File(hosts).exists())
			Files.writeString(Path.of(hosts), Files.readString(Path.of("stubs/ddx/hosts")) + "127.0.0.1 "
					+ Files.readString(Path.of("/proc/sys/kernel/hostname")).trim() + "\n");
		initSsl(dir);
		// user.home is a JVM-wide property, so everything that reads it afterwards sees this
		// temporary home.
		System.setProperty("user.home", new File(dir, "home").getPath());
		m_Data = new File(dir, "ddx-data");
		m_Server = new DDXServer(m_Data);
		File seedFile = new File(dir, "seed.txt");
		// The seed is written to dir/seed.txt and read at once, so a later write to that path does
		// not change this server.
		Files.writeString(seedFile.toPath(), seed);
		m_Server.seed(seedFile);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The free port is found by binding port 0 and closing; the server then starts on that
		// number with the shared SSL context.
		m_Server.start(port, s_Server);
		m_Host = "www.ddx.test:" + port;
	}

	private static synchronized void initSsl(File dir) throws Exception {
		if (s_Server != null)
			return;
		File ks = new File(dir, "ddx.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ddx",
				"-keyalg", "RSA", "-dname", "CN=www.ddx.test", "-ext", "SAN=dns:www.ddx.test,dns:*.ddx.test", "-keystore",
				ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
		// A non-zero exit from keytool stops set-up before the missing store is loaded.
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		s_Server = SSLContext.getInstance("TLS");
		s_Server.init(kmf.getKeyManagers(), null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(client);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}

	/**
	 * Null until the first instance has run initSsl.
	 */
	static SSLContext serverSsl() {
		return s_Server;
	}

	/**
	 * Reads the server's data text from its data folder.
	 */
	String dataText() throws Exception {
		return Files.readString(new File(m_Data, "ddx-data.txt").toPath());
	}
}
