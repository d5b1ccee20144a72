package sellemex.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JComponent;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.interfaces.smiledesign.IImageControlPaintListener.ImageControlPaintData;
import sellemex.typesg.AnnotationVertex;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CTemplateImage;

/**
 * Shows the display image of a decoded image, zoomed by the zoom factor and placed at the offset
 * (the screen point of the image's top left corner). With zoom to fit the image fills the view
 * and is centred. After the image, the paint listener paints in image coordinates.
 */
public class ImageView extends JComponent {

	private static final long serialVersionUID = 1L;

	/** The view shows a smile design photo: the design's own annotations (types 54-59) are not painted as drawings. */
	public boolean SMILEDESIGN = false;

	private CDecodedImage m_ViewImage;
	private double m_ZoomFactor = 1.0;
	private boolean m_ZoomToFit = true;
	private Point m_Offset = new Point(0, 0);
	private IImageControlPaintListener m_PaintListener;
	private boolean m_ShowAnnotations = true;
	private boolean m_ShowMeasurements = true;
	private boolean m_IsPrinting = false;
	private BufferedImage m_ScaledImage;
	/** The image point at the view's centre before a resize. */
	private Point2D m_ResizeCentre;
	/** The offset and size, and the zoom, at which the kept centre is the view's centre. */
	private Rectangle m_ResizeBounds;
	private double m_ResizeZoom;
	/** The template slot the view shows, in a study layout. */
	private CTemplateImage m_CTemplateImage;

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

	public CTemplateImage getCTemplateImage() {
		return m_CTemplateImage;
	}

	public void setCTemplateImage(CTemplateImage slot) {
		m_CTemplateImage = slot;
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

	public CImage getCImage() {
		return m_ViewImage != null ? m_ViewImage.getCImage() : null;
	}

	public BufferedImage getDisplayImage() {
		return displayImage();
	}

	public double getMinZoomFactor() {
		return 0.02;
	}

	public double getMaxZoomFactor() {
		return 20.0;
	}

	/** Zooms the image by the scale (no longer fitted to the view). */
	public void setImageScale(double scale) {
		m_ZoomToFit = false;
		m_ZoomFactor = Math.max(getMinZoomFactor(), Math.min(getMaxZoomFactor(), scale));
		repaint();
	}

	public void zoomToFit() {
		setZoomToFit(true);
	}

	/**
	 * @param repaint repaint the view
	 * @param regenerate make the display image anew first
	 */
	public void resized(boolean repaint, boolean regenerate) {
		if (regenerate && m_ViewImage != null)
			m_ViewImage.regenerateImage();
		m_ScaledImage = null;
		revalidate();
		if (repaint)
			repaint();
	}

	/**
	 * Keeps the image point at the view's centre, for {@link #afterResize(boolean)}. The point kept
	 * by the last resize stays while the view is as that resize left it, as the whole-pixel offset
	 * would not give it back exactly.
	 */
	public void prepareToResize() {
		fit();
		Rectangle bounds = new Rectangle(m_Offset, getSize());
		if (m_ResizeCentre == null || m_ResizeZoom != m_ZoomFactor || !bounds.equals(m_ResizeBounds)) {
			m_ResizeCentre = new Point2D.Double((getWidth() / 2.0 - m_Offset.x) / m_ZoomFactor, (getHeight() / 2.0 - m_Offset.y) / m_ZoomFactor);
			m_ResizeBounds = bounds;
			m_ResizeZoom = m_ZoomFactor;
		}
	}

	/** @param keepCentre bring the image point kept before the resize back to the view's centre */
	public void afterResize(boolean keepCentre) {
		if (keepCentre && !m_ZoomToFit && m_ResizeCentre != null) {
			m_Offset = new Point((int) Math.round(getWidth() / 2.0 - m_ResizeCentre.getX() * m_ZoomFactor), (int) Math.round(getHeight() / 2.0 - m_ResizeCentre.getY() * m_ZoomFactor));
			m_ResizeBounds = new Rectangle(m_Offset, getSize());
			m_ResizeZoom = m_ZoomFactor;
		} else
			m_ResizeCentre = null;
		resized(true, false);
	}

	/** The display image at the view's zoom, or the one set with {@link #setScaledImage(BufferedImage)}. */
	public BufferedImage getScreenImage() {
		BufferedImage image = displayImage();
		if (m_ScaledImage != null || image == null)
			return m_ScaledImage;
		double zoom = getZoomFactor();
		BufferedImage scaled = new BufferedImage(Math.max(1, (int) (image.getWidth() * zoom)), Math.max(1, (int) (image.getHeight() * zoom)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		g.dispose();
		return scaled;
	}

	public void setScaledImage(BufferedImage image) {
		m_ScaledImage = image;
	}

	public void setShowAnnotationsMode(boolean show) {
		m_ShowAnnotations = show;
	}

	public void setShowMeasurementsMode(boolean show) {
		m_ShowMeasurements = show;
	}

	/** When printing, selected annotations are drawn as the others. */
	public void setIsPrinting(boolean printing) {
		m_IsPrinting = printing;
	}

	/**
	 * Paints the image's active drawings (if shown) and measurements (if shown) in image
	 * coordinates, with lines as thick on the screen at the view's zoom.
	 *
	 * @param selectedOnly paint the selected annotations only
	 */
	public void paintAnnotations(Graphics2D g, boolean selectedOnly) {
		CImage cimage = getCImage();
		if (cimage == null)
			return;
		double scale = m_ZoomFactor > 0 ? m_ZoomFactor : 1.0;
		for (CAnnotation ann : cimage.getActiveCAnnotations()) {
			boolean measurement = ann.isMeasurementAnnotation() || ann.isMeasurementText();
			if (measurement ? !m_ShowMeasurements : !(m_ShowAnnotations && ann.isDrawAnnotation()))
				continue;
			if ((selectedOnly && !ann.isSelected()) || ann.getVertices().isEmpty() || (SMILEDESIGN && isSmileDesignAnnotation(ann)))
				continue;
			paintAnnotation(g, ann, scale, ann.isSelected() && !m_IsPrinting);
		}
	}

	/** The smile design's own annotations: teeth, holder, smile area, overlay, face view, clone brush. */
	public static boolean isSmileDesignAnnotation(CAnnotation ann) {
		return ann.getType() >= 54 && ann.getType() <= 59;
	}

	/** Paints one annotation: a text at its first point, else the line through its points. */
	public static void paintAnnotation(Graphics2D g, CAnnotation ann, double scale, boolean selected) {
		g.setColor(ann.getColor() != null ? ann.getColor() : Color.YELLOW);
		g.setStroke(new BasicStroke((float) ((selected ? 4 : 2) / scale)));
		List<AnnotationVertex> v = ann.getVertices();
		AnnotationVertex first = v.get(0);
		if (ann.getText() != null && (ann.getType() == 11 || ann.isMeasurementText())) {
			g.drawString(ann.getText(), first.getX(), first.getY());
			return;
		}
		for (int n = 1; n < v.size(); n++)
			g.drawLine(v.get(n - 1).getX(), v.get(n - 1).getY(), v.get(n).getX(), v.get(n).getY());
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
