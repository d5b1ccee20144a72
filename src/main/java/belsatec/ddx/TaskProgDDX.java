package belsatec.ddx;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

/**
 * Progress of one DDX file transfer: the transfer sets the percentage done, and listeners get it
 * as the "progress" property; a cancel request stops the transfer.
 */
public class TaskProgDDX extends SwingWorker<Void, Void> implements ICloudProgressCounter {

	private volatile boolean m_bCancelRequest = false;

	public void setCancelRequest(boolean cancel) {
		m_bCancelRequest = cancel;
	}

	public boolean isCancelRequest() {
		return m_bCancelRequest;
	}

	/** Percentage done, 0..100, from the transfer's thread. */
	public void setProgressValue(int progress) {
		setProgress(Math.max(0, Math.min(100, progress)));
	}

	@Override
	protected Void doInBackground() {
		return null;
	}
}
