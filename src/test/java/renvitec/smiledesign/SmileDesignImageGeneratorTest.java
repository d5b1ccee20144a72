package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import renvitec.smiledesign.controls.TeethHolder;

class SmileDesignImageGeneratorTest {

	/**
	 * The report's (and the CAD/CAM export's) teeth picture shows the teeth of each default set,
	 * large or small for the canvas, on a wide, low canvas and on the 800x600 one.
	 */
	@Test
	void teethImageShowsTheTeeth() {
		for (int style = 0; style < 5; style++)
			for (double caliber : new double[] { 0.05, 0.11 })
				for (int h : new int[] { 300, 600 }) {
					TeethHolder th = new TeethHolder(null);
					th.setCaliber(caliber);
					th.createDefaultList(style);
					th.setLocation(900, 700);
					BufferedImage img = SmileDesignImageGenerator.getTeethImage2(th, true, 800, h, false);
					int opaque = 0;
					for (int y = 0; y < img.getHeight(); y++)
						for (int x = 0; x < img.getWidth(); x++)
							if ((img.getRGB(x, y) >>> 24) > 200)
								opaque++;
					assertTrue(img.getWidth() > 700 && opaque > img.getWidth() * img.getHeight() / 3,
							"set " + style + ", caliber " + caliber + ": teeth pixels " + opaque + " of " + img.getWidth() + "x" + img.getHeight());
				}
	}
}
