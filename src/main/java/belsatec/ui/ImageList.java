/*
 * Keeps its own list model, which setImages replaces as a whole. Each image is drawn as a label
 * with its thumbnail above its caption, and missing thumbnails are made during rendering.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

/** A list of images: each cell shows the image's thumbnail (made when it has none) above its ID and date. */
public class ImageList extends JList<CDecodedImage> {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<CDecodedImage> m_Model = new DefaultListModel<CDecodedImage>();

	public ImageList() {
		setModel(m_Model);
		setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				// Starting from the default label keeps the selection and focus colours; the text
				// and icon are then overwritten.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				CDecodedImage cdi = (CDecodedImage) value;
				// A thumbnail is made only for an image that has pixel data but no thumbnail yet;
				// an image with neither is shown without an icon.
				if (cdi.getImageThumbnail() == null && cdi.getImage() != null)
					ImageTools.generateImageThumbnail(null, cdi, null, null);
				label.setText("Image " + cdi.getImageID() + "  " + cdi.getImageInfo().getImageDate());
				label.setIcon(cdi.getImageThumbnail() != null ? new ImageIcon(cdi.getImageThumbnail()) : null);
				label.setVerticalTextPosition(SwingConstants.BOTTOM);
				label.setHorizontalTextPosition(SwingConstants.CENTER);
				return label;
			}
		});
	}

	/**
	 * Fixed cell sizes spare the list from rendering each cell to measure it.
	 */
	public void setCellSize(int width, int height) {
		setFixedCellWidth(width);
		setFixedCellHeight(height);
	}

	/** Shows these images, in their order. */
	public void setImages(List<CDecodedImage> images) {
		// Clearing first makes the list show exactly the given images; an empty list leaves it
		// empty.
		m_Model.clear();
		for (CDecodedImage cdi : images)
			m_Model.addElement(cdi);
	}

	public int indexOf(CDecodedImage cdi) {
		return m_Model.indexOf(cdi);
	}
}
