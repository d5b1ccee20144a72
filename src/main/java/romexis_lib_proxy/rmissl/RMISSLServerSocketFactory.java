package romexis_lib_proxy.rmissl;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server sockets of the RMI services: TLS unless switched off. The key store is the one the JVM
 * is given (javax.net.ssl.keyStore).
 */
public class RMISSLServerSocketFactory implements RMIServerSocketFactory {

	private static boolean m_SSLEnabled = true;
	private static final RMISSLServerSocketFactory m_Instance = new RMISSLServerSocketFactory();

	public static RMISSLServerSocketFactory getInstance() {
		return m_Instance;
	}

	public static void setSSLEnabled(boolean bEnabled) {
		m_SSLEnabled = bEnabled;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		if (m_SSLEnabled)
			return SSLServerSocketFactory.getDefault().createServerSocket(port);
		return new ServerSocket(port);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
