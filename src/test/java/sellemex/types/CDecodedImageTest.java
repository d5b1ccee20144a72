/*
 * Round-trips a 40x30 picture, red on the left half and blue on the right, through an ImageIO
 * encoder and CDecodedImage.decode. The tests check size and pixels and whether the encoded bytes
 * are kept. PNG is compared exactly and JPEG within margins, since its compression shifts colours.
 */
package sellemex.types;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import sellemex.typesg.ImageInfo;

class CDecodedImageTest {

	private static byte[] encode(String format) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				image.setRGB(x, y, x < 20 ? Color.RED.getRGB() : Color.BLUE.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer exists for the format, which would otherwise
		// leave an empty array.
		assertTrue(ImageIO.write(image, format, out));
		return out.toByteArray();
	}

	private static CDecodedImage decoded(String format, byte[] bytes) {
		ImageInfo info = new ImageInfo();
		info.setImageFormat(format);
		return new CDecodedImage(info, bytes);
	}

	@Test
	void decodesPngExactlyAndJpgClosely() throws Exception {
		CDecodedImage png = decoded("png", encode("png"));
		// decode(false) keeps the encoded bytes on the CImage, while decode(true) drops them, as
		// the jpg case checks.
		assertTrue(png.decode(false));
		assertEquals(40, png.getWidth());
		assertEquals(30, png.getHeight());
		assertEquals(Color.RED.getRGB(), png.getOrigImage().getRGB(5, 5));
		assertEquals(Color.BLUE.getRGB(), png.getDisplayImage(false).getRGB(35, 5), "no operations: shown as decoded");
		assertNotNull(png.getCImage().getArrImage(), "bytes kept");

		CDecodedImage jpg = decoded("jpg", encode("jpg"));
		assertTrue(jpg.decode(true));
		assertNull(jpg.getCImage().getArrImage(), "bytes dropped once decoded");
		assertEquals(40, jpg.getImage().getWidth());
		// Probes at x=5 and x=35 lie 15 pixels from the colour edge at x=20, away from where
		// compression blends the two halves.
		Color left = new Color(jpg.getOrigImage().getRGB(5, 15));
		Color right = new Color(jpg.getOrigImage().getRGB(35, 15));
		assertTrue(left.getRed() > 200 && left.getBlue() < 60, "left half red: " + left);
		assertTrue(right.getBlue() > 200 && right.getRed() < 60, "right half blue: " + right);
	}

	@Test
	void undecodableOrMissingBytesGiveFalse() throws Exception {
		// Seven bytes labelled dcm cannot be decoded, and a missing byte array also gives false.
		assertFalse(decoded("dcm", new byte[] { 'D', 'I', 'C', 'M', 0, 1, 2 }).decode(false));
		assertFalse(decoded("png", null).decode(false));
	}
}
