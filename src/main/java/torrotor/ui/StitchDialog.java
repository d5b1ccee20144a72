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
import javax.swing.JScrollPane;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import valroro.types.CWorklistEntry;

/**
 * The stitching dialog: lists the patient's volumes, those to be stitched checked. A stitch run is
 * the static m_StitchThread, which the module starts after the dialog has closed; its result code
 * (below 0: try again) and the saved image are read afterwards.
 */
public class StitchDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public static Thread m_StitchThread;
	public static int m_StitchReturnCode;

	private final LinkedList<JCheckBox> m_Boxes = new LinkedList<JCheckBox>();
	private CImage m_SavedImage;

	public StitchDialog(I3DImagingServices module, JFrame frame, LinkedList<ImageInfo> ctImages, JComboBox<String> comboImageList, CPatient cpatient,
			CUser cuser, CWorklistEntry worklistEntry, int deviceID, LinkedList<Integer> imagesToOpen, boolean vertical) {
		super(frame, "Stitch volumes", true);
		m_StitchThread = null;
		m_StitchReturnCode = 0;

		JPanel list = new JPanel(new GridLayout(0, 1));
		if (ctImages != null) {
			for (ImageInfo info : ctImages) {
				if (info.getImageType() != 5)
					continue;
				JCheckBox box = new JCheckBox(info.getImageDate() + " " + info.getImageTime() + "  (" + info.getImageID() + ")",
						imagesToOpen != null && imagesToOpen.contains(info.getImageID()));
				m_Boxes.add(box);
				list.add(box);
			}
		}
		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
		String patient = cpatient == null ? "" : cpatient.getLastName() + ", " + cpatient.getFirstName() + " - ";
		top.add(new JLabel(patient + (vertical ? "vertical" : "horizontal") + " stitching of the checked volumes"), BorderLayout.NORTH);

		JButton close = new JButton("Close");
		close.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}

	/** The stitched image, once a stitch run has saved it; else null. */
	public CImage getSavedImage() {
		return m_SavedImage;
	}
}
