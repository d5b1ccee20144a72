package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;
import sellemex.types.CTemplateImage;

/**
 * One image of an image frame: its view, the painters on it (its annotations first), the undo
 * of its operations and the annotations hidden from view.
 */
public class ImageControl extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The control shows a smile design photo: the design's own annotations are not painted as drawings. */
	public boolean SMILEDESIGN = false;

	public OverviewDlg m_OverviewDlg;
	public ImageOpHistoryDlg m_ImageOpHistoryDlg;

	private final MultiImageFrame m_Frame;
	private final ImageView m_ImageView;
	private ImageControlHandler m_ControlHandler = new ImageControlHandler();
	private final IImageControlPaintListener m_AnnotationPainter;
	private final UndoController m_UndoController = new UndoController();
	private final Set<CAnnotation> m_HiddenAnnotations = new HashSet<CAnnotation>();
	private CAnnotation m_ActiveROI;
	private boolean m_MovementEnabled = true;
	private JComponent m_FullScreenPanel;
	private CloneBrushListener m_CloneBrush;

	public ImageControl(MultiImageFrame frame, CDecodedImage cdimage) {
		super(new BorderLayout());
		m_Frame = frame;
		m_ImageView = new ImageView(cdimage);
		m_AnnotationPainter = new IImageControlPaintListener() {
			@Override
			public void imageContolPaint(ImageControlPaintData paintData) {
				paintAnnotations(paintData.g, paintData.scale);
			}

			@Override
			public void imageContolScale(double scale) {
			}
		};
		setImageControlHandler(m_ControlHandler);
		m_ImageView.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (m_Frame != null)
					m_Frame.setActiveControl(ImageControl.this);
			}
		});
		add(m_ImageView, BorderLayout.CENTER);
		setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
	}

	public ImageView getImageView() {
		return m_ImageView;
	}

	public ImageControlHandler getImageControlHandler() {
		return m_ControlHandler;
	}

	/**
	 * The painters on the image are those of the handler from now on (the annotations first), and
	 * its mouse listeners get the image's mouse events.
	 */
	public void setImageControlHandler(ImageControlHandler handler) {
		m_ControlHandler = handler;
		handler.registerPaintListener(m_AnnotationPainter, 0);
		handler.setImageView(m_ImageView);
		m_ImageView.setPaintListener(handler);
		repaint();
	}

	/** The component the image is painted on. */
	public JComponent getImagePanel() {
		return m_ImageView;
	}

	public double getZoomFactor() {
		return m_ImageView.getZoomFactor();
	}

	public UndoController getUndoController() {
		return m_UndoController;
	}

	/** The annotation whose region the levels are for, or null for the whole image. */
	public CAnnotation getActiveROI() {
		return m_ActiveROI;
	}

	public boolean hasImage() {
		return m_ImageView.getViewImage() != null && m_ImageView.getViewImage().getImage() != null;
	}

	/** The image processing buttons of the control; it has none. */
	public LinkedList<AbstractButton> getIpToolbarButtons() {
		return null;
	}

	public boolean isImageControlMovementEnabled() {
		return m_MovementEnabled;
	}

	public void enableImageControlMovement() {
		m_MovementEnabled = true;
	}

	public void disableImageControlMovement() {
		m_MovementEnabled = false;
	}

	public ImageControl nextImageControl() {
		return m_Frame != null ? m_Frame.getNeighbourControl(this, 1) : null;
	}

	public ImageControl prevImageControl() {
		return m_Frame != null ? m_Frame.getNeighbourControl(this, -1) : null;
	}

	/** In full screen the control sits on the panel; it is marked with a thin border only outside it. */
	public void setIsFullScreenMode(JComponent panel, boolean fullScreen) {
		m_FullScreenPanel = fullScreen ? panel : null;
		setBorder(fullScreen ? null : BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
	}

	public boolean isFullScreenMode() {
		return m_FullScreenPanel != null;
	}

	public void zoomToFit() {
		m_ImageView.setZoomToFit(true);
	}

	public void repaintFrame() {
		repaintFrame(true);
	}

	/**
	 * @param regenerate make the image's display image anew from its operations first
	 */
	public void repaintFrame(boolean regenerate) {
		m_ImageView.makeScaledImage(regenerate);
		if (m_OverviewDlg != null)
			m_OverviewDlg.getInnerPanel().repaint();
		repaint();
	}

	public void setAnnotationsVisible(Collection<CAnnotation> annotations, boolean visible) {
		if (visible)
			m_HiddenAnnotations.removeAll(annotations);
		else
			m_HiddenAnnotations.addAll(annotations);
		repaint();
	}

	private void paintAnnotations(Graphics2D g, double scale) {
		CDecodedImage cdi = m_ImageView.getViewImage();
		if (cdi == null)
			return;
		for (CAnnotation ann : cdi.getCImage().getActiveCAnnotations()) {
			if (m_HiddenAnnotations.contains(ann) || ann.getVertices().isEmpty() || (SMILEDESIGN && ImageView.isSmileDesignAnnotation(ann)))
				continue;
			ImageView.paintAnnotation(g, ann, scale, ann.isSelected());
		}
	}

	/** Shows the image in this control; fit: zoom it to fit the view. */
	public void setImage(CDecodedImage cdimage, boolean regenerate, boolean fit) {
		if (regenerate && cdimage != null)
			cdimage.regenerateImage();
		m_ImageView.setViewImage(cdimage);
		if (fit)
			m_ImageView.setZoomToFit(true);
		repaint();
	}

	/** Shows the slot of a study layout: its image taken last, or an empty view. */
	public void setCTemplateImage(CTemplateImage slot, boolean showAnnotations) {
		m_ImageView.setCTemplateImage(slot);
		m_ImageView.setShowAnnotationsMode(showAnnotations);
		CDecodedImage cdimage = null;
		if (slot != null && !slot.getCStudyImages().isEmpty())
			cdimage = slot.getCStudyImages().getLast().getCDecodedImage();
		setImage(cdimage, false, true);
	}

	/** A selected control is framed. */
	public void setSelected(boolean selected) {
		setBorder(selected ? BorderFactory.createLineBorder(Color.ORANGE, 2)
				: (isFullScreenMode() ? null : BorderFactory.createLineBorder(Color.DARK_GRAY, 2)));
	}

	public void setPopupMenu(JPopupMenu menu) {
		m_ImageView.setComponentPopupMenu(menu);
	}

	/** Copies the shown image to the system clipboard. */
	public void copyToClipboard() {
		final BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null)
			return;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return image;
			}
		}, null);
	}

	/**
	 * Turns the clone brush on the view on or off; while on, Escape runs the close action.
	 */
	public void onCloneBrushMode(boolean on, final ActionListener closeAction) {
		if (m_CloneBrush != null) {
			m_ImageView.removeMouseListener(m_CloneBrush);
			m_ImageView.removeMouseMotionListener(m_CloneBrush);
			m_CloneBrush = null;
		}
		unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		if (!on)
			return;
		m_CloneBrush = new CloneBrushListener(this);
		m_ImageView.addMouseListener(m_CloneBrush);
		m_ImageView.addMouseMotionListener(m_CloneBrush);
		if (closeAction != null)
			registerKeyboardAction(e -> closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close")),
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Ends the clone brush and shows the hidden rows again (the painters and mouse listeners are
	 * their owners' to unregister from the handler).
	 *
	 * @param removeImage also take the image out of the control
	 */
	public void cleanUp(boolean removeImage) {
		onCloneBrushMode(false, null);
		m_HiddenAnnotations.clear();
		if (removeImage)
			m_ImageView.setViewImage(null);
		repaint();
	}

	/**
	 * Undo and redo of the image's operations. An undone operation stays in the list, inactive,
	 * until a new one is added; redo makes the first inactive one after the active ones active
	 * again, revert makes them all inactive.
	 */
	public class UndoController {

		private final List<IUndoListener> m_Listeners = new LinkedList<IUndoListener>();

		public void addListener(IUndoListener listener) {
			if (!m_Listeners.contains(listener))
				m_Listeners.add(listener);
		}

		private LinkedList<CImageOp> ops() {
			CDecodedImage cdi = m_ImageView.getViewImage();
			return cdi != null && cdi.getCImage().getImageOps() != null ? cdi.getCImage().getImageOps() : new LinkedList<CImageOp>();
		}

		private int lastActive(LinkedList<CImageOp> ops) {
			for (int n = ops.size() - 1; n >= 0; n--) {
				if (ops.get(n).getStatus() == 1)
					return n;
			}
			return -1;
		}

		public void undo() {
			LinkedList<CImageOp> ops = ops();
			int last = lastActive(ops);
			if (last < 0)
				return;
			ops.get(last).setStatus(0);
			changed();
			for (IUndoListener l : new LinkedList<IUndoListener>(m_Listeners))
				l.undoDone();
		}

		public void redo() {
			LinkedList<CImageOp> ops = ops();
			int next = lastActive(ops) + 1;
			if (next >= ops.size())
				return;
			ops.get(next).setStatus(1);
			changed();
			for (IUndoListener l : new LinkedList<IUndoListener>(m_Listeners))
				l.redoDone();
		}

		public void revertToOriginal() {
			for (CImageOp op : ops())
				op.setStatus(0);
			changed();
			for (IUndoListener l : new LinkedList<IUndoListener>(m_Listeners))
				l.revertToOriginalDone();
		}

		private void changed() {
			CDecodedImage cdi = m_ImageView.getViewImage();
			if (cdi == null)
				return;
			cdi.setModifiedFlag();
			repaintFrame(true);
			if (m_ImageOpHistoryDlg != null)
				m_ImageOpHistoryDlg.update();
			for (IUndoListener l : new LinkedList<IUndoListener>(m_Listeners))
				l.repaintFrame();
		}
	}
}
