package torrotor.capture;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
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
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import torrotor.ui.CubeOrientation;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

/**
 * The CBCT capture dialog: arms the unit and follows the reconstruction PC's frame sets while the
 * unit exposes; each new frame set's volume (or, for a re-reconstruction or artefact pass, the
 * given data set's) is reconstructed and saved as a new image of the patient, which the module
 * reads when the dialog has closed. "Done" ends with return value 0, "Cancel" with 1.
 */
public class CBCTCaptureDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Set when the dialog has closed; the module waits for it. */
	public volatile boolean m_DialogClosed = false;

	private final I3DImagingServices m_Module;
	private final Pm3DAPI m_PM3DAPI;
	private final String m_Host;
	private final int m_Port;
	private final CUser m_CUser;
	private final CWorklistEntry m_WorklistEntry;
	private final String m_DataSetID;
	private final JLabel m_Status = new JLabel(" ");
	private final LinkedList<CImage> m_SavedImages = new LinkedList<CImage>();
	private int m_ReturnValue = 1;
	private Thread m_Watcher;

	public CBCTCaptureDlg(Frame owner, Component parent, I3DImagingServices module, Pm3DAPI pm3dapi, IImagingProxy imagingProxy, String host, int port,
			CPatient cpatient, CUser cuser, CWorklistEntry worklistEntry, int deviceID, boolean artefactElim, IArtefactCtrl artefactCtrl, String datasetID,
			boolean dicomfullEnabled, boolean impression) {
		super(owner, artefactElim ? "Eliminate artefacts" : (impression ? "Capture impression" : "Capture CBCT"), true);
		m_Module = module;
		m_PM3DAPI = pm3dapi;
		m_Host = host;
		m_Port = port;
		m_CUser = cuser;
		m_WorklistEntry = worklistEntry;
		m_DataSetID = datasetID;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		String patient = cpatient == null ? "" : cpatient.getLastName() + ", " + cpatient.getFirstName();
		String task = m_DataSetID == null ? "Waiting for the exposure" : "Data set " + m_DataSetID;
		if (artefactCtrl != null)
			task += ", axial slice " + artefactCtrl.getSliceIndex(CubeOrientation.DIR_Z);
		JPanel info = new JPanel(new BorderLayout(4, 4));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		info.add(new JLabel("<html>" + patient + "<br>Reconstruction PC " + host + ":" + port + "<br>" + task + "</html>"), BorderLayout.NORTH);
		m_Status.setPreferredSize(new Dimension(440, m_Status.getPreferredSize().height));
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
		setLocationRelativeTo(parent != null ? parent : owner);
	}

	private void status(String text) {
		SwingUtilities.invokeLater(() -> m_Status.setText(text));
	}

	/**
	 * Reconstructs the given data set, or arms the unit and takes each new frame set the PC lists
	 * (once a second) until the dialog closes.
	 */
	private void startWatcher() {
		m_Watcher = new Thread(() -> {
			try {
				if (m_DataSetID != null) {
					status("Reconstructing " + m_DataSetID);
					saveVolume(m_DataSetID);
					status("Volume saved; press Done");
					return;
				}
				List<String> before = Arrays.asList(m_PM3DAPI.getFrameSetList(m_Host, m_Port, false));
				m_PM3DAPI.prepareExposure(m_Host, m_Port);
				status("Ready: expose on the unit");
				while (!m_DialogClosed) {
					Thread.sleep(1000);
					String[] now = m_PM3DAPI.getFrameSetList(m_Host, m_Port, false);
					for (String id : now) {
						if (before.contains(id) || m_DialogClosed)
							continue;
						status("Reconstructing frame set " + id);
						saveVolume(id);
						status(m_SavedImages.size() + " volume(s) saved, the last of frame set " + id);
					}
					before = Arrays.asList(now);
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("CBCT capture", e);
				status("Capture failed: " + e.getMessage());
			}
		}, "CBCT capture watcher");
		m_Watcher.setDaemon(true);
		m_Watcher.start();
	}

	/**
	 * The frame set's volume as a new image of the patient, dated by the frame set (param 605 the
	 * data set, 601 and 602 the field of view's centre in mm).
	 */
	private void saveVolume(String datasetID) throws Exception {
		int[] retVal = new int[7];
		short[][] data = m_PM3DAPI.getReconstruction(retVal, datasetID);
		if (data == null)
			throw new Exception("No reconstruction of " + datasetID + " (code " + retVal[0] + ")");
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(retVal[4]);
		info.setImageDate(Integer.parseInt(datasetID.substring(0, 8)));
		info.setImageTime(Integer.parseInt(datasetID.substring(8, 14)));
		if (m_CUser != null) {
			info.setOperatorID(m_CUser.getPersonID());
			info.setUpdatedBy(m_CUser.getPersonID());
		}
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		for (int n : new int[] { 605, 601, 602 }) {
			ImageParam param = new ImageParam();
			param.setParamNumber(n);
			if (n == 605)
				param.setStringValue(datasetID);
			else
				param.setDoubleValue(retVal[n - 596] / 1000.0);
			params.add(param);
		}
		CImage cimage = new CImage(info, params, null);
		RawImage raw = new RawImage(retVal[1], retVal[2], retVal[3], data, null);
		cimage.setRawImage(raw);
		if (m_WorklistEntry != null)
			PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
		PMDcmTools.addWorkstationInfo(cimage);
		cimage.updateContents(m_Module.insertImage(cimage));
		cimage.setRawImage(raw);
		synchronized (m_SavedImages) {
			m_SavedImages.add(cimage);
		}
	}

	private void close(int returnValue) {
		m_ReturnValue = returnValue;
		m_DialogClosed = true;
		if (m_Watcher != null) {
			// a volume being saved is let finish, so that the module finds it
			try {
				m_Watcher.join(30000);
			} catch (InterruptedException e) {
			}
		}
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
