package sellemex.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.awt.image.Raster;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import javafx.embed.swing.SwingFXUtils;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/** Image helpers: previews and thumbnails. */
public class ImageTools {

	/** Longest side of a generated thumbnail. */
	private static final int THUMBNAIL_SIZE = 160;

	/** The image of a preview image's bytes (or transfer image), null if it holds none. */
	public static BufferedImage createPreviewImage(CImage cimage) throws IOException {
		if (cimage.getArrImage() != null && cimage.getArrImage().length > 0)
			return ImageIO.read(new ByteArrayInputStream(cimage.getArrImage()));
		return cimage.getTransferImage() != null ? cimage.getTransferImage().getAsBufferedImage() : null;
	}

	/**
	 * Makes the image's thumbnail: of its display image, or for a study placeholder the
	 * thumbnails of the study's images side by side.
	 *
	 * @param cdimages the patient's images by ID, where the study's images are found
	 */
	public static void generateImageThumbnail(IImagingProxy imagingProxy, CDecodedImage cdimage, CStudy study,
			Hashtable<Integer, CDecodedImage> cdimages) {
		BufferedImage thumb;
		if (study != null && study.getCTemplate() != null) {
			java.util.List<BufferedImage> parts = new java.util.ArrayList<BufferedImage>();
			for (CTemplateImage slot : study.getCTemplateImages()) {
				for (CStudyImage csi : slot.getCStudyImages()) {
					CDecodedImage part = cdimages != null ? cdimages.get(csi.getStudyImage().getImageID()) : null;
					if (part != null && part.getImageThumbnail() != null)
						parts.add(part.getImageThumbnail());
				}
			}
			thumb = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE * 3 / 4, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
			int w = parts.isEmpty() ? 0 : thumb.getWidth() / parts.size();
			for (int n = 0; n < parts.size(); n++)
				g.drawImage(parts.get(n), n * w, 0, w, thumb.getHeight(), null);
			g.dispose();
		} else {
			thumb = scale(cdimage.getDisplayImage(true), THUMBNAIL_SIZE);
		}
		cdimage.setImageThumbnail(thumb);
		createFxThumbImage(cdimage);
	}

	/** The JavaFX copy of the image's thumbnail. */
	public static void createFxThumbImage(CDecodedImage cdimage) {
		if (cdimage.getImageThumbnail() != null)
			cdimage.setImageThumbnailFx(SwingFXUtils.toFXImage(cdimage.getImageThumbnail(), null));
	}

	/**
	 * Stores the thumbnail (as JPEG), with the image's operations, annotations and attributes, on
	 * the server; the annotations take the IDs the server gave them.
	 *
	 * @return false if the server failed
	 */
	public static boolean updateThumbnail(IImagingProxy imagingProxy, CImage cimage, BufferedImage thumbnail) {
		try {
			CImage sent = new CImage(cimage);
			sent.setArrImage(getImageAsByteArr(thumbnail, "jpg"));
			sent.setIsThumbnail(true);
			CImage stored = imagingProxy.updateImage(sent);
			cimage.setCAnnotations(stored.getCAnnotations());
			return true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImageTools:updateThumbnail: image " + cimage.getImageID(), e);
			return false;
		}
	}

	/** Bits of one pixel of the image (e.g. 8 for gray, 24 for RGB). */
	public static int getBitDepth(BufferedImage image) {
		return image.getColorModel().getPixelSize();
	}

