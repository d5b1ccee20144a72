/*
 * Reports a case's transfer progress back from the server over RMI. Upload and download counts
 * both feed one percentage on the case.
 */
package belsatec.cloud;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import ralradex.tools.ITransferInfo;
import sellemex.types.CCloudCase;

/** Receives the server's progress of a case's upload or download and shows it on the case. */
public class TransferInfo extends UnicastRemoteObject implements ITransferInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the case is not serialized with this remote object.
	 */
	private final transient CCloudCase m_Case;

	public TransferInfo(CCloudCase caseObj) throws RemoteException {
		m_Case = caseObj;
	}

	@Override
	public void transferred(long bytes) throws IOException {
		progress(bytes);
	}

	@Override
	public void downloaded(long bytes) throws IOException {
		progress(bytes);
	}

	private void progress(long bytes) {
		long size = m_Case.getPackageSizeBytes();
		// For example, 512 of 2048 bytes gives 25. The result is capped at 100, and with a size of
		// 0 or less the progress is left untouched.
		if (size > 0)
			m_Case.setNonCloudProgress((int) Math.min(100, bytes * 100 / size));
	}
}
