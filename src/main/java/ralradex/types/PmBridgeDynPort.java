package ralradex.types;

import java.io.Serializable;

/** One port of the server's device bridge port map. */
public class PmBridgeDynPort implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int m_Port;
	private final String m_HostName;

	public PmBridgeDynPort(int port, String hostName) {
		m_Port = port;
		m_HostName = hostName;
	}

	public int getPort() { return m_Port; }
	public String getHostName() { return m_HostName; }
}
