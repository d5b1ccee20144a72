package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.JComponent;

/** Layout helpers. */
public class LayoutTools {

	/** Fixes the component's minimum, preferred and maximum size to width x height. */
	public static void setComponentSize(JComponent c, int width, int height) {
		Dimension d = new Dimension(width, height);
		c.setMinimumSize(d);
		c.setPreferredSize(d);
		c.setMaximumSize(d);
	}
}
