package renvitec.smiledesign.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

/** The teeth library's window: a list of teeth sets, each drawn as an icon with its title. */
public class TeethSelectionListDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Frame m_ParentFrame;

	public TeethSelectionListDialog(Frame parent, JList<TeethLibraryUI.TeethLibraryElement> list, boolean modeless) {
		super(parent, "Teeth library", !modeless);
		m_ParentFrame = parent;
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	public Frame getParentFrame() {
		return m_ParentFrame;
	}
}
