/*
 * Shows a modal dialog that previews a video capture device and lets the user freeze a frame and
 * store it for the patient through the imaging proxy. The constructor builds the UI first and then
 * starts monitoring, because startMonitoring adds the device's monitor component to the preview
 * panel and sizes it using the OK button. Freeze disables the capture source and hands its last
 * frame to PreviewPanel. Save encodes that frame as JPEG, inserts it, adds it to m_Images and the
 * thumbnail list, then resumes. Setup and closing both close the processor.
 */
package renvitec.cam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.control.MonitorControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageList;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * This class creates a dialog with a frame preview panel 
 */
public class IntraCamDlg extends RxDialog
{
	private final IImagingProxy m_ImagingProxy;
	private final CPatient m_CPatient;
	private final CUser m_CUser;
	private final int m_ClientWsID;
	private Rectangle m_RectBounds;
	private PreviewPanel m_VideoPanel;

	private JButton m_ButtonSetup;
	private JButton m_ButtonFreeze;
	private JButton m_ButtonResume;
	private JButton m_ButtonSave;

	private final ImageList m_ImageList = new ImageList();
	final private static int IMAGE_CELL_WIDTH  = 300;
	final private static int IMAGE_CELL_HEIGHT = 225;
	private final static int INITIAL_CAPACITY = 20;
	/**
	 * Each saved frame is appended here; getImages returns this same list, so callers also see
	 * frames saved later.
	 */
	private final ArrayList<CDecodedImage> m_Images = new ArrayList<>(INITIAL_CAPACITY);
	private final int m_UnsavedID = -1;

	// JMF configuration params
	private Processor    m_Processor  = null;
	private DataSink     m_DataSink   = null;
	private Component    m_Monitor    = null;
	private MonitorCDS   m_DataSource = null;
	private Vector       m_VideoDevices = null;
	/**
	 * Static, so the device confirmed in Setup carries over to every later dialog in the same JVM;
	 * it changes only when a Setup choice is accepted.
	 */
	private static String m_DefaultDevice = null;

	/**
	 * Constructor
	 * 
	 * @param frameOwner
	 */
	public IntraCamDlg(Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient, CUser cuser, int clientWsID)
	{
		super(frameOwner, title, true);

		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_ClientWsID = clientWsID;

		pack();

		// Fits the dialog 4 pixels inside the owner on each side: an owner at 0,0 sized 1024x768
		// gives 4,4 and 1016x760. These bounds also drive the preview centring in startMonitoring.
		m_RectBounds = new Rectangle(frameOwner.getBounds());
		m_RectBounds.width  -= 8;
		m_RectBounds.x      += 4;
		m_RectBounds.height -= 8;
		m_RectBounds.y      += 4;
		setBounds(m_RectBounds);

		// Must run before startMonitoring, which needs m_VideoPanel and the OK button set up here.
		create_GUI();

		m_VideoDevices = CaptureUtil.getVideoDevices();
		// With no device the dialog still opens, but m_DataSource stays null and Setup shows a
		// warning instead of the device dialog.
		if(!m_VideoDevices.isEmpty()) {
			startMonitoring();
		} else {
			RxLogWriter.writeLogMsg("No video devices available", false);
		}
	}

	public ArrayList<CDecodedImage> getImages() {
		return m_Images;
	}

