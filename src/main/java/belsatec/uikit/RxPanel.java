package belsatec.uikit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** Base of the program's panels: laid out along one axis, optionally titled, with an unsaved-changes flag. */
public class RxPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Set by subclasses when the panel holds changes not yet saved. */
	protected boolean m_bDirty = false;

	/** axis is BoxLayout.X_AXIS or Y_AXIS; a null title leaves the panel without a titled border. */
	public RxPanel(int axis, String title) {
		setLayout(new BoxLayout(this, axis));
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));
	}

	public boolean isDirty() {
		return m_bDirty;
	}

	/** Marks the changes as saved or dropped. */
	public void setClean() {
		m_bDirty = false;
	}
}
