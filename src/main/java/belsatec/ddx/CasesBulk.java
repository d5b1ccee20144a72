/*
 * Shows the open cases of an account in a single-selection table that it adds to itself, and fires
 * CASE_SELECTED to DDXChangeListener objects when a row gets selected; listeners then read the
 * case through getCaseID and getLabid. setCases clears the table, keeps its own list of the cases
 * in row order and builds one row per case. The lab ID in a row is replaced by an account name
 * when the list from setAccountList has a match.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

/** The open cases of an account in a table; a picked case fires DDXChangeEvent 402. */
public class CasesBulk extends JPanel {

	private static final long serialVersionUID = 1L;
	public static final int CASE_SELECTED = 402;

	private EventListenerList m_Listeners = new EventListenerList();
	private Dimension m_TableSize;
	/**
	 * The column order matches the values that setCases adds for each row.
	 */
	private DefaultTableModel m_Model = new DefaultTableModel(new String[] { "Case", "Lab", "Patient", "Patient ID", "Status", "Added", "Updated" }, 0);
	private JTable m_Table;
	/**
	 * Kept in row order, so a selected row indexes straight into it; the table has no sorter.
	 */
	private List<CaseXMLBulk> m_Cases = new ArrayList<CaseXMLBulk>();
	private List<PracticeInfoXML> m_Apps = new ArrayList<PracticeInfoXML>();

	public CasesBulk(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
	}

	public JPanel createCasesPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		m_Table = new JTable(m_Model);
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_Table.getSelectionModel().addListSelectionListener(e -> {
			// Fires for every settled selection that has a row; clearing the selection fires
			// nothing.
			if (!e.getValueIsAdjusting() && m_Table.getSelectedRow() >= 0) {
				DDXChangeEvent event = new DDXChangeEvent(this, CASE_SELECTED);
				for (DDXChangeListener l : m_Listeners.getListeners(DDXChangeListener.class))
					l.ddxChangeActionPerformed(event);
			}
		});
		JScrollPane sp = new JScrollPane(m_Table);
		sp.setPreferredSize(m_TableSize);
		add(sp);
		return this;
	}

	/** The accounts, whose names the table shows for the lab IDs. */
	public void setAccountList(List<PracticeInfoXML> apps) {
		// Read only by setCases, so it must come first; rows already shown keep their old lab
		// text.
		m_Apps = new ArrayList<PracticeInfoXML>(apps);
	}

	public void clearTable() {
		m_Cases.clear();
		m_Model.setRowCount(0);
	}

	public void setCases(List<CaseXMLBulk> cases) {
		clearTable();
		m_Cases.addAll(cases);
		for (CaseXMLBulk c : m_Cases) {
			String lab = c.getLab_id();
			for (PracticeInfoXML app : m_Apps) {
				// Matches the case's lab ID against each account's parent ID; every match
				// overwrites lab, so the last matching account wins, and with no match the raw ID
				// shows.
				if (app.getParentID().equals(c.getLab_id()))
					lab = app.getName();
			}
			m_Model.addRow(new Object[] { c.getId(), lab, c.getPatientName(), c.getPatient_external_id(), c.getStatus(), c.getAdd_date(), c.getUpdate_date() });
		}
	}

	private CaseXMLBulk selected() {
		int row = m_Table == null ? -1 : m_Table.getSelectedRow();
		// With no selection, or before createCasesPanel has run, a new CaseXMLBulk supplies empty
		// strings.
		return row >= 0 ? m_Cases.get(row) : new CaseXMLBulk();
	}

	public String getCaseID() { return selected().getId(); }
	public String getLabid() { return selected().getLab_id(); }

	public void addDDXChangeListener(DDXChangeListener listener) {
		m_Listeners.add(DDXChangeListener.class, listener);
	}
}
