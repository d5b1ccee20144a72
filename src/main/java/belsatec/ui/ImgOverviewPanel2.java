package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

/**
 * Overview of a patient's images (and study placeholders) as thumbnails. The images' selected
 * flags follow the selection; the listener hears of selection, double and right clicks.
 */
public class ImgOverviewPanel2 extends JPanel {

	private static final long serialVersionUID = 1L;

	private final IImgOverviewListener m_Listener;
	private final JPopupMenu m_ImagePopup;
	private final JPopupMenu m_StudyPopup;
	private final boolean m_ShowImages;
	private final boolean m_ShowStudies;
	private final ImageList m_List = new ImageList();
	private boolean m_Filling;
	/** The minimum size a subclass reports (e.g. the largest one seen). */
	protected Dimension m_MinimumSize = new Dimension(0, 0);

	/**
	 * @param imagePopup shown on a right click on an image, when not null; studyPopup likewise for a study
	 * @param showImages list the images; showStudies list the studies
	 * @param smallThumbnails smaller cells
	 */
	public ImgOverviewPanel2(IRxApplication app, Component parent, IImgOverviewListener listener, JPopupMenu imagePopup, JPopupMenu studyPopup,
			boolean showImages, boolean showStudies, boolean smallThumbnails) {
		super(new BorderLayout());
		m_Listener = listener;
		m_ImagePopup = imagePopup;
		m_StudyPopup = studyPopup;
		m_ShowImages = showImages;
		m_ShowStudies = showStudies;
		m_List.setCellSize(smallThumbnails ? 110 : 170, smallThumbnails ? 100 : 150);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.addListSelectionListener(e -> {
			if (e.getValueIsAdjusting() || m_Filling)
				return;
			for (int n = 0; n < m_List.getModel().getSize(); n++)
				m_List.getModel().getElementAt(n).setSelected(m_List.isSelectedIndex(n));
			if (m_Listener != null)
				m_Listener.selectionChanged();
		});
		m_List.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int index = m_List.locationToIndex(e.getPoint());
				if (index < 0 || m_Listener == null)
					return;
				CDecodedImage cdi = m_List.getModel().getElementAt(index);
				if (SwingUtilities.isRightMouseButton(e)) {
					m_Listener.imageRightClicked(cdi, e.getX(), e.getY());
					JPopupMenu popup = cdi.getImageType() == 9999 ? m_StudyPopup : m_ImagePopup;
					if (popup != null)
						popup.show(m_List, e.getX(), e.getY());
				} else if (e.getClickCount() == 2) {
					m_Listener.prepareImageDblClicked(cdi);
					m_Listener.imageDblClicked(cdi);
				}
			}
		});
		add(new JScrollPane(m_List), BorderLayout.CENTER);
	}

	/** Several images can be chosen, for a case of the cloud. */
	public void setCloudBrowserMode() {
		m_List.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	/**
	 * Lists the context's images (from any thread); those whose selected flag is set are chosen.
	 *
	 * @param reset start at the top
	 */
	public void setImages(ImgContext context, boolean reset) {
		ArrayList<CDecodedImage> images = context.getImages();
		images.removeIf(cdi -> cdi.getImageType() == 9999 ? !m_ShowStudies : !m_ShowImages);
		SwingUtilities.invokeLater(() -> {
			m_Filling = true;
			m_List.setImages(images);
			for (int n = 0; n < images.size(); n++) {
				if (images.get(n).isSelected())
					m_List.addSelectionInterval(n, n);
			}
			m_Filling = false;
			if (reset && !images.isEmpty())
				m_List.ensureIndexIsVisible(0);
		});
	}
}
