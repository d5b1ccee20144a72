package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import belsatec.uikit.RxDialog;
import sellemex.iclient.I3DImagingServices;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;

/**
 * Fits an intraoral scan (STL, PLY or OBJ model) to the volume: the model becomes a dental model
 * overlay of the image in view, in the volume's coordinates, and the model listeners are told.
 */
public class STLImportDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** The manufacturer under which fitted surface models are kept among the implants. */
	public static final String SURFACE_MANUFACTURER = "Surface";

	/** Overlay type of a dental model. */
	static final int DENTAL_MODEL = 4;

	private final ActionController m_ActionController;
	private final CImage m_CImage;

	public STLImportDialog(I3DImagingServices module, ActionController actionController, RendererPanelRT rendererPanel,
			ImageController imageController, CImage cimage, Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		m_ActionController = actionController;
		m_CImage = cimage;
		m_OutermostPanel.add(new JLabel("Choose the scan (STL, PLY or OBJ) to fit to the volume."), BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	/** Adds the model of the file to the image as a dental model overlay; false if it cannot be read. */
	public boolean fitModel(File file) throws IOException {
		String name = file.getName();
		String format = name.substring(name.lastIndexOf('.') + 1);
		CImage model = RxVersionConverter.loadCImageFromOrigFile(Files.readAllBytes(file.toPath()), null, format, DENTAL_MODEL, file);
		if (model == null)
			return false;
		for (CSurfaceOverlay overlay : model.getCSurfaceOverlays()) {
			overlay.setImageID(m_CImage.getImageID());
			overlay.getSurfaceOverlay().setImageID(m_CImage.getImageID());
			overlay.getSurfaceOverlay().setOriginalFile(name);
			m_CImage.addSurfaceOverlay(overlay);
		}
		m_ActionController.fireModelChanges();
		return true;
	}

	@Override
	protected void onOK() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("STL, PLY, OBJ", "stl", "ply", "obj"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			if (!fitModel(chooser.getSelectedFile())) {
				JOptionPane.showMessageDialog(this, "The model cannot be read", getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.onOK();
	}
}
