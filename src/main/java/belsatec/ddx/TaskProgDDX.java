package belsatec.ddx;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

/**
 * Progress of one DDX file transfer: the transfer sets the percentage done, and listeners get it
 * as the "progress" property. It runs until the transfer reaches 100 or is asked to cancel.
 */
public class TaskProgDDX extends SwingWorker<Void, Void> implements ICloudProgressCounter {

	private volatile boolean m_bCancelRequest = false;
	private volatile int m_nProgress = 0;

	public void setCancelRequest(boolean cancel) {
		m_bCancelRequest = cancel;
	}

	public boolean isCancelRequest() {
		return m_bCancelRequest;
	}

	/** Percentage done, 0..100, from the transfer's thread. */
	public void setProgressValue(int progress) {
		m_nProgress = Math.max(0, Math.min(100, progress));
		setProgress(m_nProgress);
	}

	@Override
	protected Void doInBackground() throws Exception {
		while (m_nProgress < 100 && !m_bCancelRequest) {
			Thread.sleep(100);
		}
		return null;
	}
}
