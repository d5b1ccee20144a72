package ralradex.tools;

import java.io.IOException;
import java.rmi.Remote;

/** Receives the progress of a cloud upload or download, possibly in another process. */
public interface ITransferInfo extends Remote {

	/** Bytes of an upload sent so far. */
	void transferred(long bytes) throws IOException;

	/** Bytes of a download received so far. */
	void downloaded(long bytes) throws IOException;
}
