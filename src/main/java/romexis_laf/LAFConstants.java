/*
 * Fixed colours shared as static constants; three are translucent black or white, and two names
 * are aliases of others, so both names give the same Color object.
 */
package romexis_laf;

import java.awt.Color;

/** Colours of the program's look. */
public class LAFConstants {

	public static final Color BACKGROUND = new Color(0xF2F2F2);
	public static final Color COMPONENT_BACKGROUND = Color.WHITE;
	public static final Color HERO = new Color(0x0072CE);
	public static final Color CTA_BLUE = new Color(0x0091EA);
	public static final Color TAB_BLUE = new Color(0xD6E8F7);
	public static final Color DARK_BLUE = new Color(0x003B6F);
	/**
	 * Alpha 138 of 255 is about 54% opacity; 222 below is about 87% and 77 about 30%.
	 */
	public static final Color DARK54 = new Color(0, 0, 0, 138);
	public static final Color DARK87 = new Color(0, 0, 0, 222);
	public static final Color WHITE30 = new Color(255, 255, 255, 77);
	public static final Color GREY0 = new Color(0xFAFAFA);
	public static final Color GREY1 = new Color(0xEEEEEE);
	public static final Color GREY2 = new Color(0xE0E0E0);
	public static final Color GREY4 = new Color(0xBDBDBD);
	public static final Color GREY6 = new Color(0x757575);
	public static final Color grey7 = new Color(0x616161);
	public static final Color PANEL_BACKGROUND_DARK = new Color(0x303030);
	public static final Color TOOLBAR_BACKGROUND_DARK = new Color(0x262626);
	/**
	 * Equal in value to GREY2 but a separate object, so identity tests between the two fail.
	 */
	public static final Color TOOLBAR_TITLE_BACKGROUND = new Color(0xE0E0E0);
	public static final Color TOOLBAR_TITLE_BACKGROUND_DARK = new Color(0x3C3C3C);
	public static final Color OBJECT_BROWSER_BACKGROUND_DARK = new Color(0x424242);
	/**
	 * Aliases: the very objects held by GREY1 and DARK_BLUE.
	 */
	public static final Color PANEL_BORDER_GREY1 = GREY1;
	public static final Color PANEL_BORDER_DARK_BLUE = DARK_BLUE;
	public static final Color PANEL_BORDER_HERO_BLUE_TINT = new Color(0xB3D4F0);
}
