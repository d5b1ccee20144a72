package belsatec.uikit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/** Creates the program's icon buttons. */
public class ButtonFactory {

	/**
	 * A button with the icon, the rollover icon and the pressed icon (may be null); bToggle makes a
	 * toggle button, bPlain a flat one. The tracking name is the button's name.
	 */
	public static AbstractButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon pressedIcon, String tooltip,
			boolean bToggle, String trackingName, boolean bPlain) {
		AbstractButton button = bToggle ? new JToggleButton(action) : new JButton(action);
		button.setIcon(icon);
		button.setRolloverIcon(rolloverIcon);
		button.setSelectedIcon(rolloverIcon);
		button.setPressedIcon(pressedIcon != null ? pressedIcon : rolloverIcon);
		if (tooltip != null)
			button.setToolTipText(tooltip);
		button.setName(trackingName);
		button.setFocusPainted(false);
		button.setContentAreaFilled(!bPlain);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", bPlain);
		return button;
	}
}
