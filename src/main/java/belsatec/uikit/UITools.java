package belsatec.uikit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import ralradex.tools.RxLogWriter;
import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

/** User interface helpers. */
public class UITools {

	public static final Color DEFAULT_BACKGROUND_COLOR = LAFConstants.BACKGROUND;

	/** Switches to the program's own look and feel. */
	public static void setRomexisLookAndFeel() {
		try {
			UIManager.setLookAndFeel(new RomexisLookAndFeel());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cannot set the look and feel: " + e);
		}
	}

	/** Switches to the platform's look and feel, e.g. for its native file dialogs. */
	public static void setSystemLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cannot set the system look and feel: " + e);
		}
	}

	/** The icon with its colours inverted and its transparency kept. */
	public static ImageIcon getNegative(ImageIcon icon) {
		int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = img.getRGB(x, y);
				img.setRGB(x, y, (argb & 0xff000000) | (~argb & 0x00ffffff));
			}
		}
		return new ImageIcon(img);
	}
}
