/*
 * Shows a public CImage list in a scrolling JTable through a three-column model; openSelectedImage
 * maps the selected row back to that list and passes that image to the module.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;

/** A table of volumes (ID, date, voxels) from which the selected one is opened in the 3D module. */
public class VolumePreview extends JPanel {

	private static final long serialVersionUID = 1L;

	public static class VolumeTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Filled by callers; the table shows changes only after a table-changed event is fired on
		 * the model.
		 */
		public final LinkedList<CImage> m_CImages = new LinkedList<CImage>();

		@Override
		public int getRowCount() {
			return m_CImages.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public Object getValueAt(int row, int column) {
			CImage cimage = m_CImages.get(row);
			// Column 0 is the image ID, 1 the date, and any other the size as width x height x
			// frames, or empty when there is no raw image.
			return column == 0 ? cimage.getImageID() : column == 1 ? cimage.getImageInfo().getImageDate()
					: cimage.getRawImage() == null ? "" : cimage.getRawImage().getWidth() + " x " + cimage.getRawImage().getHeight()
							+ " x " + cimage.getRawImage().getNumFrames();
		}
	}

	public final VolumeTableModel m_VolumeTableModel = new VolumeTableModel();
	public final JTable m_VolumeTable = new JTable(m_VolumeTableModel);
	private final I3DImagingServices m_Module;

	public VolumePreview(I3DImagingServices module) {
		super(new BorderLayout());
		m_Module = module;
		add(new JScrollPane(m_VolumeTable), BorderLayout.CENTER);
	}

	/** Opens the selected volume in the module. */
	public void openSelectedImage() {
		int row = m_VolumeTable.getSelectedRow();
		// With no selection the row is -1 and nothing is opened.
		if (row >= 0)
			m_Module.setCImage(m_VolumeTableModel.m_CImages.get(row), false);
	}
}
