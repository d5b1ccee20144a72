/*
 * The constructor lists the volumes, onStitch hands the checked ones to a worker, and stitch
 * computes a common bounding box, copies each volume's rows into one short array and inserts the
 * result through the module. State is shared through the two static fields, which each
 * construction resets, and through m_SavedImage, which the worker writes and getSavedImage reads.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

/**
 * The stitching dialog: lists the patient's volumes, those to be stitched checked. "Stitch" makes
 * the static m_StitchThread, which the module starts after the dialog has closed: it reads the
 * checked volumes and places them in one volume by their fields of view (params 601, 602 and 603,
 * the centre in mm; a later volume covers an earlier one where they overlap), saved as a new image.
 * Its result code (below 0: try again) and the saved image are read afterwards.
 */
public class StitchDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until Stitch is pressed with at least two volumes checked; Close sets it back to null,
	 * so a null thread after the dialog hides means there is nothing to run.
	 */
	public static Thread m_StitchThread;
	/**
	 * 0 on success or before any run, -1 when stitch threw in the worker.
	 */
	public static int m_StitchReturnCode;

	private final I3DImagingServices m_Module;
	/**
	 * m_Boxes and m_Infos are parallel, index i of one belonging to index i of the other, and
	 * onStitch relies on this.
	 */
	private final LinkedList<JCheckBox> m_Boxes = new LinkedList<JCheckBox>();
	private final LinkedList<ImageInfo> m_Infos = new LinkedList<ImageInfo>();
	private CImage m_SavedImage;

	public StitchDialog(I3DImagingServices module, JFrame frame, LinkedList<ImageInfo> ctImages, JComboBox<String> comboImageList, CPatient cpatient,
			CUser cuser, CWorklistEntry worklistEntry, int deviceID, LinkedList<Integer> imagesToOpen, boolean vertical) {
		super(frame, "Stitch volumes", true);
		m_Module = module;
		m_StitchThread = null;
		m_StitchReturnCode = 0;

		JPanel list = new JPanel(new GridLayout(0, 1));
		if (ctImages != null) {
			for (ImageInfo info : ctImages) {
				// Only images of type 5 are listed; a box starts checked when its image ID is in
				// imagesToOpen.
				if (info.getImageType() != 5)
					continue;
				JCheckBox box = new JCheckBox(info.getImageDate() + " " + info.getImageTime() + "  (" + info.getImageID() + ")",
						imagesToOpen != null && imagesToOpen.contains(info.getImageID()));
				m_Boxes.add(box);
				m_Infos.add(info);
				list.add(box);
			}
		}
		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
		String patient = cpatient == null ? "" : cpatient.getLastName() + ", " + cpatient.getFirstName() + " - ";
		top.add(new JLabel(patient + (vertical ? "vertical" : "horizontal") + " stitching of the checked volumes"), BorderLayout.NORTH);

		JButton stitch = new JButton("Stitch");
		stitch.addActionListener(e -> onStitch());
		JButton close = new JButton("Close");
		close.addActionListener(e -> {
			m_StitchThread = null;
			setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(stitch);
		buttons.add(close);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}

	private void onStitch() {
		LinkedList<ImageInfo> checked = new LinkedList<ImageInfo>();
		for (int i = 0; i < m_Boxes.size(); i++)
			if (m_Boxes.get(i).isSelected())
				checked.add(m_Infos.get(i));
		// With fewer than two volumes checked the dialog stays open, shows a hint and creates no
		// thread.
		if (checked.size() < 2) {
			JOptionPane.showMessageDialog(this, "Check at least two volumes.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		m_StitchReturnCode = 0;
		// The work runs off the event thread, so the error message is posted back to it with
		// invokeLater.
		m_StitchThread = new Thread(() -> {
			try {
				m_SavedImage = stitch(checked);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Stitching failed", e);
				m_StitchReturnCode = -1;
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Stitching failed: " + e.getMessage(), getTitle(),
						JOptionPane.ERROR_MESSAGE));
			}
		}, "Stitching");
		setVisible(false);
	}

	private CImage stitch(LinkedList<ImageInfo> infos) throws Exception {
		LinkedList<CImage> volumes = new LinkedList<CImage>();
		// The first volume's voxel size becomes the grid step; a volume with any other size aborts
		// the run.
		int voxel = infos.getFirst().getPixelSize();
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (ImageInfo info : infos) {
			CImage volume = m_Module.readImageDataForStitching(info);
			if (volume == null || volume.getRawImage() == null)
				throw new Exception("Volume " + info.getImageID() + " could not be read");
			if (info.getPixelSize() != voxel)
				throw new Exception("The volumes differ in voxel size");
			RawImage raw = volume.getRawImage();
			int[] size = { raw.getWidth(), raw.getHeight(), raw.getNumFrames() };
			// For axis a, param 601 + a times 1000 is the centre and size * voxel / 2 the half
			// extent, so both must share the voxel size's unit; min and max grow until they cover
			// every volume.
			for (int a = 0; a < 3; a++) {
				double centre = volume.getDoubleParam(601 + a) * 1000;
				min[a] = Math.min(min[a], centre - size[a] * voxel / 2.0);
				max[a] = Math.max(max[a], centre + size[a] * voxel / 2.0);
			}
			volumes.add(volume);
		}
		// Example: voxel 200, and two volumes 100 voxels wide with params 0 and 10, give centres 0
		// and 10000 and extents -10000..10000 and 0..20000, so min is -10000, max is 20000 and nx
		// = 30000 / 200 = 150.
		int nx = (int) Math.round((max[0] - min[0]) / voxel), ny = (int) Math.round((max[1] - min[1]) / voxel);
		int nz = (int) Math.round((max[2] - min[2]) / voxel);
		short[][] data = new short[nz][nx * ny];
		for (CImage volume : volumes) {
			RawImage raw = volume.getRawImage();
			short[][] src = raw.getData16();
			int w = raw.getWidth(), h = raw.getHeight(), d = raw.getNumFrames();
			// The volume's corner offset in voxels within the new grid; in the example x0 is 0 for
			// the first volume and (10000 - 10000 + 10000) / 200 = 50 for the second.
			int x0 = (int) Math.round((volume.getDoubleParam(601) * 1000 - w * voxel / 2.0 - min[0]) / voxel);
			int y0 = (int) Math.round((volume.getDoubleParam(602) * 1000 - h * voxel / 2.0 - min[1]) / voxel);
			int z0 = (int) Math.round((volume.getDoubleParam(603) * 1000 - d * voxel / 2.0 - min[2]) / voxel);
			// Copies w voxels per row, with volumes taken in list order, so the later volume wins
			// where two overlap.
			for (int z = 0; z < d; z++)
				for (int y = 0; y < h; y++)
					System.arraycopy(src[z], y * w, data[z0 + z], (y0 + y) * nx + x0, w);
		}
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(voxel);
		CImage stitched = new CImage(info, null, null);
		for (int a = 0; a < 3; a++) {
			ImageParam centre = new ImageParam();
			centre.setParamNumber(601 + a);
			// Back to the param's scale, (min + max) / 2 / 1000, which gives 5 in the example:
			// midway between 0 and 10.
			centre.setDoubleValue((min[a] + max[a]) / 2000);
			stitched.addImageParam(centre);
		}
		RawImage raw = new RawImage(nx, ny, nz, data, null);
		stitched.setRawImage(raw);
		PMDcmTools.addWorkstationInfo(stitched);
		// The result of insertImage is taken into the image by updateContents; the raw image is
		// then set again so the returned image holds the stitched voxels.
		stitched.updateContents(m_Module.insertImage(stitched));
		stitched.setRawImage(raw);
		return stitched;
	}

	/** The stitched image, once a stitch run has saved it; else null. */
	public CImage getSavedImage() {
		return m_SavedImage;
	}
}
