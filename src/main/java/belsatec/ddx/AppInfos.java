/*
 * Keeps the parsed application accounts in m_Apps and mirrors them row by row into a
 * single-selection table. Selecting a row notifies the listeners, and the getters then read the
 * account at the selected row. setTableIndex selects a row from code.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import belsatec.uikit.PanelFactory;

/**
 * The registered application accounts (user, practice, labs) in a table. A picked account fires
 * DDXChangeEvent 401; the getters give the picked account's values.
 */
public class AppInfos {

	public static final int ACCOUNT_SELECTED = 401;

	private EventListenerList m_EventListeners = new EventListenerList();
	private Dimension m_TableSize;
	private DefaultTableModel m_Model = new DefaultTableModel(new String[] { "Registration", "Role", "Account", "ID" }, 0);
	private JTable m_Table;
	/**
	 * Kept in the same order as the table rows, so a row index picks its account; the table has no
	 * sorter that could reorder the rows.
	 */
	private List<PracticeInfoXML> m_Apps = new ArrayList<PracticeInfoXML>();

	public AppInfos(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
	}

	public JPanel createAccountsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(1);
		m_Table = new JTable(m_Model);
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_Table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && m_Table.getSelectedRow() >= 0) {
				DDXChangeEvent event = new DDXChangeEvent(this, ACCOUNT_SELECTED);
				for (DDXChangeListener l : m_EventListeners.getListeners(DDXChangeListener.class))
					l.ddxChangeActionPerformed(event);
			}
		});
		JScrollPane sp = new JScrollPane(m_Table);
		sp.setPreferredSize(m_TableSize);
		panel.add(sp);
		return panel;
	}

	public void setAccounts(List<PracticeInfoXML> apps) {
		// Copied, so later changes to the caller's list cannot move rows away from their accounts.
		m_Apps = new ArrayList<PracticeInfoXML>(apps);
		m_Model.setRowCount(0);
		for (PracticeInfoXML app : m_Apps)
			m_Model.addRow(new Object[] { app.getRegName(), app.getRole(), app.getName(), app.getParentID() });
	}

	/** Picks the row; rows outside the table are ignored. */
	public void setTableIndex(int row) {
		// Ignored before the panel exists. Selecting from code notifies the listeners too, since
		// it goes through the same selection model.
		if (m_Table != null && row >= 0 && row < m_Apps.size())
			m_Table.setRowSelectionInterval(row, row);
	}

	public int getTabIndex() {
		// -1 before createAccountsPanel has run or when nothing is selected.
		return m_Table == null ? -1 : m_Table.getSelectedRow();
	}

	private PracticeInfoXML selected() {
		int row = getTabIndex();
		// Without a selection the getters read an empty new PracticeInfoXML instead of failing.
		return row >= 0 ? m_Apps.get(row) : new PracticeInfoXML();
	}

	public String getAppID() { return selected().getParentID(); }
	public String getAppRole() { return selected().getRole(); }
	public String getRegName() { return selected().getRegName(); }
	public String getLabName() { return selected().getName(); }

	public void addDDXChangeListener(DDXChangeListener listener) {
		m_EventListeners.add(DDXChangeListener.class, listener);
	}
}
