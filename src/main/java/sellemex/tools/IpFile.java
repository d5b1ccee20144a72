package sellemex.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reading and writing image files. */
public class IpFile {

	/** Format code of writeImage: JPEG. */
	public static final int FORMAT_JPEG = 1;

	/** The image of the file, null if it holds none that can be read. */
	public static BufferedImage readAsBufferedImage(String fileName, String extension) throws IOException {
		return ImageIO.read(new File(fileName));
	}

	/**
	 * Writes the image as JPEG (format 1, with the quality 0..1 and the resolution in dots per
	 * inch) or else as PNG.
	 *
	 * @param readOnly make the written file read-only
	 */
	public static void writeImage(BufferedImage image, String fileName, int format, float quality, boolean readOnly, int dpi) throws IOException {
		File file = new File(fileName);
		boolean jpeg = format == FORMAT_JPEG;
		ImageWriter writer = ImageIO.getImageWritersByFormatName(jpeg ? "jpg" : "png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		BufferedImage out = image;
		IIOMetadata meta = null;
		if (jpeg) {
			out = new BufferedImage(image.getWidth(), image.getHeight(), image.getRaster().getNumBands() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
			out.getGraphics().drawImage(image, 0, 0, null);
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(out), param);
			Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
			NodeList jfif = tree.getElementsByTagName("app0JFIF");
			if (jfif.getLength() > 0) {
				Element e = (Element) jfif.item(0);
				e.setAttribute("resUnits", "1");
				e.setAttribute("Xdensity", Integer.toString(dpi));
				e.setAttribute("Ydensity", Integer.toString(dpi));
				meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
			}
		}
		file.delete();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(out, null, meta), param);
		} finally {
			writer.dispose();
		}
		if (readOnly)
			file.setReadOnly();
	}
}
