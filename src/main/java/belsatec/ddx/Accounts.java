/*
 * Lists labs in a two-column table and tells registered listeners when the user picks one.
 * setAccounts fills the table from parsed accounts. The event carries this Accounts object and
 * type 1, not the row that was picked.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import belsatec.uikit.PanelFactory;

/** The labs of the practice in a table; a lab picked by the user fires DDXChangeEvent 1. */
public class Accounts {

	public static final int ACCOUNT_SELECTED = 1;

	private EventListenerList m_EventListeners = new EventListenerList();
	private Dimension m_TableSize;
	/**
	 * Column 0 holds the lab ID and column 1 the name; rows are added only by setAccounts.
	 */
	private DefaultTableModel m_Model = new DefaultTableModel(new String[] { "Lab ID", "Lab" }, 0);

	public Accounts(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
	}

	public JPanel createAccountsPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(1);
		JTable table = new JTable(m_Model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Fires once the selection settles, and not when the selection is cleared.
			if (!e.getValueIsAdjusting() && table.getSelectedRow() >= 0) {
				DDXChangeEvent event = new DDXChangeEvent(this, ACCOUNT_SELECTED);
				for (DDXChangeListener l : m_EventListeners.getListeners(DDXChangeListener.class))
					l.ddxChangeActionPerformed(event);
			}
		});
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(m_TableSize);
		panel.add(sp);
		return panel;
	}

	public void setAccounts(List<AccountXML> accounts) {
		// Clears the rows first, so each call replaces the whole list.
		m_Model.setRowCount(0);
		for (AccountXML acc : accounts)
			m_Model.addRow(new Object[] { acc.getId(), acc.getName() });
	}

	public void addDDXChangeListener(DDXChangeListener listener) {
		m_EventListeners.add(DDXChangeListener.class, listener);
	}
}
