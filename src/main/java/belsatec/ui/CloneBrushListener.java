package belsatec.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.AnnotationVertex;

/**
 * The clone brush of an image control: Ctrl-click picks the source, dragging then copies a disc of
 * pixels from the source (kept at the same offset) onto the picture. Each stroke is kept as an
 * annotation of the image (first vertex the offset with the radius as z, then the stroke's
 * points, in processed image pixels), so the strokes can be painted again after the picture is
 * made anew.
 */
public class CloneBrushListener extends MouseAdapter {

	public static final int ANNOTATION_TYPE = 59;
	private static final int VERTEX_OFFSET = 1;
	private static final int VERTEX_POINT = 2;

	private final ImageControl m_ImageControl;
	private int m_Radius = 12;
	private Point m_Source;
	private Point m_Offset;
	private CAnnotation m_Stroke;
	private BufferedImage m_Before;

	public CloneBrushListener(ImageControl imageControl) {
		m_ImageControl = imageControl;
	}

	public void setRadius(int radius) {
		m_Radius = radius;
	}

	private CDecodedImage image() {
		return m_ImageControl.getImageView().getViewImage();
	}

	/** The processed image pixel under the mouse (the shown picture may be cropped). */
	private Point toImage(MouseEvent e) {
		ImageView v = m_ImageControl.getImageView();
		double z = v.getZoomFactor();
		Point o = v.getOffset();
		Point p = new Point((int) ((e.getX() - o.x) / z), (int) ((e.getY() - o.y) / z));
		Rectangle crop = image().imageCropEnabled() ? image().getImageCrop() : null;
		if (crop != null)
			p.translate(crop.x, crop.y);
		return p;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (image() == null)
			return;
		Point p = toImage(e);
		if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
			m_Source = p;
			m_Offset = null;
		} else if (m_Source != null) {
			if (m_Offset == null)
				m_Offset = new Point(m_Source.x - p.x, m_Source.y - p.y);
			m_Stroke = new CAnnotation(image().getImageID(), ANNOTATION_TYPE);
			m_Stroke.addVertex(m_Offset.x, m_Offset.y, m_Radius, VERTEX_OFFSET);
			m_Before = copy(image().getProcessedImage());
			// the photo itself stays as taken
			if (image().getProcessedImage() == image().getOrigImage())
				image().setProcessedImage(copy(m_Before));
			addPoint(p);
		}
		e.consume();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_Stroke == null)
			return;
		addPoint(toImage(e));
		e.consume();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (m_Stroke == null)
			return;
		image().getCImage().addAnnotation(m_Stroke);
		image().setModifiedFlag();
		m_Stroke = null;
		m_Before = null;
	}

	private void addPoint(Point p) {
		m_Stroke.addVertex(p.x, p.y, 0, VERTEX_POINT);
		BufferedImage img = image().getProcessedImage();
		paintDisc(img, m_Before, p.x, p.y, m_Offset.x, m_Offset.y, m_Radius);
		image().setProcessedImage(img);
		image().setDisplayImage(null);
		m_ImageControl.repaint();
	}

	private static BufferedImage copy(BufferedImage img) {
		BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.createGraphics().drawImage(img, 0, 0, null);
		return c;
	}

	/** Copies the disc of radius r around (x+dx, y+dy) of src onto (x, y) of dst. */
	private static void paintDisc(BufferedImage dst, BufferedImage src, int x, int y, int dx, int dy, int r) {
		for (int j = -r; j <= r; j++)
			for (int i = -r; i <= r; i++) {
				int tx = x + i, ty = y + j, sx = tx + dx, sy = ty + dy;
				if (i * i + j * j > r * r || tx < 0 || ty < 0 || tx >= dst.getWidth() || ty >= dst.getHeight() || sx < 0 || sy < 0
						|| sx >= src.getWidth() || sy >= src.getHeight())
					continue;
				dst.setRGB(tx, ty, src.getRGB(sx, sy));
			}
	}

	/** Paints the image's active strokes again on its processed picture, in their order. */
	public static void replayAnnotations(CDecodedImage cd) {
		if (cd == null || cd.getCImage() == null)
			return;
		BufferedImage img = null;
		for (CAnnotation a : cd.getCImage().getActiveCAnnotations()) {
			if (a.getType() != ANNOTATION_TYPE || a.getVertices().isEmpty())
				continue;
			if (img == null) {
				img = cd.getProcessedImage();
				if (img == null)
					return;
				if (img == cd.getOrigImage())
					img = copy(img);
			}
			BufferedImage before = copy(img);
			AnnotationVertex off = a.getVertices().getFirst();
			for (AnnotationVertex v : a.getVertices())
				if (v.getVertexType() == VERTEX_POINT)
					paintDisc(img, before, v.getX(), v.getY(), off.getX(), off.getY(), off.getZ());
		}
		if (img != null) {
			cd.setProcessedImage(img);
			cd.setDisplayImage(null);
		}
	}

	/** Drops the undone strokes that were never stored; stored ones stay to be deleted on the server. */
	public static void cleanDisabledOperations(CImage cimg) {
		LinkedList<CAnnotation> list = cimg.getCAnnotations();
		if (list != null)
			list.removeIf(a -> a != null && a.getType() == ANNOTATION_TYPE && !a.isActive() && a.getAnnotationID() <= 0);
	}
}