	/**
	 * UI creation
	 */
	private void create_GUI()
	{
		setLayout(new BorderLayout());

		m_VideoPanel = new PreviewPanel();

		Container contentPane = getContentPane();

		contentPane.add(m_VideoPanel, BorderLayout.CENTER);

		createOkCancelButtons();

		m_ButtonOK.setText(RxText.L_DONE);

		// Create a button panel with multiple buttons
		Action action = null;
		action = new AbstractAction(RxText.L_SETUP) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSetup();
			}
		};
		m_ButtonSetup = new JButton(action);

		action = new AbstractAction(ResImg.L_FREEZE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onFreeze();
			}
		};
		m_ButtonFreeze = new JButton(action);

		action = new AbstractAction(ResImg.L_RESUME) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onResume();
			}
		};
		m_ButtonResume = new JButton(action);
		// Resume and Save start disabled; onFreeze and onResume switch Freeze, Resume and Save
		// together, so only the controls that fit the live or frozen state are enabled.
		m_ButtonResume.setEnabled(false);

		action = new AbstractAction(RxText.L_SAVE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSave();
			}
		};
		m_ButtonSave = new JButton(action);
		m_ButtonSave.setEnabled(false); // until freeze

		JComponent[] buttons = new JComponent[] {m_ButtonSetup, null, m_ButtonFreeze, m_ButtonResume, null, m_ButtonSave, null, m_ButtonOK};

		JPanel panel = PanelFactory.createButtonPanel(buttons);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		contentPane.add(panel, BorderLayout.SOUTH);

		// Saved frames appear as 300x225 thumbnails in a column on the right that scrolls only
		// vertically.
		m_ImageList.setCellSize(IMAGE_CELL_WIDTH, IMAGE_CELL_HEIGHT);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(m_ImageList);
		sp.setAlignmentX(0.0f);
		sp.setAlignmentY(0.0f);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		contentPane.add(sp, BorderLayout.EAST);
	}

	/**
	 * Adjust capture device params
	 */
	private final void onSetup()
	{
		// The source is disabled while the setup dialog is shown.
		if(m_DataSource != null && m_VideoDevices != null && !m_VideoDevices.isEmpty()) {
			m_DataSource.setEnabled(false);
			CamSetupDlg setupDlg = new CamSetupDlg((Frame)getOwner(), m_ButtonSetup, 
					CaptureUtil.getDeviceNames(m_VideoDevices), m_DefaultDevice);
			setupDlg.setVisible(true);
			// A return value of 0 is taken as acceptance; otherwise the previous device is kept.
			// Monitoring is restarted either way, with a new data source.
			if(setupDlg.getReturnValue()==0) {
				m_DefaultDevice = setupDlg.getSelectedDevice();
			}
			startMonitoring();
		} else {
			JOptionPane.showMessageDialog(this, "No video devices available",
					getTitle(), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Freeze
	 */
	private final void onFreeze()
	{
		// we have a paused image
		try {
			// The source is disabled before its last frame is read, so the still that is shown,
			// and later saved, is the frame returned after capture stopped.
			m_DataSource.setEnabled(false);
			m_ButtonFreeze.setEnabled(false);
			m_ButtonResume.setEnabled(true);
			m_ButtonSave.setEnabled(true);

			BufferedImage image = m_DataSource.getLastImage();
			m_VideoPanel.setImage(image);
			repaint();
		} catch(Throwable e) {
			System.out.println("Failed to stop DS\n" + e);
		}
	}

	/**
	 * Resume
	 */
	private final void onResume()
	{
		try {
			m_DataSource.setEnabled(true);
			m_ButtonFreeze.setEnabled(true);
			m_ButtonResume.setEnabled(false);
			m_ButtonSave.setEnabled(false);
			// Clearing the panel image stops the still from being painted and makes onSave store
			// nothing until the next freeze.
			m_VideoPanel.setImage(null);
			repaint();
		} catch(Throwable e) {
			System.out.println("Failed to resume DS\n" + e);
		}
	}

	/**
	 * Save captured image
	 */
	private final void onSave()
	{
		// Save works on the frozen still held by the panel; if there is none, nothing is stored,
		// but the dialog still resumes.
		BufferedImage image = m_VideoPanel.getImage();
		if(image != null) {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setBitDepth(ImageTools.getBitDepth(image));
			// The same format string is used below to encode the bytes, so the declared format and
			// the actual format match.
			imageInfo.setImageFormat("jpg");
			imageInfo.setPatientID(m_CPatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setImageType(4);
			imageInfo.setImageSource(2);

			LinkedList imageParams = null;
			new LinkedList<>();

			try {
				byte[] arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
				CImage capturedImage = new CImage(imageInfo, arrImage);
				capturedImage.replaceAttribute(23, m_CUser.getPersonID());
				imageInfo.setOperatorID(m_CUser.getPersonID());

				boolean returnData = false; // do not return the data
				CStudy cstudy = null;
				// Inserted with no study; the returned record is wrapped together with the
				// in-memory frame and shown in the thumbnail list.
				capturedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy,
						capturedImage, null, arrImage, m_ClientWsID, false, false, null);

				CDecodedImage cdimage = new CDecodedImage(capturedImage);
				cdimage.setImage(image);
				m_Images.add(cdimage);
				m_ImageList.setImages(m_Images);
			} catch(Throwable e) {
				// A failure in encoding or in the proxy leaves m_Images unchanged and is reported
				// to the user; the resume below still runs.
				JOptionPane.showMessageDialog(this, "Failed to save image\n" + e.getMessage(),
						ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
			}
		}
		onResume();
	}

	@Override
	protected final void onCancel()
	{
		closeDlg();
	}

	@Override
	protected final void onOK()
	{
		closeDlg();
	}

	@Override
	protected int getHelpCode() {
		return 421;
	}

	/**
	 * OK and Cancel both end here. Images already saved stay stored, because each one was inserted
	 * when Save was pressed.
	 */
	private void closeDlg() {
		if(m_Processor != null) {
			m_Processor.close();
			m_Processor = null;
		}
		dispose();
	}

	/**
	 * Connects to the selected capture device and shows its monitor stream in the preview panel
	 */
	private void startMonitoring()
	{
		// Tears down the previous pipeline and monitor component, so that switching devices in
		// Setup does not leave two previews in the panel.
		if(m_Processor != null) {
			m_Processor.stop();
			m_Processor.close();
		}
		if(m_Monitor != null) {
			m_VideoPanel.remove(m_Monitor);
			m_Monitor = null;
		}

		final AudioFormat af = null;
		final VideoFormat vf = null;
		m_DataSource = CaptureUtil.getCaptureDS(m_VideoDevices, m_DefaultDevice);
		if(m_DataSource != null) {
			String outputType = "video.x_msvideo";
			FileTypeDescriptor ftd = new FileTypeDescriptor(outputType);

			Format[] formats = null;
			if(af != null && vf != null) {
				formats = new Format[] {
						new AudioFormat(null),
						new VideoFormat(null)
				};
			}
			// af is a null constant, so the processor is asked for a single video track of any
			// encoding, in an AVI file type.
			if(af == null) {
				formats = new Format[] { new VideoFormat(null) };
			}

			ProcessorModel pm = new ProcessorModel(m_DataSource, formats, ftd);

			// Create and realize the processor
			try {
				// If creating or realizing the processor fails, the source is disconnected and no
				// monitor is shown.
				m_Processor = Manager.createRealizedProcessor(pm);
			} catch(Throwable me) {
				RxLogWriter.writeLogMsg("CamDlg: createRealizedProcessor() failed", me);
				System.err.println(me);
				m_DataSource.disconnect();
				return;
			}

			// The live preview comes from the source's MonitorStream control; without that control
			// the panel stays empty.
			MonitorControl mc = (MonitorControl)m_DataSource.getControl("MonitorStream");
			if(mc != null) {
				m_VideoPanel.setBorder(null);
				m_Monitor = mc.getControlComponent();
				m_VideoPanel.add(m_Monitor);
				mc.setEnabled(true);

				// Centres the monitor in the space left of the thumbnail column and above about
				// three button heights. Bounds of 1016x760, a 640x480 monitor and 26-pixel buttons
				// give cw 708 and ch 682, so the borders are 34 left and right and 101 top and
				// bottom. A negative vertical gap is clamped to 0. A monitor with zero width, or
				// one at least cw wide, gets no border.
				int cw = m_RectBounds.width - IMAGE_CELL_WIDTH - 8;
				int vw = m_Monitor.getWidth();
				int ch = m_RectBounds.height - 3*m_ButtonOK.getHeight();
				int vh = m_Monitor.getHeight();
				if(cw > 0 && vw > 0 && cw > vw) {  // don't adjust if too big for screen
					int deltaX = (cw - vw)/2;
					int deltaY = (ch - vh)/2;
					if(deltaY < 0) {
						deltaY = 0;
					}
					m_VideoPanel.setBorder(BorderFactory.createEmptyBorder(deltaY, deltaX, deltaY, deltaX));
				}
			}
		}
	}

	/**
	 * The only purpose of next class is to override 'paintComponent' method and display static image,
	 * if any, instead of the video from the capture device
	 */
	protected class PreviewPanel extends JPanel
	{
		private BufferedImage m_Image;
		private Insets        m_Insets;

		/**
		 * Constructor
		 */
		public PreviewPanel()
		{
			super();
			setAlignmentX(0.0f);
			setAlignmentY(0.0f);
			setLayout(new BorderLayout());
		}

		/**
		 * 
		 * @param image
		 */
		public void setImage(BufferedImage image)
		{
			// Insets are captured together with the image, so the still is drawn just inside the
			// centring border; m_Insets is read only while m_Image is non-null, which means after
			// this method has set both.
			m_Image = image;
			m_Insets = getInsets();
		}

		public BufferedImage getImage()
		{
			return m_Image;
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if(m_Image != null) {
				g.drawImage(m_Image, m_Insets.left, m_Insets.top, m_Image.getWidth(), m_Image.getHeight(), this);
			}
		}
	};
}
