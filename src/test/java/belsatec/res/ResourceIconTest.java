/*
 * Checks that ResImg.loadIcon finds an image on the class path and otherwise returns a blank
 * 16-pixel placeholder. It also checks that asking for a dark variant that does not exist gives
 * the plain image.
 */
package belsatec.res;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;

class ResourceIconTest {

	@Test
	void classPathImageElseBlankPlaceholder() throws Exception {
		ImageIcon missing = ResImg.loadIcon("no_such_icon.png");
		assertEquals(16, missing.getIconWidth());
		// The top byte of the ARGB value is alpha, so 0 at the centre pixel (8, 8) means
		// transparent.
		assertEquals(0, ((BufferedImage) missing.getImage()).getRGB(8, 8) >>> 24, "placeholder is blank");

		// Writes the probe image beside ResImg.class on disk so the class-path lookup finds it,
		// which needs the classes in a folder rather than a jar.
		File folder = new File(ResImg.class.getResource("ResImg.class").toURI()).getParentFile();
		File png = new File(folder, "probe_icon.png");
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", png);
		try {
			assertEquals(32, ResImg.loadIcon("probe_icon.png").getIconWidth());
			assertEquals(32, ResImg.loadIcon("probe_icon.png", true).getIconWidth(), "no dark variant: the plain one");
		} finally {
			png.delete();
		}
	}
}
