/*
 * Builds an undecorated window with copies of the view's toolbar buttons in a four-column grid,
 * and stacks the popup groups of the UI and of the extra source beneath them. onCancel hides and
 * disposes the window, and every copied button calls it before clicking its original.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

import belsatec.imodule.IRxApplication;
import romexis_laf.LAFConstants;

/**
 * The tool popup of a 3D view: the module's view buttons (each pressing its toolbar button and
 * closing the popup) and the groups that the view and the clicked part add (IPopupMenuButtons).
 */
public class ToolPopup extends JWindow {

	private static final long serialVersionUID = 1L;

	public ToolPopup(IRxApplication app, LinkedList<AbstractButton> viewButtons, AbstractUI ui, IPopupMenuButtons additionalButtons) {
		super(app != null ? app.getMainFrame() : null);
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBackground(LAFConstants.TAB_BLUE);
		content.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		JPanel buttons = new JPanel(new GridLayout(0, 4, 2, 2));
		buttons.setOpaque(false);
		for (AbstractButton b : viewButtons) {
			if (b == null)
				continue;
			// The copy takes the text, icon, tooltip and enabled state at build time; later
			// changes to the original do not reach it.
			JButton copy = new JButton(b.getText(), b.getIcon());
			copy.setToolTipText(b.getToolTipText());
			copy.setEnabled(b.isEnabled());
			copy.addActionListener(e -> {
				onCancel();
				b.doClick();
			});
			buttons.add(copy);
		}
		content.add(buttons);
		if (ui instanceof IPopupMenuButtons)
			addGroups(content, ((IPopupMenuButtons) ui).getPopupMenuButtons());
		// The second source is skipped when it is the same object as the UI, so its groups are not
		// added twice.
		if (additionalButtons != null && additionalButtons != ui)
			addGroups(content, additionalButtons.getPopupMenuButtons());
		setContentPane(content);
		pack();
	}

	private static void addGroups(JPanel content, LinkedList<Object> groups) {
		// Strings become title labels and components are added as they are; entries of any other
		// type are ignored.
		for (Object o : groups) {
			if (o instanceof String)
				content.add(new JLabel((String) o));
			else if (o instanceof Component)
				content.add((Component) o);
		}
	}

	/** Closes the popup without a choice. */
	public void onCancel() {
		setVisible(false);
		dispose();
	}
}
