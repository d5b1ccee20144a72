/*
 * The dialog is built once from the images, patient, study and storage AE. Send runs a worker
 * thread: each image is written by DcmImage.saveImage under a numbered base path in a fresh
 * temporary folder, every file it returns goes into one SetOfDicomFiles, and StorageSOPClassSCU
 * sends the set, reporting progress to a handler whose last counts become the status text. The
 * folder is deleted in finally whatever the outcome, and the status and the Send button are
 * updated back on the event thread.
 */
package torrotor.dicom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.StorageSOPClassSCU;

import belsatec.imodule.IRxApplication;
import ralradex.iserver.IBaseProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.typesg.DicomAe;
import valroro.service.DcmImage;

/**
 * Sends 3D images (a volume as its slices, surface models as their own objects) to the storage
 * AE: lists the images and the AE; "Send" writes them as DICOM files in a temporary folder and
 * stores them there with C-STORE (PixelMed's storage SCU).
 */
public class DicomStorage3DDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private final CPatient m_CPatient;
	private final CDicomAe m_StorageAE;
	private final String m_ClientAeTitle;
	private final LinkedList<CDecodedImage> m_Images;
	private final CStudy m_CStudy;
	private final JLabel m_Status = new JLabel(" ");
	private final JButton m_Send = new JButton("Send");

	public DicomStorage3DDlg(IRxApplication app, Component parent, IBaseProxy baseProxy, IImagingProxy imagingProxy, CPatient cpatient, CUser cuser,
			CDicomAe storageAE, String clientAeTitle, LinkedList<CDecodedImage> cdimages, CStudy cstudy) {
		super(app.getMainFrame(), "DICOM storage", true);
		m_CPatient = cpatient;
		m_StorageAE = storageAE;
		m_ClientAeTitle = clientAeTitle;
		m_Images = cdimages;
		m_CStudy = cstudy;

		// A null storage AE or a null AE inside it gives null here, which keeps Send disabled
		// below, so send never gets a null AE.
		DicomAe ae = storageAE == null ? null : storageAE.getAe();
		String aeText = ae == null ? "No storage AE" : ae.getAeTitle() + " at " + ae.getHostName() + ":" + ae.getPortNumber();
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (CDecodedImage cdimage : cdimages) {
			model.addElement("Image " + cdimage.getImageInfo().getImageID() + ", type " + cdimage.getImageType() + "/"
					+ cdimage.getImageInfo().getImageSubType() + ", " + cdimage.getImageInfo().getImageDate());
		}
		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
		top.add(new JLabel("Storage AE: " + aeText + "   (calling AE " + clientAeTitle + ")"), BorderLayout.NORTH);
		top.add(m_Status, BorderLayout.SOUTH);

		// Sending needs both an AE and at least one image.
		m_Send.setEnabled(ae != null && !cdimages.isEmpty());
		m_Send.addActionListener(e -> send(ae));
		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_Send);
		buttons.add(close);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JList<String>(model)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	private void send(DicomAe ae) {
		// Disabled before the worker starts so another click cannot start a second transfer; the
		// worker enables it again when it ends.
		m_Send.setEnabled(false);
		m_Status.setText("Sending...");
		Thread worker = new Thread(() -> {
			String result;
			File folder = null;
			try {
				folder = Files.createTempDirectory("dicomstorage").toFile();
				SetOfDicomFiles files = new SetOfDicomFiles();
				int n = 0;
				for (CDecodedImage cdimage : m_Images) {
					// Base paths run img1, img2 and so on; saveImage may write several files for
					// one image (a volume's slices) and returns their names, and null counts as
					// none written.
					String path = new File(folder, "img" + (++n)).getAbsolutePath();
					LinkedList<String> written = DcmImage.saveImage(m_ClientAeTitle, m_CPatient, cdimage, false, false, m_CStudy, path, null, false, true,
							null, null, 0);
					if (written != null) {
						for (String name : written)
							files.add(name);
					}
				}
				// Slot 0 holds completed and slot 1 failed; each callback overwrites them, so the
				// last report wins. An array lets the inner class update them.
				final int[] counts = new int[2];
				// The transfer happens within this constructor call; the counts are read right
				// after it returns.
				new StorageSOPClassSCU(ae.getHostName(), ae.getPortNumber(), ae.getAeTitle(), m_ClientAeTitle, files, 0,
						new MultipleInstanceTransferStatusHandler() {
							@Override
							public void updateStatus(int remaining, int completed, int failed, int warning, String sopInstanceUID) {
								counts[0] = completed;
								counts[1] = failed;
							}
						});
				// For example, 10 files with a last report of 8 completed and 2 failed gives "Sent
				// 8, failed 2 of 10 DICOM objects."
				result = counts[1] == 0 ? "Sent " + counts[0] + " of " + files.size() + " DICOM objects."
						: "Sent " + counts[0] + ", failed " + counts[1] + " of " + files.size() + " DICOM objects.";
			} catch (Exception e) {
				result = "Sending failed: " + e.getMessage();
			} finally {
				// Runs on failure too; the folder is still null if createTempDirectory threw,
				// which delete accepts.
				delete(folder);
			}
			// A final copy, since the lambda below cannot capture the reassigned result.
			final String text = result;
			SwingUtilities.invokeLater(() -> {
				m_Status.setText(text);
				m_Send.setEnabled(true);
			});
		}, "DICOM storage");
		worker.start();
	}

	/**
	 * Deletes depth-first because File.delete does not remove a directory that still holds files;
	 * failed deletions are ignored.
	 */
	private static void delete(File f) {
		if (f == null)
			return;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				delete(c);
		}
		f.delete();
	}
}
