package belsatec.ui;

import javax.swing.JPanel;

/** A panel of a module's screen that the module hides and shows. */
public class HidingPanel extends JPanel {

	private static final long serialVersionUID = 1L;
}
