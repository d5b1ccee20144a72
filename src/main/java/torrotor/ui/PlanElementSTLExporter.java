/*
 * Writes the surface overlays of a CImage as STL files. The static export writes one file per
 * overlay that has both vertices and indices. The nested dialog asks for a target folder, runs
 * that export on its ImageController's image, and reports either the number of files or the I/O
 * error.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import belsatec.uikit.RxDialog;
import ralradex.iserver.IBaseProxy;
import sellemex.iclient.I3DImagingServices;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import torrotor.module.ImageController;
import torrotor.renderer.RendererPanelRT;

/** Exports the plan's surface elements (the models placed in the volume) as STL files. */
public class PlanElementSTLExporter {

	/** Writes each surface overlay of the image that has its geometry as overlay_<ID>.stl into the folder; returns the files. */
	public static LinkedList<File> exportSurfaceOverlays(CImage cimage, File folder) throws IOException {
		LinkedList<File> files = new LinkedList<File>();
		// A null image or a null overlay list gives an empty list rather than null.
		if (cimage == null || cimage.getCSurfaceOverlays() == null)
			return files;
		for (CSurfaceOverlay overlay : cimage.getCSurfaceOverlays()) {
			// Overlays without vertices or indices are skipped, so the returned list can be
			// shorter than the overlay list.
			if (overlay.getVerticesAsPoint3f() == null || overlay.getAllIndices() == null)
				continue;
			// The file name depends only on the overlay ID, so two overlays with the same ID map
			// to the same path.
			File file = new File(folder, "overlay_" + overlay.getId() + ".stl");
			StlFileWriter.writeSTL(overlay.getVerticesAsPoint3f(), null, overlay.getAllIndices(), file);
			files.add(file);
		}
		return files;
	}

	/** Asks for the folder and exports the plan elements of the image in view. */
	public static class Dialog extends RxDialog {

		private static final long serialVersionUID = 1L;

		private final ImageController m_ImageController;

		public Dialog(I3DImagingServices module, ImageController imageController, RendererPanelRT rendererPanel, IBaseProxy baseProxy,
				int deviceID) {
			super(GuideOrder.owner(module), "Export plan elements as STL", true);
			m_ImageController = imageController;
			m_OutermostPanel.add(new JLabel("The models of the plan are written as STL files into a folder."), BorderLayout.CENTER);
			addOkCancelPanel();
			pack();
		}

		@Override
		protected void onOK() {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Cancelling the folder chooser returns without closing the dialog, so the user can
			// choose again.
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			try {
				int n = exportSurfaceOverlays(m_ImageController.getCImage(), chooser.getSelectedFile()).size();
				JOptionPane.showMessageDialog(this, n + " STL files written", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			super.onOK();
		}
	}
}
