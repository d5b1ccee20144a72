package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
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

	/** A fixed gap of the width in a row. */
	public static Component createHorizontalSpacer(int width) {
		return Box.createHorizontalStrut(width);
	}

	/** Gives the components the largest preferred width (dims 1), height (dims 2) or both (dims 3). */
	public static void makeSameSize(JComponent[] comps, short dims) {
		int width = 0, height = 0;
		for (JComponent c : comps) {
			width = Math.max(width, c.getPreferredSize().width);
			height = Math.max(height, c.getPreferredSize().height);
		}
		for (JComponent c : comps) {
			Dimension d = c.getPreferredSize();
			if ((dims & 1) != 0)
				d.width = width;
			if ((dims & 2) != 0)
				d.height = height;
			c.setPreferredSize(d);
			c.setMinimumSize(d);
			c.setMaximumSize(d);
		}
	}
}
