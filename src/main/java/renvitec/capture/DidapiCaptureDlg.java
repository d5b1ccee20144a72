package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.pixelmed.dicom.AttributeList;

import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CSeries;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Series;
import sellemex.typesg.StudyImage;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

import romexisdidapiw.DidapiWrapper;

/**
 * Capture of x-ray images from a DIDAPI sensor: opens the sensor when the dialog opens, arms it
 * for each exposure, and hands each image to the subclass (imageReady, imageMissed), which saves
 * it with saveImage. With an MPPS peer set (global setting 960, "AE title@host:port") the capture
 * is a performed procedure step there: created when the sensor opens, ended by the subclass.
 */
public abstract class DidapiCaptureDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** Global setting: the MPPS peer, "AE title@host:port". */
	public static final int GS_MPPS_PEER = 960;

	/** The owner, when it is the main frame (a JFrame), for the views that need it. */
	protected final JFrame m_FrameOwner;
	protected final IImagingProxy m_ImagingProxy;
	protected final CPatient m_CPatient;
	protected final CUser m_CUser;
	protected final int m_ClientWsID;
	protected final CWorklistEntry m_WorklistEntry;
	protected final boolean m_IsPregnant;
	protected final DidapiWrapper m_Wrapper;
	protected final short m_ImageType;
	protected final short m_ResolutionMode;
	protected final boolean m_DicomIsLicensed;

	/** Close the dialog (as OK) once an image is saved. */
	protected boolean m_autoCloseDialogAfterCapture;

	protected CStudy m_CStudy;
	protected CSeries m_CSeries;
	protected int m_ToothMask;
	/** The image saved last. */
	protected CDecodedImage m_SavedImage;
	protected final PreviewPanel m_PreviewPanel = new PreviewPanel();

	protected boolean m_MppsEnabled;
	protected CDicomAe m_CAe;
	protected MppsSenderThread m_MppsSenderThread;
	/** The MPPS step's attributes, with its instance UID once created. */
	protected final AttributeList m_PerformedProcedureStep = new AttributeList();

	/** The sensor is open. */
	protected volatile boolean m_bInitialized;
	/** Armed, waiting for the exposure. */
	protected volatile boolean m_bWaitExp;
	/** Exposed, waiting for the image. */
	protected volatile boolean m_bWaitReady;

	private final JLabel m_StatusLabel = new JLabel(" ");
	private volatile boolean m_bDone;
	private short[] m_CapturedData;

	public DidapiCaptureDlg(Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient, boolean isPregnant,
			CWorklistEntry worklistEntry, CUser cuser, int clientWsID, CImagingPlan cimagingPlan, DidapiWrapper wrapper,
			short imageType, short resolutionMode, boolean b_DicomIsLicensed) {
		super(frameOwner, title, true);
		m_FrameOwner = frameOwner instanceof JFrame ? (JFrame) frameOwner : null;
		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_ClientWsID = clientWsID;
		m_WorklistEntry = worklistEntry;
		m_IsPregnant = isPregnant;
		m_Wrapper = wrapper;
		m_ImageType = imageType;
		m_ResolutionMode = resolutionMode;
		m_DicomIsLicensed = b_DicomIsLicensed;
		m_CSeries = new CSeries(new Series(DicomTools.generateUID(clientWsID), "OT"));
		m_CAe = getMppsPeer();
		m_MppsEnabled = m_CAe != null;

		getContentPane().add(m_StatusLabel, BorderLayout.NORTH);
		addOkCancelPanel();
		setSize(1100, 760);
		setLocationRelativeTo(frameOwner);
		setDialogTitle();
	}

	/** The MPPS peer of the global setting, or null when none is set. */
	private static CDicomAe getMppsPeer() {
		String peer = RxSettings.getGS(GS_MPPS_PEER, "").trim();
		int at = peer.indexOf('@');
		int colon = peer.lastIndexOf(':');
		if (at <= 0 || colon < at) {
			return null;
		}
		try {
			return new CDicomAe(new DicomAe(peer.substring(0, at), peer.substring(at + 1, colon), Integer.parseInt(peer.substring(colon + 1))));
		} catch (NumberFormatException e) {
			RxLogWriter.writeLogMsg("DidapiCaptureDlg: MPPS peer setting not understood: " + peer, false);
			return null;
		}
	}

	/** Called on the event thread for each image captured (m_SavedImage is the one before it). */
	protected abstract void imageReady();

	/** Called on the event thread when an exposure gave no image. */
	protected abstract void imageMissed();

	/** Title: the patient and the state of the sensor. */
	protected void setDialogTitle() {
		String state = !m_bInitialized ? "Sensor closed" : m_bWaitExp ? "Ready for exposure" : m_bWaitReady ? "Reading image" : "Sensor open";
		String patient = m_CPatient != null ? m_CPatient.getLastName() + ", " + m_CPatient.getFirstName() : "";
		setTitle(patient + " - " + state);
		m_StatusLabel.setText(state);
	}

	/** Opens the sensor, starts the MPPS step and arms the sensor for the first exposure. */
	protected void initCapture() {
		int ret = m_Wrapper.init(m_ImageType, m_ResolutionMode);
		if (ret != DidapiWrapper.OK) {
			JOptionPane.showMessageDialog(this, "The sensor did not open (" + ret + ")", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_bInitialized = true;
		if (m_MppsEnabled && m_MppsSenderThread == null) {
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy,
					m_CSeries, m_ClientWsID, m_CAe);
			m_MppsSenderThread.startThread(m_ImagingProxy);
		}
		Thread events = new Thread(this::waitForImages, "DidapiCaptureDlg events");
		events.setDaemon(true);
		events.start();
		initExp();
	}

	/** Arms the sensor for the next exposure. */
	protected void initExp() {
		m_Wrapper.prepareExposure();
		m_bWaitReady = false;
		m_bWaitExp = true;
		setDialogTitle();
	}

	private void waitForImages() {
		try {
			while (!m_bDone) {
				int event = m_Wrapper.waitEvent(200);
				if (event == DidapiWrapper.EVENT_EXPOSURE) {
					m_bWaitExp = false;
					m_bWaitReady = true;
					SwingUtilities.invokeLater(this::setDialogTitle);
				} else if (event == DidapiWrapper.EVENT_IMAGE_READY || event == DidapiWrapper.EVENT_IMAGE_MISSED) {
					m_bWaitExp = false;
					m_bWaitReady = false;
					m_CapturedData = event == DidapiWrapper.EVENT_IMAGE_READY ? m_Wrapper.getImageData() : null;
					SwingUtilities.invokeAndWait(() -> {
						if (m_CapturedData != null) {
							imageReady();
							if (m_autoCloseDialogAfterCapture && m_SavedImage != null) {
								onOK();
							}
						} else {
							imageMissed();
						}
						setDialogTitle();
					});
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DidapiCaptureDlg: capture ended", e);
		}
	}

	/**
	 * Saves the image just captured as a new image of the patient (16-bit PNG), with the plan's
	 * exposure when one is given, and shows it; it becomes m_SavedImage.
	 */
	protected void saveImage(ImageInfo imageInfo, PlanImage planImage) {
		short[] data = m_CapturedData;
		if (data == null) {
			return;
		}
		try {
			int width = m_Wrapper.getImageWidth();
			int height = m_Wrapper.getImageHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
			short[] pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
			int shift = 16 - m_Wrapper.getBitsStored();
			for (int i = 0; i < pixels.length && i < data.length; i++) {
				pixels[i] = (short) ((data[i] & 0xffff) << shift);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			byte[] arrImage = png.toByteArray();

			RxDateTime now = RxTimeTools.getRxDateTime();
			imageInfo.setPatientID(m_CPatient.getPersonID());
			imageInfo.setImageType(m_ImageType);
			imageInfo.setImageSource(1);
			imageInfo.setImageFormat("png");
			imageInfo.setBitDepth(16);
			imageInfo.setImageSize(arrImage.length);
			imageInfo.setImageDate(now.m_Date);
			imageInfo.setImageTime(now.m_Time);
			if (m_CUser != null) {
				imageInfo.setOperatorID(m_CUser.getPersonID());
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
			}
			CImage cimage = new CImage(imageInfo, arrImage);
			cimage = m_ImagingProxy.insertImage(m_CPatient, m_CStudy, cimage, null, arrImage, m_ClientWsID, false, false, null);
			if (planImage != null) {
				// the plan's exposure is taken by the image
				PlanImage oldImage = new PlanImage(planImage);
				planImage.setImageID(cimage.getImageID());
				planImage.setExposureDate(now.m_Date);
				planImage.setExposureTime(now.m_Time);
				m_ImagingProxy.updatePlanImage(oldImage, planImage);
			}
			CDecodedImage saved = new CDecodedImage(cimage);
			saved.setImage(image);
			saved.rotateAndRegen(imageInfo.getRotationAngle());
			m_SavedImage = saved;
			m_PreviewPanel.setPreviewImage(saved);
		} catch (Throwable e) {
			String msg = "Failed to save the image. Patient ID: " + m_CPatient.getPersonID() + "\n" + e;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Puts the image (the saved one when null) into the slot of the study: a study image row on
	 * the server, and the image in the slot.
	 *
	 * @param position the image's place among the slot's images
	 * @return false when the row could not be stored
	 */
	protected boolean addSavedImageToStudy(CDecodedImage cdimage, CStudy cstudy, CTemplateImage slot, int position) {
		CDecodedImage image = cdimage != null ? cdimage : m_SavedImage;
		if (image == null || cstudy == null || slot == null) {
			return false;
		}
		try {
			RxDateTime now = RxTimeTools.getRxDateTime();
			StudyImage row = new StudyImage();
			row.setImageID(image.getImageID());
			if (m_CUser != null) {
				row.setUpdatedBy(m_CUser.getPersonID());
			}
			row.setUpdatedDate(now.m_Date);
			row.setUpdatedTime(now.m_Time);
			row = m_ImagingProxy.insertStudyImage(row);
			CStudyImage studyImage = new CStudyImage(row);
			studyImage.setCDecodedImage(image);
			slot.getCStudyImages().add(Math.min(Math.max(position, 0), slot.getCStudyImages().size()), studyImage);
			return true;
		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("Failed to add the image to the study.\n" + e, true);
			JOptionPane.showMessageDialog(this, "Failed to add the image to the study", RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** Closes the sensor and the dialog. */
	protected void done() {
		m_bDone = true;
		if (m_bInitialized) {
			m_Wrapper.abortExposure();
			m_Wrapper.close();
			m_bInitialized = false;
		}
		dispose();
	}

	/** Opens the sensor once the dialog shows. */
	protected class DCaptureAdapter extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent e) {
			initCapture();
		}
	}

	/** Shows the image captured last, scaled into the panel. */
	protected class PreviewPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private CDecodedImage m_Image;

		public PreviewPanel() {
			setBackground(Color.BLACK);
			setPreferredSize(new Dimension(400, 500));
		}

		public void setPreviewImage(CDecodedImage image) {
			m_Image = image;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			BufferedImage image = m_Image != null ? m_Image.getDisplayImage(false) : null;
			if (image == null && m_Image != null) {
				image = m_Image.getImage();
			}
			if (image != null) {
				double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
				int w = (int) (image.getWidth() * scale);
				int h = (int) (image.getHeight() * scale);
				g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
			}
		}
	}
}
