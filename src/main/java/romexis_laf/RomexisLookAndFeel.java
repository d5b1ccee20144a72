/*
 * Extends Metal, overriding its name and two defaults, with helpers that build fonts of one
 * family.
 */
package romexis_laf;

import java.awt.Font;
import java.awt.RenderingHints;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/** The program's look and feel: Metal with the program's colours and font. */
public class RomexisLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;

	private static final String FONT_NAME = Font.SANS_SERIF;

	public static String getFontName() {
		return FONT_NAME;
	}

	public static Font getFont() {
		// A new Font on each call, 12 point; the medium one is 14.
		return new Font(FONT_NAME, Font.PLAIN, 12);
	}

	public static Font getMediumFont() {
		return new Font(FONT_NAME, Font.PLAIN, 14);
	}

	public static Object getTextAntialias() {
		return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	}

	@Override
	public String getName() {
		return "RxLookAndFeel";
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		// Runs first so the puts below override Metal's entries.
		super.initComponentDefaults(table);
		// ColorUIResource marks the value as a default, which Swing replaces on a look-and-feel
		// switch.
		table.put("Panel.background", new ColorUIResource(LAFConstants.BACKGROUND));
		table.put("SplitPaneUI", RomexisSplitPaneUI.class.getName());
	}
}
