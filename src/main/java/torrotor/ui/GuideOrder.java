/*
 * A modal RxDialog with a notes area orders a surgical guide. On OK it asks for a folder, writes
 * the order lines there as a UTF-8 text file, and only then closes through super.onOK. A cancelled
 * folder choice or a failed write keeps the dialog open. Subclasses pass their own title and
 * recipient through the protected constructor, and may override getFileName or getOrderLines to
 * change the file.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxDialog;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

/**
 * The order of a surgical guide for the implants planned in the image in view: with OK the
 * order (recipient, patient, volume, implants and the notes typed in) is written as a text file
 * into a folder the user picks.
 */
public class GuideOrder extends RxDialog {

	private static final long serialVersionUID = 1L;

	protected final I3DImagingServices m_Module;
	protected final ImageController m_ImageController;
	protected final int m_Recipient;
	protected final JTextArea m_Notes = new JTextArea(6, 40);

	public GuideOrder(I3DImagingServices module, ImageController imageController, ActionController actionController, int recipient) {
		// The owner window is derived from the module, and only when the module is a Swing
		// component.
		this(owner(module), "Guide order", module, imageController, recipient);
	}

	protected GuideOrder(Window owner, String title, I3DImagingServices module, ImageController imageController, int recipient) {
		super(owner, title, true);
		m_Module = module;
		m_ImageController = imageController;
		m_Recipient = recipient;
		m_OutermostPanel.add(new JLabel("Notes"), BorderLayout.NORTH);
		m_OutermostPanel.add(new JScrollPane(m_Notes), BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	/**
	 * A module that is not a component gives null, so the dialog then has no owner.
	 */
	static Window owner(Object module) {
		return module instanceof Component ? SwingUtilities.getWindowAncestor((Component) module) : null;
	}

	/** The name of the order file, without folder. */
	protected String getFileName() {
		CImage cimage = m_ImageController.getCImage();
		// For example, image ID 42 gives "guide_order_42.txt", and with no image the name is
		// "guide_order_0.txt", so orders for the same image reuse one name.
		return "guide_order_" + (cimage != null ? cimage.getImageID() : 0) + ".txt";
	}

	/** The lines of the order. */
	protected LinkedList<String> getOrderLines() {
		LinkedList<String> lines = new LinkedList<String>();
		CPatient patient = m_Module.getPatient();
		CImage cimage = m_ImageController.getCImage();
		lines.add("Recipient: " + m_Recipient);
		// Without a patient the line ends after "Patient: ".
		lines.add("Patient: " + (patient != null ? patient.getName(0) : ""));
		lines.add("Volume: " + (cimage != null ? cimage.getImageID() : 0));
		if (cimage != null && cimage.getImplants() != null) {
			// Each implant adds one line with its manufacturer.
			for (CImplant implant : cimage.getImplants())
				lines.add("Implant: " + implant.getImplant().getManufacturer());
		}
		lines.add("Notes: " + m_Notes.getText());
		return lines;
	}

	/** Writes the order into the folder; returns the file. */
	public File writeOrder(File folder) throws IOException {
		File file = new File(folder, getFileName());
		// Files.write replaces an existing file of the same name and writes one line per entry.
		Files.write(file.toPath(), getOrderLines(), StandardCharsets.UTF_8);
		return file;
	}

	@Override
	protected void onOK() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Cancelling the folder chooser returns without closing, so the user can retry or cancel
		// the dialog.
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			writeOrder(chooser.getSelectedFile());
		} catch (IOException e) {
			// On a write failure the message is shown and the dialog stays open.
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.onOK();
	}
}
