package ralradex.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/** The content of a file on the server, handed to the client over RMI and read as a stream. */
public class SerializableRmiInputStream extends InputStream implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] m_Data;
	private transient ByteArrayInputStream m_In;

	public SerializableRmiInputStream(byte[] data) {
		m_Data = data;
	}

	private ByteArrayInputStream in() {
		if (m_In == null)
			m_In = new ByteArrayInputStream(m_Data);
		return m_In;
	}

	@Override
	public int read() throws IOException {
		return in().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in().read(b, off, len);
	}
}
