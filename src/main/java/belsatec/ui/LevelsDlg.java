package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * Levels of an image: the histogram of the image with the low and high ends of the gray range.
 * Dragging an end in the histogram sets it; on release the levels go to the adjust listeners as
 * a levels operation (code 2), and the image is made anew from its operations.
 */
public class LevelsDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final ImageControl m_ImageControl;
	private final CAnnotation m_ROI;
	private final List<IAdjustListener> m_Listeners = new LinkedList<IAdjustListener>();
	private final Histogram m_Histogram = new Histogram();
	private JPanel m_LowerButtons;
	private int[] m_Counts = new int[256];
	private int m_Low;
	private int m_High;
	private int m_Max = 255;
	private int m_Sharpen;
	private double m_Gamma = 1.0;

	/**
	 * @param image the image whose histogram is shown
	 * @param view the view of the image; it tells the highest gray value
	 */
	public LevelsDlg(Frame owner, Component parent, ImageControl ic, BufferedImage image, ImageView view, CAnnotation roi,
			boolean bHistogram, boolean bLevels) {
		super(owner, ResImg.L_IMAGE_HISTOGRAM, false);
		m_ImageControl = ic;
		m_ROI = roi;
		if (view != null && view.getViewImage() != null)
			m_Max = view.getViewImage().getMaxGray();
		m_High = m_Max;
		setImages(image, image);
		m_OutermostPanel.add(m_Histogram, BorderLayout.CENTER);
		m_LowerButtons = createOkCancelPanel();
		m_OutermostPanel.add(m_LowerButtons, BorderLayout.SOUTH);
		pack();
	}

	public void addAdjustListener(IAdjustListener listener) {
		m_Listeners.add(listener);
	}

	public void hideLowerButtons() {
		m_LowerButtons.setVisible(false);
	}

	/** Low end, high end, highest gray value and sharpening. */
	public int[] getRange() {
		return new int[] { m_Low, m_High, m_Max, m_Sharpen };
	}

	public double getGamma() {
		return m_Gamma;
	}

	/** Shows the values without changing the image. */
	public void setValues(int low, int high, double gamma, int sharpen) {
		m_Low = low;
		m_High = high;
		m_Gamma = gamma;
		m_Sharpen = sharpen;
		m_Histogram.repaint();
	}

	/** Takes the values and, once the caller has stored them in the image's operation, shows the image anew. */
	public void updateValues(int low, int high, double gamma, int sharpen) {
		setValues(low, high, gamma, sharpen);
		SwingUtilities.invokeLater(() -> {
			if (m_ImageControl != null)
				m_ImageControl.repaintFrame(true);
		});
	}

	public void reset() {
		setValues(0, m_Max, 1.0, 0);
	}

	/** Counts the gray values of the original (luminance for colour images) in 256 bins. */
	public void setImages(BufferedImage orig, BufferedImage current) {
		m_Counts = new int[256];
		if (orig != null) {
			Raster r = orig.getRaster();
			boolean gray = r.getNumBands() == 1;
			for (int y = 0; y < orig.getHeight(); y++) {
				for (int x = 0; x < orig.getWidth(); x++) {
					int v;
					if (gray) {
						v = r.getSample(x, y, 0) * 256 / (m_Max + 1);
					} else {
						int rgb = orig.getRGB(x, y);
						v = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
					}
					m_Counts[Math.min(255, v)]++;
				}
			}
		}
		m_Histogram.repaint();
	}

	public void clear() {
		m_Listeners.clear();
		dispose();
	}

	@Override
	protected void onOK() {
		fireAccepted();
	}

	@Override
	protected void onCancel() {
		for (IAdjustListener l : new LinkedList<IAdjustListener>(m_Listeners))
			l.adjustmentRejected();
	}

	private void fireAccepted() {
		CImageOp op = new CImageOp(2, m_ROI);
		op.setMinVal(m_Low);
		op.setMaxVal(m_High);
		op.setGamma(m_Gamma);
		op.setFilterAmount(m_Sharpen);
		for (IAdjustListener l : new LinkedList<IAdjustListener>(m_Listeners))
			l.adjustmentAccepted(op);
		if (m_ImageControl != null)
			m_ImageControl.repaintFrame(true);
	}

	private class Histogram extends JComponent {

		private static final long serialVersionUID = 1L;

		Histogram() {
			setPreferredSize(new Dimension(256, 96));
			MouseAdapter drag = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					mouseDragged(e);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					int v = (int) Math.round(Math.max(0, Math.min(getWidth(), e.getX())) * (double) m_Max / Math.max(1, getWidth()));
					if (Math.abs(v - m_Low) <= Math.abs(v - m_High))
						m_Low = Math.min(v, m_High - 1);
					else
						m_High = Math.max(v, m_Low + 1);
					repaint();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					fireAccepted();
				}
			};
			addMouseListener(drag);
			addMouseMotionListener(drag);
		}

		@Override
		protected void paintComponent(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, w, h);
			int top = 1;
			for (int c : m_Counts)
				top = Math.max(top, c);
			g.setColor(Color.LIGHT_GRAY);
			for (int n = 0; n < 256; n++) {
				int bh = (int) ((long) m_Counts[n] * (h - 2) / top);
				int x = n * w / 256;
				g.fillRect(x, h - bh, Math.max(1, w / 256), bh);
			}
			g.setColor(Color.ORANGE);
			int xl = (int) ((long) m_Low * w / Math.max(1, m_Max));
			int xh = (int) ((long) m_High * w / Math.max(1, m_Max));
			g.drawLine(xl, 0, xl, h);
			g.drawLine(xh, 0, xh, h);
		}
	}
}
