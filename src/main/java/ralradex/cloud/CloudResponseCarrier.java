package ralradex.cloud;

import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/** The answer of a cloud request as the server hands it on: HTTP status code and headers. */
public class CloudResponseCarrier implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_HttpStatusCode;
	/** Name and value of each header: BasicHeader is not serializable. */
	private String[][] m_Headers;

	public CloudResponseCarrier(int httpStatusCode, String[][] headers) {
		m_HttpStatusCode = httpStatusCode;
		m_Headers = headers != null ? headers : new String[0][];
	}

	public int getHttpStatusCode() {
		return m_HttpStatusCode;
	}

	public Header[] getHttpHeaders() {
		Header[] headers = new Header[m_Headers.length];
		for (int i = 0; i < headers.length; i++)
			headers[i] = new BasicHeader(m_Headers[i][0], m_Headers[i][1]);
		return headers;
	}
}
