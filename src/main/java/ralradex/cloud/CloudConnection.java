package ralradex.cloud;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

import ralradex.tools.RxLogWriter;

/**
 * The cloud server's address, proxy, credentials and licence identifiers, and the HTTP client
 * that HttpClientTools opens on them and shares between its instances.
 */
public class CloudConnection {

	private String m_HostName;
	private int m_HostPort;
	private String m_ProxyAddress;
	private int m_ProxyPort;
	private String m_Username;
	private String m_Password;
	private String[] m_LicenseIdentifiers;
	private int m_RequestRetries = 3;
	private CloseableHttpClient m_Httpclient;

	public CloudConnection(String hostName, int hostPort, String proxyAddress, int proxyPort, String[] licenseIdentifiers) {
		m_HostName = hostName;
		m_HostPort = hostPort;
		m_ProxyAddress = proxyAddress;
		m_ProxyPort = proxyPort;
		m_LicenseIdentifiers = licenseIdentifiers;
	}

	/** The server's base address: https on ports 443 and 8443, http on all others. */
	public String getServiceString() {
		String scheme = (m_HostPort == 443 || m_HostPort == 8443) ? "https" : "http";
		return scheme + "://" + m_HostName + ":" + m_HostPort;
	}

	/** Closes the HTTP client; the next HttpClientTools on this connection opens a new one. */
	public synchronized void closeConnection() {
		if (m_Httpclient != null) {
			try {
				m_Httpclient.close();
			} catch (IOException e) {
				RxLogWriter.writeStackTrace(e);
			}
			m_Httpclient = null;
		}
	}

	public synchronized CloseableHttpClient getHttpclient() {
		return m_Httpclient;
	}

	public synchronized void setHttpclient(CloseableHttpClient httpclient) {
		m_Httpclient = httpclient;
	}

	public String getHostName() {
		return m_HostName;
	}

	public int getHostPort() {
		return m_HostPort;
	}

	public String getProxyAddress() {
		return m_ProxyAddress;
	}

	public int getProxyPort() {
		return m_ProxyPort;
	}

	public String getUsername() {
		return m_Username;
	}

	public void setUsername(String username) {
		m_Username = username;
	}

	public String getPassword() {
		return m_Password;
	}

	public void setPassword(String password) {
		m_Password = password;
	}

	public String[] getLicenseIdentifiers() {
		return m_LicenseIdentifiers;
	}

	public void setLicenseIdentifiers(String[] licenseIdentifiers) {
		m_LicenseIdentifiers = licenseIdentifiers;
	}

	public int getRequestRetries() {
		return m_RequestRetries;
	}

	public void setRequestRetries(int requestRetries) {
		m_RequestRetries = requestRetries;
	}
}
