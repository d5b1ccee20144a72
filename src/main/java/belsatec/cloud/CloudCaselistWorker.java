/*
 * Forwards the server's case-list callbacks to one local listener, each as a CloudChangeEvent with
 * this worker as source and a fixed code from 9 to 12. Only updateCloudCase carries a value, the
 * case file name. The object is exported for remote calls when constructed, and isAlive always
 * answers true.
 */
package belsatec.cloud;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import ralradex.cloud.ICloudCaselistWorker;
import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

/** Turns the server's case-list callbacks into cloud change events for a case list on this client. */
public class CloudCaselistWorker extends UnicastRemoteObject implements ICloudCaselistWorker {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient keeps the local listener out of the worker's serialised form.
	 */
	private final transient CloudChangeListener m_Listener;

	public CloudCaselistWorker(CloudChangeListener listener) throws RemoteException {
		m_Listener = listener;
	}

	@Override
	public void updateCloudCases() {
		m_Listener.cloudChangeActionPerformed(new CloudChangeEvent(this, 9, null));
	}

	@Override
	public void updateCloudCase(String caseFileName) {
		m_Listener.cloudChangeActionPerformed(new CloudChangeEvent(this, 10, caseFileName));
	}

	@Override
	public void updateCloudCasesTableAddOne() {
		m_Listener.cloudChangeActionPerformed(new CloudChangeEvent(this, 11, null));
	}

	@Override
	public void closeOpenCloudCases() {
		m_Listener.cloudChangeActionPerformed(new CloudChangeEvent(this, 12, null));
	}

	@Override
	public boolean isAlive() {
		return true;
	}
}
