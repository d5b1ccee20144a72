package sellemex.types;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import sellemex.typesg.ImageInfo;

/**
 * An image with its pixels decoded from the stored bytes (png, jpg, tif, bmp) and the display
 * images made of them by the image operations (levels, rotation, crop).
 */
public class CDecodedImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Window of a gray image without levels operation (e.g. a slice of a volume); width 0 = whole range. */
	public int m_WindowCenter;
	public int m_WindowWidth;

	private CImage m_CImage;
	private transient BufferedImage m_OrigImage;
	private transient BufferedImage m_LevelsImage;
	private transient BufferedImage m_ProcessedImage;
	private transient BufferedImage m_DisplayImage;
	private transient BufferedImage m_ImageThumbnail;
	private transient javafx.scene.image.Image m_ImageThumbnailFx;
	private int m_MaxValue;
	private Rectangle m_ImageCrop;
	private boolean m_ImageCropEnabled;
	private boolean m_Modified;
	private boolean m_Selected;
	private boolean m_ShowStackFigure;
	boolean m_IsInStudy;
	private ArrayList<CDecodedImage> m_StackedImages;
	CStudy m_ThumbnailLinkedStudy;

	public CDecodedImage(CImage cimage) {
		m_CImage = cimage;
	}

	public CDecodedImage(ImageInfo imageInfo, byte[] arrImage) {
		this(new CImage(imageInfo, arrImage));
	}

	/** A copy with its own image whose attribute, annotation and overlay lists can change apart. */
	public CDecodedImage cloneImage() {
		CImage cimage = new CImage(m_CImage);
		cimage.setAttributes(m_CImage.cloneAttributes());
		if (m_CImage.getCAnnotations() != null) {
			cimage.setCAnnotations(new LinkedList<CAnnotation>(m_CImage.getCAnnotations()));
		}
		if (m_CImage.getCSurfaceOverlays() != null) {
			cimage.setCSurfaceOverlays(new LinkedList<CSurfaceOverlay>(m_CImage.getCSurfaceOverlays()));
		}
		CDecodedImage copy = new CDecodedImage(cimage);
		copy.m_WindowCenter = m_WindowCenter;
		copy.m_WindowWidth = m_WindowWidth;
		copy.m_MaxValue = m_MaxValue;
		copy.m_ImageCrop = m_ImageCrop;
		copy.m_ImageCropEnabled = m_ImageCropEnabled;
		copy.setImage(m_OrigImage);
		return copy;
	}

	public CImage getCImage() {
		return m_CImage;
	}

	public ImageInfo getImageInfo() {
		return m_CImage.getImageInfo();
	}

	public int getImageID() {
		return m_CImage.getImageID();
	}

	public int getImageType() {
		return m_CImage.getImageType();
	}

	public RawImage getRawImage() {
		return m_CImage.getRawImage();
	}

	public boolean isArchived() {
		return m_CImage.isArchived();
	}

	public void decode() throws IOException {
		decode(false);
	}

	/**
	 * Decodes the stored bytes (or else the transfer image) into the original image.
	 *
	 * @param resetImageArr drop the stored bytes once decoded
	 * @return false if there is nothing to decode or the format cannot be decoded here
	 */
	public boolean decode(boolean resetImageArr) throws IOException {
		BufferedImage image = null;
		byte[] arrImage = m_CImage.getArrImage();
		if (arrImage != null && arrImage.length > 0) {
			image = ImageIO.read(new ByteArrayInputStream(arrImage));
		}
		else if (m_CImage.getTransferImage() != null) {
			image = m_CImage.getTransferImage().getAsBufferedImage();
		}
		if (image == null) {
			return false;
		}
		setImage(image);
		if (resetImageArr) {
			m_CImage.resetImageArr();
		}
		return true;
	}

	// ---- original and derived images

	public BufferedImage getOrigImage() {
		return m_OrigImage;
	}

	public BufferedImage getImage() {
		return m_OrigImage;
	}

	/** Sets the original image; the derived images are made anew from it. */
	public void setImage(BufferedImage image) {
		setImage(image, true);
	}

	/**
	 * @param regenerate make the derived images now; otherwise they are made when first asked for
	 */
	public void setImage(BufferedImage image, boolean regenerate) {
		m_OrigImage = image;
		m_LevelsImage = null;
		m_ProcessedImage = null;
		m_DisplayImage = null;
		if (regenerate) {
			regenerateImage();
		}
	}

	public int getWidth() {
		return m_OrigImage != null ? m_OrigImage.getWidth() : 0;
	}

	public int getHeight() {
		return m_OrigImage != null ? m_OrigImage.getHeight() : 0;
	}

	/** Bits of one gray value (8, 12 or 16), or of one colour pixel. */
	public int getBitsPerPixel() {
		if (m_OrigImage == null) {
			return 0;
		}
		int bits = m_OrigImage.getColorModel().getPixelSize();
		if (bits == 16 && m_OrigImage.getRaster().getNumBands() == 1 && getImageInfo().getBitDepth() == 12) {
			return 12;
		}
		return bits;
	}

	public void setMaxValue(int maxValue) {
		m_MaxValue = maxValue;
	}

	/** The highest gray value the image may hold. */
	public int getMaxGray() {
		if (m_MaxValue > 0) {
			return m_MaxValue;
		}
		int bits = getBitsPerPixel();
		return bits > 0 && bits <= 16 ? (1 << bits) - 1 : 255;
	}

	/** Slice position along the volume axis (attribute 199), 0 if unknown. */
	public double getZCoord() {
		String position = m_CImage.getStringAttrib(199);
		if (position != null) {
			try {
				return Double.parseDouble(position.trim());
			}
			catch (NumberFormatException e) {
				// not a number: unknown position
			}
		}
		return 0.0;
	}

	/** The original with the levels of the last active levels operation (or the window) applied. */
	public BufferedImage getLevelsImage() {
		if (m_LevelsImage == null) {
			regenerateImage();
		}
		return m_LevelsImage;
	}

	public BufferedImage getProcessedImage() {
		if (m_ProcessedImage == null) {
			regenerateImage();
		}
		return m_ProcessedImage;
	}

	public void setProcessedImage(BufferedImage image) {
		m_ProcessedImage = image;
	}

	/** Drops the processed and display images; they are made anew when asked for. */
	public void resetProcessedImage() {
		m_ProcessedImage = null;
		m_DisplayImage = null;
	}

	/**
	 * @param cropped cut the image to the crop when cropping is enabled
	 */
	public BufferedImage getDisplayImage(boolean cropped) {
		if (m_DisplayImage == null) {
			m_DisplayImage = getProcessedImage();
		}
		return cropped ? getImageCroppedImage(m_DisplayImage, false) : m_DisplayImage;
	}

	public void setDisplayImage(BufferedImage image) {
		m_DisplayImage = image;
	}

	/** Turns the image by the angle (degrees, a multiple of 90) and makes the derived images anew. */
	public void rotateAndRegen(int angle) {
		getImageInfo().setRotationAngle(angle);
		regenerateImage();
	}

	/**
	 * Makes the levels, processed and display images of the original: levels of the last active
	 * levels operation (code 2), else the window for gray images deeper than 8 bits; then the
	 * active rotate-and-scale operation (code 14) and the rotation of the image info.
	 */
	public void regenerateImage() {
		if (m_OrigImage == null) {
			return;
		}
		CImageOp levels = null;
		CImageOp rotateAndScale = null;
		LinkedList<CImageOp> ops = m_CImage.getImageOps();
		if (ops != null) {
			for (CImageOp op : ops) {
				if (op == null || op.getStatus() != 1) {
					continue;
				}
				if (op.getOperationCode() == 2) {
					levels = op;
				}
				else if (op.getOperationCode() == 14) {
					rotateAndScale = op;
				}
			}
		}
		m_LevelsImage = applyLevels(m_OrigImage, levels);
		BufferedImage image = m_LevelsImage;
		if (rotateAndScale != null) {
			image = rotateAndScale(image, rotateAndScale);
		}
		image = rotateQuadrants(image, getImageInfo().getRotationAngle());
		m_ProcessedImage = image;
		m_DisplayImage = image;
	}

	private BufferedImage applyLevels(BufferedImage orig, CImageOp levels) {
		Raster src = orig.getRaster();
		boolean gray = src.getNumBands() == 1;
		boolean deep = src.getSampleModel().getSampleSize(0) > 8;
		int low;
		int high;
		double gamma = 1.0;
		if (levels != null) {
			low = levels.getMinVal();
			high = levels.getMaxVal() > 0 ? levels.getMaxVal() : getMaxGray();
			gamma = levels.getGamma() > 0 ? levels.getGamma() : 1.0;
		}
		else if (gray && deep) {
			low = 0;
			high = getMaxGray();
			if (m_WindowWidth > 0) {
				low = m_WindowCenter - m_WindowWidth / 2;
				high = m_WindowCenter + m_WindowWidth / 2;
			}
		}
		else {
			return orig;
		}
		if (high <= low) {
			high = low + 1;
		}
		int[] lut = new int[(deep ? 65536 : 256)];
		for (int v = 0; v < lut.length; v++) {
			double t = Math.min(1.0, Math.max(0.0, (v - low) / (double) (high - low)));
			lut[v] = (int) Math.round(Math.pow(t, 1.0 / gamma) * 255.0);
		}
		int w = orig.getWidth();
		int h = orig.getHeight();
		BufferedImage out;
		if (gray) {
			out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			WritableRaster dst = out.getRaster();
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				src.getSamples(0, y, w, 1, 0, row);
				for (int x = 0; x < w; x++) {
					row[x] = lut[row[x] & 0xFFFF];
				}
				dst.setSamples(0, y, w, 1, 0, row);
			}
		}
		else {
			out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int rgb = orig.getRGB(x, y);
					out.setRGB(x, y, lut[(rgb >> 16) & 0xFF] << 16 | lut[(rgb >> 8) & 0xFF] << 8 | lut[rgb & 0xFF]);
				}
			}
		}
		if (levels != null && levels.getFilterAmount() > 0) {
			out = sharpen(out, levels.getFilterAmount() / 100.0);
		}
		return out;
	}

	private static BufferedImage sharpen(BufferedImage image, double amount) {
		float a = (float) amount;
		float[] kernel = { 0, -a, 0, -a, 1 + 4 * a, -a, 0, -a, 0 };
		return new ConvolveOp(new Kernel(3, 3, kernel), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
	}

	/** Turns the image by the op's angle (radians) and scales it, around the op's centre. */
	private static BufferedImage rotateAndScale(BufferedImage image, CImageOp op) {
		double scale = op.getParam(CImageOp.P_SCALE) > 0 ? op.getParam(CImageOp.P_SCALE) : 1.0;
		AffineTransform tx = new AffineTransform();
		tx.translate(op.getParam(CImageOp.P_CENTER_X), op.getParam(CImageOp.P_CENTER_Y));
		tx.rotate(op.getParam(CImageOp.P_ANGLE));
		tx.scale(scale, scale);
		tx.translate(-op.getParam(CImageOp.P_CENTER_X), -op.getParam(CImageOp.P_CENTER_Y));
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = out.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, tx, null);
		g2.dispose();
		return out;
	}

	private static BufferedImage rotateQuadrants(BufferedImage image, int angle) {
		int turns = Math.floorMod(angle / 90, 4);
		if (turns == 0) {
			return image;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		boolean swap = turns % 2 == 1;
		BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, image.getType() == BufferedImage.TYPE_BYTE_GRAY ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		AffineTransform tx = new AffineTransform();
		tx.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
		tx.quadrantRotate(turns);
		tx.translate(-w / 2.0, -h / 2.0);
		Graphics2D g2 = out.createGraphics();
		g2.drawImage(image, tx, null);
		g2.dispose();
		return out;
	}

	/** Adds the operation to the image; with regenerate the derived images are made anew. */
	public void addImageOp(CImageOp op, boolean regenerate) {
		m_CImage.addImageOp(op);
		if (regenerate) {
			regenerateImage();
		}
	}

	// ---- crop

	/** The crop rectangle: the one set here, else that of the active crop operation (code 15). */
	public Rectangle getImageCrop() {
		if (m_ImageCrop != null) {
			return m_ImageCrop;
		}
		CImageOp crop = m_CImage.getCImageOpByCode(15);
		return crop != null ? crop.getCropRectangle() : null;
	}

	/**
	 * @param cropType kept in the crop operation made of the rectangle
	 */
	public void setImageCrop(Rectangle crop, int cropType) {
		m_ImageCrop = crop;
		if (crop != null) {
			CImageOp op = new CImageOp(15);
			op.setCrop(crop.x, crop.y, crop.width, crop.height, cropType);
			m_CImage.replaceImageOp(op);
		}
		else {
			m_CImage.removeImageOp(15);
		}
	}

	public boolean imageCropEnabled() {
		return m_ImageCropEnabled;
	}

	public void setImageCropEnabled(boolean enabled) {
		m_ImageCropEnabled = enabled;
	}

	/**
	 * The part of the image inside the crop when cropping is enabled, else the image itself.
	 *
	 * @param copy give a copy of the part rather than a view of the image's pixels
	 */
	public BufferedImage getImageCroppedImage(BufferedImage image, boolean copy) {
		Rectangle crop = getImageCrop();
		if (image == null || !m_ImageCropEnabled || crop == null) {
			return image;
		}
		Rectangle r = crop.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		if (r.isEmpty()) {
			return image;
		}
		BufferedImage part = image.getSubimage(r.x, r.y, r.width, r.height);
		if (copy) {
			BufferedImage out = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = out.createGraphics();
			g2.drawImage(part, 0, 0, null);
			g2.dispose();
			return out;
		}
		return part;
	}

	// ---- thumbnails and view state

	public BufferedImage getImageThumbnail() {
		return m_ImageThumbnail;
	}

	public void setImageThumbnail(BufferedImage thumbnail) {
		m_ImageThumbnail = thumbnail;
	}

	public javafx.scene.image.Image getImageThumbnailFx() {
		return m_ImageThumbnailFx;
	}

	public void setImageThumbnailFx(javafx.scene.image.Image thumbnail) {
		m_ImageThumbnailFx = thumbnail;
	}

	/** The study a study placeholder image stands for. */
	public CStudy getThumbnailLinkedStudy() {
		return m_ThumbnailLinkedStudy;
	}

	/** The images a stack placeholder stands for, null if it is no placeholder. */
	public ArrayList<CDecodedImage> getStackedImages() {
		return m_StackedImages;
	}

	public boolean getIsInStudy() {
		return m_IsInStudy;
	}

	public boolean getShowStackFigure() {
		return m_ShowStackFigure;
	}

	public void setShowStackFigure(boolean show) {
		m_ShowStackFigure = show;
	}

	public boolean isSelected() {
		return m_Selected;
	}

	public void setSelected(boolean selected) {
		m_Selected = selected;
	}

	/** Marks the image as changed, so that its thumbnail and operations are saved. */
	public void setModifiedFlag() {
		m_Modified = true;
	}

	public void resetModifiedFlag() {
		m_Modified = false;
	}

	public boolean isModified() {
		return m_Modified;
	}
}
