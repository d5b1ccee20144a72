package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/** Panels, fillers and borders in the program's layout. */
public class PanelFactory {

	/** A transparent panel laid out along the axis (BoxLayout.X_AXIS or Y_AXIS). */
	public static JPanel createEmptyPanel(int axis) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, axis));
		panel.setOpaque(false);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		return panel;
	}

	public static Component createFillerX() {
		return Box.createHorizontalGlue();
	}

	public static Component createFillerX(int width) {
		return Box.createRigidArea(new Dimension(width, 0));
	}

	public static Component createFillerY() {
		return Box.createVerticalGlue();
	}

	public static Component createFillerY(int height) {
		return Box.createRigidArea(new Dimension(0, height));
	}

	/** A horizontal line between parts laid out from top to bottom. */
	public static JComponent createSeparatorY() {
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
		return separator;
	}

	/** Gives the button a rounded, shaded border; bDark for dark backgrounds. */
	public static void createRoundShadedBorder(AbstractButton button, boolean bDark) {
		Color color = bDark ? Color.DARK_GRAY : Color.LIGHT_GRAY;
		button.setBorder(BorderFactory.createCompoundBorder(RoundedBorder.createRoundedBorder(8, 1, color, null),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
		button.setContentAreaFilled(false);
	}
}
