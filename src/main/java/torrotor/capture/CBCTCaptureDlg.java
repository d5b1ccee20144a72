package torrotor.capture;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import pm3dapi.Pm3DAPI;
import ralradex.tools.RxTimeTools;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.Overlay;
import torrotor.ui.CubeOrientation;
import valroro.types.CWorklistEntry;

/**
 * The CBCT capture dialog: shows the reconstruction PC the capture runs on and follows its frame
 * sets while the unit exposes. The volumes the PC hands over are kept as saved images, which the
 * module reads when the dialog has closed; "Done" ends with return value 0, "Cancel" with 1.
 */
public class CBCTCaptureDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Set when the dialog has closed; the module waits for it. */
	public volatile boolean m_DialogClosed = false;

	private final Pm3DAPI m_PM3DAPI;
	private final String m_Host;
	private final int m_Port;
	private final boolean m_ArtefactElim;
	private final String m_DataSetID;
	private final JLabel m_Status = new JLabel(" ");
	private final LinkedList<CImage> m_SavedImages = new LinkedList<CImage>();
	private int m_ReturnValue = 1;
	private Thread m_Watcher;

	public CBCTCaptureDlg(Frame owner, Component parent, I3DImagingServices module, Pm3DAPI pm3dapi, IImagingProxy imagingProxy, String host, int port,
			CPatient cpatient, CUser cuser, CWorklistEntry worklistEntry, int deviceID, boolean artefactElim, IArtefactCtrl artefactCtrl, String datasetID,
			boolean dicomfullEnabled, boolean impression) {
		super(owner, artefactElim ? "Eliminate artefacts" : (impression ? "Capture impression" : "Capture CBCT"), true);
		m_PM3DAPI = pm3dapi;
		m_Host = host;
		m_Port = port;
		m_ArtefactElim = artefactElim;
		m_DataSetID = datasetID;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		String patient = cpatient == null ? "" : cpatient.getLastName() + ", " + cpatient.getFirstName();
		String task = m_DataSetID == null ? "Waiting for a new frame set" : "Data set " + m_DataSetID;
		if (artefactCtrl != null)
			task += ", axial slice " + artefactCtrl.getSliceIndex(CubeOrientation.DIR_Z);
		JPanel info = new JPanel(new BorderLayout(4, 4));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		info.add(new JLabel("<html>" + patient + "<br>Reconstruction PC " + host + ":" + port + "<br>" + task + "</html>"), BorderLayout.NORTH);
		info.add(m_Status, BorderLayout.CENTER);

		JButton done = new JButton("Done");
		done.addActionListener(e -> close(0));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close(1));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(done);
		buttons.add(cancel);

		getContentPane().add(info, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				startWatcher();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				m_DialogClosed = true;
			}
		});
		pack();
		setSize(Math.max(getWidth(), 460), getHeight());
		setLocationRelativeTo(parent != null ? parent : owner);
	}

	/** Follows the PC's frame set list once a second and shows what it holds. */
	private void startWatcher() {
		m_Watcher = new Thread(() -> {
			List<String> before = null;
			while (!m_DialogClosed) {
				String text;
				try {
					String[] sets = m_PM3DAPI.getFrameSetList(m_Host, m_Port, false);
					List<String> now = sets == null ? new LinkedList<String>() : Arrays.asList(sets);
					if (before == null)
						before = now;
					LinkedList<String> added = new LinkedList<String>(now);
					added.removeAll(before);
					if (m_DataSetID != null)
						text = now.contains(m_DataSetID) ? "Data set found on the reconstruction PC" : "Data set not on the reconstruction PC";
					else
						text = added.isEmpty() ? "Frame sets on the PC: " + now.size() + "; no new frame set yet" : "New frame set " + added.getLast();
				} catch (Exception e) {
					text = "Reconstruction PC not reachable: " + e.getMessage();
				}
				final String status = text;
				SwingUtilities.invokeLater(() -> m_Status.setText(status));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}, "CBCT capture watcher");
		m_Watcher.setDaemon(true);
		m_Watcher.start();
	}

	private void close(int returnValue) {
		m_ReturnValue = returnValue;
		if (m_Watcher != null)
			m_Watcher.interrupt();
		m_DialogClosed = true;
		dispose();
	}

	/** 0 when the capture ended with "Done", else 1. */
	public int getReturnValue() {
		return m_ReturnValue;
	}

	public LinkedList<CImage> getSavedImages() {
		return m_SavedImages;
	}

	/** The last saved image, null when none was saved. */
	public CImage getSavedImage() {
		return m_SavedImages.isEmpty() ? null : m_SavedImages.getLast();
	}

	public void resetSavedImage() {
		m_SavedImages.clear();
	}

	/** A face scan overlay (type 1, enabled) placing the face scan image on the CBCT volume. */
	public static Overlay createDefaultProfaceOverlay(int cbctId, int proFaceImageId, int userId, Matrix4d offset, Vector3d eulerAngles) {
		Overlay overlay = new Overlay();
		overlay.setImageID(cbctId);
		overlay.setPfImageID(proFaceImageId);
		overlay.setType(1);
		overlay.setEnabled(1);
		if (offset != null) {
			overlay.setX(offset.m03);
			overlay.setY(offset.m13);
			overlay.setZ(offset.m23);
		}
		if (eulerAngles != null) {
			overlay.setRotX(eulerAngles.x);
			overlay.setRotY(eulerAngles.y);
			overlay.setRotZ(eulerAngles.z);
		}
		overlay.setUpdatedBy(userId);
		overlay.setUpdatedDate(RxTimeTools.getDateInt());
		overlay.setUpdatedTime(RxTimeTools.getTimeInt());
		return overlay;
	}
}
