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
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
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

	/** An empty border of the width on every side. */
	public static Border createFillerBorder(int width) {
		return BorderFactory.createEmptyBorder(width, width, width, width);
	}

	/** A row of buttons at the right; a null entry leaves a gap between groups. */
	public static JPanel createButtonPanel(JComponent[] buttons) {
		return createButtonPanel(buttons, true);
	}

	/** A row of buttons, at the right (bRightAlign) or at the left; a null entry leaves a gap between groups. */
	public static JPanel createButtonPanel(JComponent[] buttons, boolean bRightAlign) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		if (bRightAlign)
			panel.add(Box.createHorizontalGlue());
		for (int i = 0; i < buttons.length; i++) {
			if (i > 0)
				panel.add(createFillerX(4));
			if (buttons[i] == null)
				panel.add(createFillerX(12));
			else
				panel.add(buttons[i]);
		}
		if (!bRightAlign)
			panel.add(Box.createHorizontalGlue());
		return panel;
	}

	/** A borderless, transparent scroll pane around the component (may be null); bVerticalOnly never scrolls sideways. */
	public static JScrollPane wrapInAScrollPane(JComponent c, boolean bVerticalOnly) {
		JScrollPane sp = new JScrollPane(c);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		if (bVerticalOnly)
			sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		return sp;
	}
}
