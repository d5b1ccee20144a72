package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import renvitec.smiledesign.controls.TeethHolder;

class SmileDesignImageGeneratorTest {

	/** The report's teeth picture on a wide, low canvas still shows the teeth (centred on its height). */
	@Test
	void teethImageOnAWideCanvasShowsTheTeeth() {
		TeethHolder th = new TeethHolder(null);
		th.setCaliber(0.05);
		th.createDefaultList(0);
		th.setLocation(900, 700);
		BufferedImage img = SmileDesignImageGenerator.getTeethImage2(th, true, 800, 300, false);
		int opaque = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) >>> 24) > 200)
					opaque++;
		assertTrue(opaque > img.getWidth() * img.getHeight() / 10, "teeth pixels: " + opaque + " of " + img.getWidth() + "x" + img.getHeight());
	}
}
