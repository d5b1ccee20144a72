package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;

/**
 * Frame of image controls side by side. The image panel holds one grid panel (a GridBagLayout)
 * with a control per image; one control is the active one.
 */
public class MultiImageFrame {

	protected final JFrame m_MainFrame;
	protected final IImagingProxy m_ImagingProxy;
	protected final JPanel m_MainPanel = new JPanel(new BorderLayout());
	protected final JPanel m_ImagePanel = new JPanel(new BorderLayout());
	protected final JPanel m_GridPanel = new JPanel(new GridBagLayout());
	protected final LinkedList<ImageControl> m_ImageControls = new LinkedList<ImageControl>();
	private final LinkedList<IImageFrameListener> m_Listeners = new LinkedList<IImageFrameListener>();
	protected ImageControl m_ActiveControl;
	private CStudy m_Study;

	public MultiImageFrame(JFrame mainFrame, IImagingProxy imagingProxy) {
		m_MainFrame = mainFrame;
		m_ImagingProxy = imagingProxy;
		m_ImagePanel.add(m_GridPanel, BorderLayout.CENTER);
		m_MainPanel.add(m_ImagePanel, BorderLayout.CENTER);
	}

	public JFrame getMainFrame() {
		return m_MainFrame;
	}

	public JPanel getMainPanel() {
		return m_MainPanel;
	}

	public JPanel getImagePanel() {
		return m_ImagePanel;
	}

	public LinkedList<ImageControl> getImageControls() {
		return m_ImageControls;
	}

	public void addImageFrameListener(IImageFrameListener listener) {
		m_Listeners.add(listener);
	}

	public ImageControl findControlByImageId(int imageID) {
		for (ImageControl ic : m_ImageControls) {
			if (ic.getImageView().getViewImage() != null && ic.getImageView().getViewImage().getImageID() == imageID)
				return ic;
		}
		return null;
	}

	public ImageControl findControlByTemplateImage(CTemplateImage slot) {
		for (ImageControl ic : m_ImageControls) {
			if (ic.getImageView().getCTemplateImage() == slot)
				return ic;
		}
		return null;
	}

	/** The control under the point of the image panel, or null. */
	public ImageControl findControlAt(int x, int y) {
		for (ImageControl ic : m_ImageControls) {
			if (ic.isShowing() && SwingUtilities.convertRectangle(ic.getParent(), ic.getBounds(), m_ImagePanel).contains(x, y))
				return ic;
		}
		return null;
	}

	public void unselectImageControls() {
		for (ImageControl ic : m_ImageControls)
			ic.setSelected(false);
	}

	/** Shows the display images of the controls anew (after their images changed). */
	public void resetDisplayImages() {
		for (ImageControl ic : m_ImageControls) {
			ic.getImageView().resized(false, false);
			ic.repaintFrame(false);
		}
	}

	/**
	 * Lays out the template: a control for each slot, showing the slot's image. Clicks on a
	 * control reach the image panel's mouse listeners.
	 */
	public void setTemplateLayout(CTemplate template) {
		m_ImageControls.clear();
		m_ActiveControl = null;
		if (template != null) {
			for (CTemplateImage slot : template.getCTemplateImages()) {
				final ImageControl ic = new ImageControl(this, null);
				ic.setCTemplateImage(slot, false);
				ic.getImageView().addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						m_ImagePanel.dispatchEvent(SwingUtilities.convertMouseEvent(ic.getImageView(), e, m_ImagePanel));
					}
				});
				m_ImageControls.add(ic);
			}
		}
		setWeights();
	}

	public ImageControl getActiveControl() {
		return m_ActiveControl;
	}

	/** Makes the control the one the tools work on. */
	public void setActiveControl(ImageControl ic) {
		m_ActiveControl = ic;
	}

	/** Adds a control showing the image after the others and makes it active. */
	public ImageControl addImageToFrame(CDecodedImage cdimage) {
		ImageControl ic = new ImageControl(this, cdimage);
		m_ImageControls.add(ic);
		setWeights();
		imageListChanged();
		setActiveControl(ic);
		return ic;
	}

	/** Closes every control, first saving the changes of their images. */
	public void closeAll() {
		for (ImageControl ic : m_ImageControls)
			saveImage(ic.getImageView().getViewImage());
		m_ImageControls.clear();
		m_ActiveControl = null;
		setWeights();
		imageListChanged();
	}

	/** Stores a changed image's operations, annotations and new thumbnail on the server. */
	public boolean saveImage(CDecodedImage cdimage) {
		if (cdimage == null || !cdimage.isModified())
			return true;
		if (!updateThumbnail(cdimage, m_ImagingProxy, m_MainPanel))
			return false;
		cdimage.resetModifiedFlag();
		return true;
	}

	/** The control that many steps on from the control, going round; the control itself if it is alone. */
	public ImageControl getNeighbourControl(ImageControl ic, int step) {
		int index = m_ImageControls.indexOf(ic);
		if (index < 0 || m_ImageControls.isEmpty())
			return null;
		return m_ImageControls.get(Math.floorMod(index + step, m_ImageControls.size()));
	}

	/** Lays the controls out anew side by side, with equal weights. */
	public void setWeights() {
		for (Component c : m_GridPanel.getComponents()) {
			if (c instanceof ImageControl && !m_ImageControls.contains(c))
				m_GridPanel.remove(c);
		}
		int x = 0;
		for (ImageControl ic : m_ImageControls) {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = x++;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			if (ic.getParent() == m_GridPanel)
				((GridBagLayout) m_GridPanel.getLayout()).setConstraints(ic, gbc);
			else if (!ic.isFullScreenMode())
				m_GridPanel.add(ic, gbc);
		}
		m_GridPanel.revalidate();
		m_GridPanel.repaint();
	}

	public void repaintFrame() {
		for (ImageControl ic : m_ImageControls)
			ic.repaintFrame(false);
		m_MainPanel.repaint();
	}

	public CStudy getStudy() {
		return m_Study;
	}

	/** Shows the study: its images are laid out anew and the listeners hear of it. */
	public void setStudyLayout(CStudy study) {
		m_Study = study;
		setWeights();
		for (IImageFrameListener l : new LinkedList<IImageFrameListener>(m_Listeners))
			l.studyChanged(study);
	}

	protected void imageListChanged() {
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		for (ImageControl ic : m_ImageControls)
			images.add(ic.getImageView().getViewImage());
		for (IImageFrameListener l : new LinkedList<IImageFrameListener>(m_Listeners))
			l.imageListChanged(images);
	}

	/**
	 * Makes the image's thumbnail anew from its display image and stores it, with the image's
	 * operations and annotations, on the server.
	 *
	 * @param parent shows an error message when the server fails; null only logs it
	 */
	public static boolean updateThumbnail(CDecodedImage cdimage, IImagingProxy imagingProxy, Component parent) {
		if (cdimage.getDisplayImage(true) == null)
			return false;
		ImageTools.generateImageThumbnail(imagingProxy, cdimage, null, null);
		if (ImageTools.updateThumbnail(imagingProxy, cdimage.getCImage(), cdimage.getImageThumbnail()))
			return true;
		String msg = ResImg.E_UPDATE_IMAGE + " image id: " + cdimage.getImageID();
		RxLogWriter.writeLogMsg(msg, true);
		if (parent != null)
			JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
