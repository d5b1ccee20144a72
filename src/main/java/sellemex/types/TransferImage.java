package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/** The pixels of an image in a form that travels over RMI (e.g. one the server decoded). */
public class TransferImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_Width;
	private int m_Height;
	private int[] m_Rgb;

	public BufferedImage getAsBufferedImage() {
		BufferedImage image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, m_Width, m_Height, m_Rgb, 0, m_Width);
		return image;
	}
}