	/**
	 * The image encoded in the format ("jpg", "png", ...); a JPEG gets the image without alpha.
	 *
	 * @throws UncheckedIOException when the format cannot be written
	 */
	public static byte[] getImageAsByteArr(BufferedImage image, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boolean jpeg = format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg");
			if (!ImageIO.write(jpeg ? rgb(image) : image, format, out))
				throw new IOException("No writer for " + format);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static BufferedImage scale(BufferedImage image, int size) {
		if (image == null)
			return null;
		double s = Math.min(1.0, size / (double) Math.max(image.getWidth(), image.getHeight()));
		BufferedImage out = new BufferedImage(Math.max(1, (int) (image.getWidth() * s)), Math.max(1, (int) (image.getHeight() * s)),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		return out;
	}

	private static BufferedImage rgb(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB)
			return image;
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * Stores a new image of the patient through the server with the image file arrImage (only
	 * the image's row and overlays when withoutData); returns the stored image, with its data
	 * when returnData.
	 */
	public static CImage insertImage(IImagingProxy imagingProxy, CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int workstationID, boolean returnData, boolean withoutData) throws Exception {
		return imagingProxy.insertImage(cpatient, cstudy, cimage, (LinkedList<ImageParam>) null, withoutData ? null : arrImage, workstationID, returnData, withoutData, (String) null);
	}

	/**
	 * The part of image from (x0, y0) up to (x1, y1), both clamped to the image; with copy a picture
	 * of its own, else one that shares the pixels.
	 */
	public static BufferedImage cropImage(BufferedImage image, int x0, int y0, int x1, int y1, boolean copy) {
		x0 = Math.max(0, Math.min(x0, image.getWidth() - 1));
		y0 = Math.max(0, Math.min(y0, image.getHeight() - 1));
		int w = Math.max(1, Math.min(x1, image.getWidth()) - x0);
		int h = Math.max(1, Math.min(y1, image.getHeight()) - y0);
		BufferedImage part = image.getSubimage(x0, y0, w, h);
		if (!copy)
			return part;
		BufferedImage out = new BufferedImage(w, h, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
		Graphics2D g = out.createGraphics();
		g.drawImage(part, 0, 0, null);
		g.dispose();
		return out;
	}

	/** Stores a new image of the patient with its file. */
	public static CImage insertImage(IImagingProxy imagingProxy, CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int workstationID, boolean returnData) throws Exception {
		return insertImage(imagingProxy, cpatient, cstudy, cimage, arrImage, workstationID, returnData, false);
	}

	/** The image drawn at the given size, smoothly. */
	public static Image getScaledImage(Image image, int width, int height) {
		BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		return out;
	}

	/** The image scaled by the factor; interpolation 1 nearest neighbour, 2 bilinear, 3 bicubic. */
	public static BufferedImage scaleImage(BufferedImage image, double scale, int interpolation) {
		int type = interpolation == 3 ? AffineTransformOp.TYPE_BICUBIC : interpolation == 2 ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)), Math.max(1, (int) Math.round(image.getHeight() * scale)),
				image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
		return new AffineTransformOp(AffineTransform.getScaleInstance(scale, scale), type).filter(image, out);
	}

	/** An 8-bit gray image of the pixels, row by row. */
	public static BufferedImage createGrayscaleImage(int width, int height, byte[] pixels) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, width, height, pixels);
		return image;
	}

	/**
	 * Stores a new image of the patient whose file the client writes itself into the server's
	 * image folder imagePath: the stored image's attribute 1 names the file.
	 */
	public static CImage insertImage(IImagingProxy imagingProxy, CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int workstationID, boolean returnData, String imagePath, IDicomServices dicomServices) throws Exception {
		return imagingProxy.insertImage(cpatient, cstudy, cimage, (LinkedList<ImageParam>) null, null, workstationID, returnData, true, imagePath);
	}

	/**
	 * Stores a new image of the patient with its parameters, from the file at imagePath (or
	 * arrImage); without data only the image's rows are stored. The callers leave option false; it changes nothing here.
	 */
	public static CImage insertImage(IImagingProxy imagingProxy, CPatient cpatient, CStudy cstudy, CImage cimage, LinkedList<ImageParam> params,
			byte[] arrImage, int workstationID, boolean returnData, boolean option, String imagePath, boolean withoutData,
			IDicomServices dicomServices) throws Exception {
		return imagingProxy.insertImage(cpatient, cstudy, cimage, params, withoutData ? null : arrImage, workstationID, returnData, withoutData, imagePath);
	}

	/** Stores a new image of the patient, sending its file arrImage (as the caller encoded it) to the server. */
	public static CImage insertImage(IImagingProxy imagingProxy, CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int workstationID, boolean returnData, IDicomServices dicomServices) throws Exception {
		return imagingProxy.insertImage(cpatient, cstudy, cimage, (LinkedList<ImageParam>) null, arrImage, workstationID, returnData, false, (String) null);
	}

