package torrotor.capture;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import pm3dapi.Pm3DAPI;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;

/**
 * Recovers a SmartPan exposure whose image did not arrive: reads the exposure's data set from the
 * reconstruction PC on a worker thread and reports the outcome to the user.
 */
public class SmartPanRecoverer {

	private final Pm3DAPI m_PM3DAPI;
	private final I3DImagingServices m_Module;
	private final String m_Host;
	private final int m_Port;

	public SmartPanRecoverer(Pm3DAPI pm3dapi, IImagingServices didapiServices, IImagingProxy imagingProxy, I3DImagingServices module, String host, int port,
			int deviceID) {
		m_PM3DAPI = pm3dapi;
		m_Module = module;
		m_Host = host;
		m_Port = port;
	}

	public void startRecovery(final String datasetID, final int userID, final CPatient cpatient, final boolean pregnant) {
		Thread worker = new Thread(() -> {
			String msg;
			int type = JOptionPane.INFORMATION_MESSAGE;
			try {
				byte[] data = m_PM3DAPI.getDebugDataset(m_Host, m_Port, datasetID);
				if (data == null || data.length == 0) {
					msg = "No SmartPan data set " + datasetID + " was received from the reconstruction PC.";
					type = JOptionPane.ERROR_MESSAGE;
				} else {
					msg = "SmartPan data set " + datasetID + " received (" + data.length + " bytes).";
				}
			} catch (Exception e) {
				msg = "SmartPan recovery failed: " + e;
				type = JOptionPane.ERROR_MESSAGE;
			}
			final String text = msg;
			final int msgType = type;
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
					m_Module instanceof Component ? (Component) m_Module : null, text, "SmartPan", msgType));
		}, "SmartPan recovery");
		worker.start();
	}
}
