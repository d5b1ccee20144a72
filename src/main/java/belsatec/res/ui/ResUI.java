package belsatec.res.ui;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/** Icons of the user interface. */
public class ResUI extends RxRes {

	public static ImageIcon loadIcon(String name) {
		return loadIcon(ResUI.class, name);
	}

	/** bDark picks the variant for dark backgrounds. */
	public static ImageIcon loadImageIcon(String name, boolean bDark) {
		return loadIcon(ResUI.class, name, bDark);
	}
}
