package belsatec.ui;

import java.awt.Dimension;

import javax.swing.JPanel;

/** The logo of the login screen; its art is not part of this source, so the place stays blank. */
public class LoginAnimatedPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int SIZE = 64;

	/** scale multiplies the logo's size. */
	public LoginAnimatedPanel(int scale) {
		setOpaque(false);
		Dimension d = new Dimension(SIZE * scale, SIZE * scale);
		setPreferredSize(d);
		setMaximumSize(d);
	}
}
