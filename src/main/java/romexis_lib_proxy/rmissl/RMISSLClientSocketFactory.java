/*
 * Gives RMI its client sockets through one shared instance, TLS or plain per socket by a static
 * switch.
 */
package romexis_lib_proxy.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client sockets of the RMI connections: TLS unless switched off. The trust store is the one the
 * JVM is given (javax.net.ssl.trustStore).
 */
public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so not serialized: a copy of the factory sent to another JVM reads that JVM's own
	 * switch, and a change affects only sockets made later.
	 */
	private static boolean m_SSLEnabled = true;
	private static final RMISSLClientSocketFactory m_Instance = new RMISSLClientSocketFactory();

	public static RMISSLClientSocketFactory getInstance() {
		return m_Instance;
	}

	public static void setSSLEnabled(boolean bEnabled) {
		m_SSLEnabled = bEnabled;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if (m_SSLEnabled)
			return SSLSocketFactory.getDefault().createSocket(host, port);
		return new Socket(host, port);
	}

	@Override
	public boolean equals(Object obj) {
		// All instances are equal and hash alike, so RMI can treat them as the same factory.
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
