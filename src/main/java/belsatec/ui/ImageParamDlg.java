/*
 * Loads a DICOM file into a decoded image at construction, replaces the image type, pixel size and
 * description when they are given, and lays out a two-column table of the values. A read failure
 * or a file without an image shows an error row and leaves OK disabled. The caller shows the
 * dialog, then reads getReturnValue and getImage; resetImage lets it drop the image afterwards.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

/**
 * The DICOM import dialog: reads the file and shows the patient and image values it holds beside
 * the patient it is imported for. "OK" ends with return value 0 and leaves the image to the caller,
 * "Cancel" with 1. A given image type (0 or more) and pixel size (above 0) replace the file's.
 */
public class ImageParamDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private CDecodedImage m_Image;
	private int m_ReturnValue = 1;
	/** Set by an import dialog that took the image's values from an XML file rather than from the DICOM file. */
	protected boolean m_XMLFileImported = false;
	/** The CAD/CAM case (folder or zip) an import dialog takes its values from. */
	protected String m_CadCamDirFile;

	public ImageParamDlg(Frame owner, String title, File file, boolean modal, IImagingProxy imagingProxy, CPatient cpatient, CUser cuser, int deviceID,
			boolean editOnly, boolean askStudy, int imageType, CStudy cstudy, double pixelSizeMM, CWorklistEntry worklistEntry, boolean anonymize,
			String description, int toothMask, boolean keepOriginal, int rotation, IDicomServices dicomServices) {
		super(owner, title, modal);
		String error = null;
		try {
			// A passed service that is a DcmImage is reused; any other service, null included, is
			// replaced by a new reader.
			DcmImage dcm = dicomServices instanceof DcmImage ? (DcmImage) dicomServices : new DcmImage();
			dcm.loadFile(file);
			m_Image = dcm.getCDImage();
			if (m_Image == null)
				error = "The file holds no image.";
			else
				applyGiven(m_Image.getCImage(), imageType, pixelSizeMM, description);
			// The table is built even when the file holds no image, so the user still sees the
			// file and the patient.
			build(file, cpatient, dcm.getPatient(), error);
		} catch (Exception e) {
			// An exception part-way through discards any image already read, so OK stays disabled.
			m_Image = null;
			build(file, cpatient, null, "The file cannot be read: " + e.getMessage());
		}
	}

	private static void applyGiven(CImage cimage, int imageType, double pixelSizeMM, String description) {
		if (imageType >= 0)
			cimage.getImageInfo().setImageType(imageType);
		// Zero or a negative size keeps the file's value; otherwise the size is stored times 1000
		// and rounded, so 0.085 becomes 85.
		if (pixelSizeMM > 0)
			cimage.getImageInfo().setPixelSize((int) Math.round(pixelSizeMM * 1000));
		// A null description leaves the attribute unchanged.
		if (description != null)
			cimage.replaceAttribute(2, description);
	}

	private void build(File file, CPatient target, CPatient inFile, String error) {
		// Zero rows with two columns lets the grid grow by one row for each name-value pair.
		JPanel values = new JPanel(new GridLayout(0, 2, 8, 2));
		values.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		row(values, "File", file == null ? "" : file.getName());
		row(values, "Patient", target == null ? "" : target.getLastName() + ", " + target.getFirstName() + " (" + target.getDispID(0) + ")");
		// The file's patient is shown only when the reader returned one, under the target patient
		// for comparison.
		if (inFile != null)
			row(values, "Patient in the file", inFile.getLastName() + ", " + inFile.getFirstName() + " (" + inFile.getDispID(0) + ")");
		if (m_Image != null) {
			ImageInfo info = m_Image.getCImage().getImageInfo();
			row(values, "Image type", Integer.toString(info.getImageType()));
			row(values, "Date and time", info.getImageDate() + " " + info.getImageTime());
			RawImage raw = m_Image.getCImage().getRawImage();
			// The size row reads width x height x frames, for example 1000 x 800 x 1.
			if (raw != null)
				row(values, "Size", raw.getWidth() + " x " + raw.getHeight() + " x " + raw.getNumFrames());
			row(values, "Pixel size (mm)", Double.toString(m_Image.getCImage().getPixelSize_mm()));
		}
		if (error != null)
			row(values, "Error", error);

		JButton ok = new JButton("OK");
		// OK is offered only when there is an image to hand over.
		ok.setEnabled(m_Image != null);
		ok.addActionListener(e -> close(0));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close(1));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(values, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Closing the window from its frame disposes it without touching the return value, so the
		// value stays 1, as for Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private static void row(JPanel panel, String name, String value) {
		panel.add(new JLabel(name));
		panel.add(new JLabel(value == null ? "" : value));
	}

	/**
	 * The return value is set before dispose, so a modal caller resumes and reads it.
	 */
	private void close(int returnValue) {
		m_ReturnValue = returnValue;
		dispose();
	}

	/** 0 when the import was accepted, else 1. */
	public int getReturnValue() {
		return m_ReturnValue;
	}

	public CDecodedImage getImage() {
		return m_Image;
	}

	/**
	 * After this, getImage returns null, but the return value is kept.
	 */
	public void resetImage() {
		m_Image = null;
	}

	public boolean hasXMLFileBeenImported() {
		return m_XMLFileImported;
	}

	public void setCadCamDirFile(String cadCamDirFile) {
		m_CadCamDirFile = cadCamDirFile;
	}
}
