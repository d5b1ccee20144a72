/*
 * Shows the undo history of an UndoManager in a popup list and turns a click on an entry into a
 * run of redo or undo calls. setUndoManager has to come first: it gives the list the manager's
 * model, and clicks do nothing until a manager is set. The popup opens at the parent's top-right
 * corner only while the parent is on screen. setCurrentCmd moves the selection later, on the event
 * thread.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Undo history as a list that drops down from the top-right corner of its parent; a click on an
 * entry undoes or redoes up to it.
 */
public class UndoManagerDropDownListUI implements IUndoManagerUI {

	private final JPopupMenu m_Popup = new JPopupMenu();
	private final JList<Object> m_List = new JList<Object>();
	private final JScrollPane m_Scroll = new JScrollPane(m_List);
	private UndoManager m_UndoManager = null;
	private Component m_Parent = null;

	public UndoManagerDropDownListUI() {
		m_List.setCellRenderer(new UndoListRenderer());
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// locationToIndex gives -1 for an empty list, and a click below the last entry
				// gives the last one.
				int index = m_List.locationToIndex(e.getPoint());
				if (index >= 0)
					changeCurrentUndoStep(index);
			}
		});
		m_Scroll.setPreferredSize(new Dimension(200, 160));
		m_Popup.add(m_Scroll);
	}

	/** Steps through the history from the current entry to the clicked one. */
	private void changeCurrentUndoStep(int newIndex) {
		if (m_UndoManager == null)
			return;
		// Example: from current 2, a click on 5 redoes three times, a click on 0 undoes twice, and
		// a click on 2 does nothing.
		int current = m_UndoManager.getCurrentCommandIndex();
		for (int n = current; n < newIndex; n++)
			m_UndoManager.RedoLast();
		for (int n = current; n > newIndex; n--)
			m_UndoManager.UndoLast();
	}

	@Override
	public void setVisible(boolean b) {
		if (b && m_Parent != null && m_Parent.isShowing()) {
			Dimension size = m_Popup.getPreferredSize();
			// Lines the popup's right edge up with the parent's right edge.
			m_Popup.show(m_Parent, m_Parent.getWidth() - size.width, 0);
		} else {
			m_Popup.setVisible(false);
		}
	}

	@Override
	public void setCurrentCmd(final int currentCmd) {
		SwingUtilities.invokeLater(() -> {
			m_List.setSelectedIndex(currentCmd);
			m_List.ensureIndexIsVisible(currentCmd);
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setUndoManager(UndoManager mgr) {
		m_UndoManager = mgr;
		m_List.setModel(mgr.getModel());
	}

	@Override
	public void setParent(Component c) {
		m_Parent = c;
	}

	@Override
	public void setFrame(Frame frame) {
	}

	@Override
	public JComponent getPanel() {
		return m_Popup;
	}

	@Override
	public void createUI() {
	}
}
