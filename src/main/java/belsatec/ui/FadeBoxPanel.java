package belsatec.ui;

import java.awt.Color;

import javax.swing.JPanel;

/** The frame of a module's screen: titled boxes of its parts, in a light or a black look. */
public class FadeBoxPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The black look of the modules' screens. */
	public static boolean m_BlackMode = false;
	/** The colour of texts on the boxes. */
	public static Color m_TextColor = Color.BLACK;
}
