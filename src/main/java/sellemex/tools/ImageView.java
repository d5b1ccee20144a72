package sellemex.tools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.interfaces.smiledesign.IImageControlPaintListener.ImageControlPaintData;
import sellemex.types.CDecodedImage;

/**
 * Shows the display image of a decoded image, zoomed by the zoom factor and placed at the offset
 * (the screen point of the image's top left corner). With zoom to fit the image fills the view
 * and is centred. After the image, the paint listener paints in image coordinates.
 */
public class ImageView extends JComponent {

	private static final long serialVersionUID = 1L;

	private CDecodedImage m_ViewImage;
	private double m_ZoomFactor = 1.0;
	private boolean m_ZoomToFit = true;
	private Point m_Offset = new Point(0, 0);
	private IImageControlPaintListener m_PaintListener;

	public ImageView(CDecodedImage viewImage) {
		m_ViewImage = viewImage;
		setOpaque(true);
		setBackground(Color.BLACK);
	}

	public CDecodedImage getViewImage() {
		return m_ViewImage;
	}

	public void setViewImage(CDecodedImage viewImage) {
		m_ViewImage = viewImage;
		makeScaledImage(false);
	}

	public void setPaintListener(IImageControlPaintListener listener) {
		m_PaintListener = listener;
	}

	public Point getOffset() {
		fit();
		return m_Offset;
	}

	public void setOffset(Point offset) {
		m_Offset = new Point(offset);
		repaint();
	}

	public double getZoomFactor() {
		fit();
		return m_ZoomFactor;
	}

	public void setZoomFactor(double zoomFactor) {
		m_ZoomFactor = zoomFactor;
		repaint();
	}

	public boolean getZoomToFit() {
		return m_ZoomToFit;
	}

	public void setZoomToFit(boolean zoomToFit) {
		m_ZoomToFit = zoomToFit;
		makeScaledImage(false);
	}

	/** The scale of the image on the screen, made ready for the view's present size. */
	public double getImageScale() {
		fit();
		if (m_PaintListener != null)
			m_PaintListener.imageContolScale(m_ZoomFactor);
		return m_ZoomFactor;
	}

	/**
	 * Fits the image anew and repaints.
	 *
	 * @param regenerate make the processed and display images of the image anew first
	 */
	public void makeScaledImage(boolean regenerate) {
		if (regenerate && m_ViewImage != null)
			m_ViewImage.regenerateImage();
		getImageScale();
		repaint();
	}

	public int getImageWidth() {
		BufferedImage image = displayImage();
		return image != null ? image.getWidth() : 0;
	}

	public int getImageHeight() {
		BufferedImage image = displayImage();
		return image != null ? image.getHeight() : 0;
	}

	/** Where the image is on the view: the offset and the zoomed size. */
	public Rectangle getScreenImageSize() {
		fit();
		return new Rectangle(m_Offset.x, m_Offset.y, (int) (getImageWidth() * m_ZoomFactor), (int) (getImageHeight() * m_ZoomFactor));
	}

	private BufferedImage displayImage() {
		return m_ViewImage != null ? m_ViewImage.getDisplayImage(true) : null;
	}

	private void fit() {
		BufferedImage image = displayImage();
		if (!m_ZoomToFit || image == null || getWidth() <= 0 || getHeight() <= 0)
			return;
		m_ZoomFactor = Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
		m_Offset = new Point((int) ((getWidth() - image.getWidth() * m_ZoomFactor) / 2),
				(int) ((getHeight() - image.getHeight() * m_ZoomFactor) / 2));
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		BufferedImage image = displayImage();
		if (image == null)
			return;
		fit();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(m_Offset.x, m_Offset.y);
		g2.scale(m_ZoomFactor, m_ZoomFactor);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, null);
		if (m_PaintListener != null)
			m_PaintListener.imageContolPaint(new ImageControlPaintData(g2, new Rectangle(0, 0, image.getWidth(), image.getHeight()), m_ZoomFactor));
		g2.dispose();
	}
}