	/** Reads an image file's bytes (PNG, JPEG, BMP, GIF; the format is found from the data). */
	public static BufferedImage loadFromByteArr(byte[] bytes, String format) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	/** The samples of a one-band image as 16-bit values, row after row. */
	public static short[] getArray16(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		short[] data = new short[w * h];
		Raster raster = image.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++)
				data[y * w + x] = (short) raster.getSample(x, y, 0);
		}
		return data;
	}

	/** An 8-bit grey copy of a 16-bit grey image, its values spread over 0 to 255 by their maximum. */
	public static BufferedImage scale16to8(BufferedImage image) {
		if (getBitDepth(image) <= 8)
			return image;
		short[] data = getArray16(image);
		int max = 1;
		for (short v : data)
			max = Math.max(max, v & 0xffff);
		byte[] pixels = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			pixels[i] = (byte) ((data[i] & 0xffff) * 255 / max);
		return createGrayscaleImage(image.getWidth(), image.getHeight(), pixels);
	}

	/**
	 * A volume of the single frames (in the given order, all of the first one's size): its image
	 * row is the first frame's, as a DICOM volume (type 5, sub-type 1) of the patient.
	 */
	public static CImage createMFCImageFromSingleFrames(LinkedList<CDecodedImage> cdimages, CPatient cpatient) throws IOException {
		CDecodedImage first = cdimages.getFirst();
		int w = first.getWidth(), h = first.getHeight();
		short[][] data = new short[cdimages.size()][];
		int z = 0;
		for (CDecodedImage cd : cdimages) {
			if (cd.getImage() == null)
				cd.decode();
			if (cd.getWidth() != w || cd.getHeight() != h)
				throw new IOException("Frame " + (z + 1) + " is " + cd.getWidth() + " x " + cd.getHeight() + ", not " + w + " x " + h);
			data[z++] = getArray16(cd.getImage());
		}
		ImageInfo info = new ImageInfo(first.getImageInfo());
		info.setImageID(0);
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		if (cpatient != null)
			info.setPatientID(cpatient.getPersonID());
		CImage cimage = new CImage(info, (byte[]) null);
		cimage.setRawImage(new RawImage(w, h, data.length, data, null));
		return cimage;
	}

	/** Whether the volume's data lies along the axes (no orientation, or one that only turns by right angles). */
	public static boolean check3DImageOrientation(CImage cimage) {
		Matrix4d m = cimage.getOrientationMatrix();
		if (m == null)
			return true;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				double v = Math.abs(m.getElement(r, c));
				if (v > 1e-3 && Math.abs(v - 1) > 1e-3)
					return false;
			}
		}
		return true;
	}

	/**
	 * Crops the volume to the box at origin of the size given (both in the voxels of the volume
	 * before it was down-sampled by factor); no box leaves it as it is.
	 */
	public static void cropRawImage(RawImage raw, Point3d origin, Point3d size, int factor) {
		if (origin == null || size == null)
			return;
		int f = Math.max(1, factor);
		int x0 = clamp((int) (origin.x / f), raw.getWidth()), y0 = clamp((int) (origin.y / f), raw.getHeight()),
				z0 = clamp((int) (origin.z / f), raw.getNumFrames());
		int w = Math.max(1, Math.min(raw.getWidth() - x0, (int) Math.round(size.x / f)));
		int h = Math.max(1, Math.min(raw.getHeight() - y0, (int) Math.round(size.y / f)));
		int n = Math.max(1, Math.min(raw.getNumFrames() - z0, (int) Math.round(size.z / f)));
		short[][] src = raw.getData16();
		short[][] data = new short[n][w * h];
		for (int z = 0; z < n; z++) {
			for (int y = 0; y < h; y++)
				System.arraycopy(src[z0 + z], (y0 + y) * raw.getWidth() + x0, data[z], y * w, w);
		}
		raw.setData(w, h, n, data);
	}

	private static int clamp(int v, int size) {
		return Math.max(0, Math.min(size - 1, v));
	}

	/** An image keeps no jaw tracking recordings in the server's data of this program: nothing is read. */
	public static void readJawTrackingRecords(CImage cimage) {
	}

	/** A copy of the image with its own pixels (null for null). */
	public static BufferedImage createCopy(BufferedImage image) {
		if (image == null)
			return null;
		if (image.getType() == BufferedImage.TYPE_CUSTOM)
			return copyImageData(image, null, 32);
		BufferedImage copy = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
		return copy;
	}

	/**
	 * Copies the image's pixels into dest, or into a new image of the bit depth (8 gray, 16 gray,
	 * 24 RGB, else ARGB) when dest is null.
	 */
	public static BufferedImage copyImageData(BufferedImage image, BufferedImage dest, int bitsPerPixel) {
		if (dest == null) {
			int type = bitsPerPixel == 8 ? BufferedImage.TYPE_BYTE_GRAY : bitsPerPixel == 16 ? BufferedImage.TYPE_USHORT_GRAY
					: bitsPerPixel == 24 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
			dest = new BufferedImage(image.getWidth(), image.getHeight(), type);
		}
		Graphics2D g = dest.createGraphics();
		g.drawImage(image, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
		return dest;
	}

	/** Scales src to the size of dest, bilinear, drawing into dest; hints are added when given. */
	public static void bilinearScale(BufferedImage dest, BufferedImage src, RenderingHints hints) {
		Graphics2D g = dest.createGraphics();
		if (hints != null)
			g.addRenderingHints(hints);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
	}

	/** A round icon, size x size: the image scaled to cover it, cut to a circle. */
	public static BufferedImage createRoundIconImage(BufferedImage image, int size) {
		BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		double scale = Math.max(size / (double) image.getWidth(), size / (double) image.getHeight());
		int w = (int) Math.round(image.getWidth() * scale);
		int h = (int) Math.round(image.getHeight() * scale);
		Graphics2D g = icon.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setClip(new Ellipse2D.Double(0, 0, size, size));
		g.drawImage(image, (size - w) / 2, (size - h) / 2, w, h, null);
		g.dispose();
		return icon;
	}

	/** The image as PNG, its resolution set to dpi. */
	public static byte[] ImagetoPNG(BufferedImage image, int dpi) {
		try {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
			IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
			String ppm = Integer.toString((int) Math.round(dpi / 0.0254));
			IIOMetadataNode phys = new IIOMetadataNode("pHYs");
			phys.setAttribute("pixelsPerUnitXAxis", ppm);
			phys.setAttribute("pixelsPerUnitYAxis", ppm);
			phys.setAttribute("unitSpecifier", "meter");
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
			root.appendChild(phys);
			meta.mergeTree("javax_imageio_png_1.0", root);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, meta), null);
			}
			writer.dispose();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The largest rectangle of the image's proportions, centred at (cx, cy), that holds only image
	 * pixels once the width x height image is turned by angle (radians) and scaled around (cx, cy)
	 * on a canvas of its own size (as the rotate-and-scale operation does).
	 */
	public static Rectangle rotateAndScaleAutoCrop(int width, int height, double angle, double cx, double cy, double scale) {
		AffineTransform tx = new AffineTransform();
		tx.translate(cx, cy);
		tx.rotate(angle);
		tx.scale(scale, scale);
		tx.translate(-cx, -cy);
		AffineTransform inv;
		try {
			inv = tx.createInverse();
		} catch (NoninvertibleTransformException e) {
			return new Rectangle(0, 0, width, height);
		}
		double lo = 0, hi = 1;
		for (int n = 0; n < 30; n++) {
			double t = (lo + hi) / 2;
			if (cornersInside(inv, width, height, cx, cy, t * width / 2, t * height / 2))
				lo = t;
			else
				hi = t;
		}
		double hw = lo * width / 2, hh = lo * height / 2;
		return new Rectangle((int) Math.ceil(cx - hw), (int) Math.ceil(cy - hh), (int) (2 * hw), (int) (2 * hh));
	}

	private static boolean cornersInside(AffineTransform inv, int width, int height, double cx, double cy, double hw, double hh) {
		for (int c = 0; c < 4; c++) {
			Point2D p = new Point2D.Double(cx + (c % 2 == 0 ? -hw : hw), cy + (c < 2 ? -hh : hh));
			if (p.getX() < 0 || p.getY() < 0 || p.getX() > width || p.getY() > height)
				return false;
			Point2D src = inv.transform(p, null);
			if (src.getX() < 0 || src.getY() < 0 || src.getX() > width || src.getY() > height)
				return false;
		}
		return true;
	}
}
