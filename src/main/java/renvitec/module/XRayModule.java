package renvitec.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.IRxModule;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.ButtonFactory;
import ralradex.tools.RxLogWriter;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

/**
 * The 2D imaging module: the current patient's images in a list (loaded from the server by the
 * image loader), the chosen ones in the image frame with the adjustment panel beside it. It is
 * the imaging services provider of the other modules.
 */
public class XRayModule implements IRxModule, IRxImagingModule, IImagingServices, IImgLoaderListener, IImgOverviewListener {

	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	private JPanel m_Panel;
	private MainImageFrame m_ImageFrame;
	private ImageAdjustment m_ImageAdjustment;
	private final DefaultListModel<CDecodedImage> m_ListModel = new DefaultListModel<CDecodedImage>();
	private final JList<CDecodedImage> m_ImageList = new JList<CDecodedImage>(m_ListModel);
	private final JLabel m_Status = new JLabel(" ");
	private CPatient m_Patient;
	private ImgLoader m_ImgLoader;
	private int m_NumImages;

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_ImagingProxy = app.getImagingProxy();
		app.registerService(IImagingServices.class, this);
	}

	@Override
	public void loadServices() {
	}

	@Override
	public void createUI() {
		m_Panel = new JPanel(new BorderLayout());
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_App.getBaseProxy(), this, m_App, null);
		m_ImageAdjustment = new ImageAdjustment(m_App.getMainFrame(), m_Panel, m_App, m_ImageFrame);
		JScrollPane sp = new JScrollPane(new ViewportWidthPanel(m_ImageAdjustment.getInnerPanel()), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		m_ImageAdjustment.setParentScrollPanel(sp);
		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.add(sp, BorderLayout.CENTER);
		controlPanel.setPreferredSize(new Dimension(m_ImageAdjustment.m_PanelWidth + 32, 600));
		JPanel controlParent = new JPanel(new BorderLayout());
		controlParent.add(controlPanel);
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustment, controlPanel, controlParent, 0);

		m_ImageList.setName("images");
		m_ImageList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_ImageList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				CDecodedImage cdi = (CDecodedImage) value;
				ImageInfo info = cdi.getImageInfo();
				label.setText("Image " + cdi.getImageID() + "  " + info.getImageDate());
				label.setIcon(cdi.getImageThumbnail() != null ? new ImageIcon(cdi.getImageThumbnail()) : null);
				label.setVerticalTextPosition(SwingConstants.BOTTOM);
				label.setHorizontalTextPosition(SwingConstants.CENTER);
				return label;
			}
		});
		m_ImageList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				showImages(m_ImageList.getSelectedValuesList());
		});
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(new JScrollPane(m_ImageList), BorderLayout.CENTER);
		listPanel.add(m_Status, BorderLayout.SOUTH);
		listPanel.setPreferredSize(new Dimension(200, 600));

		m_Panel.add(listPanel, BorderLayout.WEST);
		m_Panel.add(m_ImageFrame.getMainPanel(), BorderLayout.CENTER);
		m_Panel.add(controlParent, BorderLayout.EAST);
	}

	@Override
	public boolean createUIDone() {
		return m_Panel != null;
	}

	@Override
	public void exitModule() {
		if (m_ImageFrame != null)
			m_ImageFrame.closeAll();
	}

	@Override
	public String getName() {
		return "2D";
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	@Override
	public void setSelected() {
		m_Panel.revalidate();
	}

	@Override
	public JComponent getMainPanel() {
		return m_Panel;
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	/** The changes of the shown images are saved first; false if that failed. */
	@Override
	public boolean canClose() {
		boolean saved = true;
		for (ImageControl ic : m_ImageFrame.getImageControls())
			saved &= m_ImageFrame.saveImage(ic.getImageView().getViewImage());
		return saved;
	}

	/** Closes the former patient's images and loads the new one's in the background. */
	@Override
	public void setPatient(CPatient cpatient) {
		m_ImageFrame.closeAll();
		m_ListModel.clear();
		m_Patient = cpatient;
		m_ImgLoader = null;
		m_Status.setText(" ");
		if (cpatient != null)
			loadImages(new ImgLoader(cpatient));
	}

	private void loadImages(ImgLoader loader) {
		m_ImgLoader = loader;
		loader.initLoading();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				loader.loadImages(m_ImagingProxy, XRayModule.this, false);
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("XRayModule: loading the images of patient " + m_Patient.getPersonID() + " failed", e);
				}
				if (loader == m_ImgLoader)
					fillList();
			}
		}.execute();
	}

	/** Lists the loaded 2D images (those with pixels), oldest first. */
	private void fillList() {
		ArrayList<CDecodedImage> images = m_ImgLoader.getImages();
		images.removeIf(cdi -> cdi.getImage() == null || cdi.getImageType() == 9999);
		images.sort(Comparator.comparingInt((CDecodedImage cdi) -> cdi.getImageInfo().getImageDate())
				.thenComparingInt(cdi -> cdi.getImageInfo().getImageTime()).thenComparingInt(CDecodedImage::getImageID));
		m_ListModel.clear();
		for (CDecodedImage cdi : images)
			m_ListModel.addElement(cdi);
		m_Status.setText(images.size() + " images");
	}

	/** Shows the images side by side, each at full size, the first one active. */
	private void showImages(List<CDecodedImage> images) {
		m_ImageFrame.closeAll();
		ImageControl first = null;
		for (CDecodedImage cdi : images) {
			if (!ImgLoader.getFullSizedImage(cdi, m_ImagingProxy, m_Panel))
				continue;
			ImageControl ic = m_ImageFrame.addImageToFrame(cdi);
			if (first == null)
				first = ic;
		}
		if (first != null)
			m_ImageFrame.setActiveControl(first);
		m_ImageList.repaint();
	}

	@Override
	public void setUser(CUser cuser) {
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public String isBusyOnBackground() {
		return m_ImgLoader != null && m_ImgLoader.isLoading() ? "Loading images" : null;
	}

	@Override
	public void setNumImages(int numImages) {
		m_NumImages = numImages;
	}

	@Override
	public void setNumImagesLoaded(int numImagesLoaded) {
		int n = Math.min(numImagesLoaded, m_NumImages);
		SwingUtilities.invokeLater(() -> m_Status.setText("Loading " + n + " / " + m_NumImages));
	}

	public MainImageFrame getImageFrame() {
		return m_ImageFrame;
	}

	public ImageAdjustment getImageAdjustment() {
		return m_ImageAdjustment;
	}

	@Override
	public ImgContext getImageContext() {
		return m_ImgLoader;
	}

	@Override
	public void addImage(CDecodedImage cdimage) {
		if (m_ImgLoader == null || m_ImgLoader.findImage(cdimage.getImageID()) != null)
			return;
		m_ImgLoader.getImages(cdimage.getImageType()).add(cdimage);
		m_Patient.addCDecodedImage(cdimage.getImageID(), cdimage);
		fillList();
	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {
		if (m_Patient == null)
			return;
		m_ImageFrame.closeAll();
		m_Patient.setImageList(new LinkedList<ImageInfo>());
		if (flushOldImageList) {
			for (Integer id : m_Patient.getCDImageHashtableCopy().keySet())
				m_Patient.removeCDecodedImage(id);
		}
		loadImages(new ImgLoader(m_Patient));
	}

	/** Shows the image alone and selects it in the list. */
	public void setSelectedWithImage(CDecodedImage cdimage) {
		int index = m_ListModel.indexOf(cdimage);
		if (index < 0 && m_ImgLoader != null) {
			CDecodedImage loaded = m_ImgLoader.findImage(cdimage.getImageID());
			index = m_ListModel.indexOf(loaded);
		}
		if (index >= 0) {
			m_ImageList.setSelectedIndex(index);
			m_ImageList.ensureIndexIsVisible(index);
		}
	}

	/** Shows the image with the ID among the patient's loaded images. */
	public void openImage(ImageInfo imageInfo) {
		CDecodedImage cdimage = m_ImgLoader != null ? m_ImgLoader.findImage(imageInfo.getImageID()) : null;
		if (cdimage == null)
			RxLogWriter.writeLogMsg("XRayModule: image " + imageInfo.getImageID() + " is not among the patient's images");
		else
			setSelectedWithImage(cdimage);
	}

	/** Adds the image to the patient's images, then shows it. */
	public void openImage(CDecodedImage cdimage) {
		addImage(cdimage);
		setSelectedWithImage(cdimage);
	}

	/**
	 * A tool button with its text under the icon.
	 *
	 * @param bToggle a toggle button
	 * @param bPlain a flat button
	 */
	public static AbstractButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon pressedIcon, String tooltip, boolean bToggle,
			boolean bPlain, String text, String trackingName) {
		AbstractButton button = ButtonFactory.createButton(action, icon, rolloverIcon, pressedIcon, tooltip, bToggle, trackingName, bPlain);
		button.setText(text);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		return button;
	}

	/** Holds the adjustment panel in its scroll pane at the width of the view, scrolling only up and down. */
	private static class ViewportWidthPanel extends JPanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		ViewportWidthPanel(JComponent content) {
			super(new BorderLayout());
			add(content, BorderLayout.CENTER);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			return visible.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
}
