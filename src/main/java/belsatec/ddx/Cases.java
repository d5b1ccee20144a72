/*
 * Builds two Swing panels: a single-selection table of pending cases backed by the inner
 * CasesTableModel, and a table of the selected case's files. It tells DDXChangeListener objects
 * when the user picks a case. setCases replaces the rows and sorts them by the current sort
 * column, and setAccounts turns lab IDs into lab names for display and sorting. A user pick first
 * copies the row into the case fields and only then fires CASE_SELECTED, so listeners can already
 * read the getters. createCasesPanel must run before the selection methods do anything, and
 * createCaseInfoPanel before setCaseFiles fills anything.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import belsatec.uikit.PanelFactory;

/**
 * The pending cases table of the sender dialogs and the files table of the selected case. A case
 * picked by the user fires DDXChangeEvent 201; the getters give the values of the selected row
 * once setSelectedCaseRowData has copied them.
 */
public class Cases {

	public static final int CASE_SELECTED = 201;

	private EventListenerList m_EventListeners = new EventListenerList();
	private Dimension m_TableSize;
	private Dimension m_TextAreaSize;
	private CasesTableModel m_TableModel = new CasesTableModel();
	private JTable m_Table;
	private DefaultTableModel m_FilesModel;
	private List<AccountXML> m_Accounts = new ArrayList<AccountXML>();
	/**
	 * Set around the selection made in setRowSelected, so that the listener neither copies the row
	 * nor fires CASE_SELECTED for it.
	 */
	private boolean m_bSelecting = false;

	/**
	 * Refreshed only by setSelectedCaseRowData, so they keep the last copied case after setCases,
	 * clearTable or a deselection.
	 */
	private String m_CaseID = "";
	private String m_PracticeID = "";
	private String m_LabID = "";
	private String m_PatientID = "";
	private String m_PatientName = "";
	private String m_CaseStatus = "";

	public Cases(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}

	public JPanel createCasesPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(1);
		m_Table = new JTable(m_TableModel);
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_Table.getSelectionModel().addListSelectionListener(e -> {
			// Skips the intermediate events of a drag, the selection made by setRowSelected, and
			// the event of a cleared selection, which reports row -1.
			if (!e.getValueIsAdjusting() && !m_bSelecting && m_Table.getSelectedRow() >= 0) {
				setSelectedCaseRowData();
				fireChange(CASE_SELECTED);
			}
		});
		JScrollPane sp = new JScrollPane(m_Table);
		sp.setPreferredSize(m_TableSize);
		panel.add(sp);
		return panel;
	}

	/** The files of the selected case. */
	public JPanel createCaseInfoPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.add(new JLabel("Files of the selected case"));
		m_FilesModel = new DefaultTableModel(new String[] { "File", "Created", "Originator" }, 0);
		JScrollPane sp = new JScrollPane(new JTable(m_FilesModel));
		sp.setPreferredSize(m_TextAreaSize);
		panel.add(sp);
		return panel;
	}

	/** The labs, whose names the table shows for the lab IDs. */
	public void setAccounts(List<AccountXML> accounts) {
		// The list is copied, so later changes to the caller's list don't reach the lookup; the
		// refresh redraws the Lab column, but the rows are not sorted again.
		m_Accounts = new ArrayList<AccountXML>(accounts);
		m_TableModel.fireTableDataChanged();
	}

	public void clearTable() {
		// Empties the model's list in place; the selection getters keep their last values.
		m_TableModel.m_Rows.clear();
		m_TableModel.fireTableDataChanged();
	}

	public void setCases(List<CaseXML> cases) {
		// The caller's list is copied, so sorting reorders only the table's rows; sort also fires
		// the table refresh.
		m_TableModel.m_Rows = new ArrayList<CaseXML>(cases);
		m_TableModel.sort();
	}

	public void setCaseFiles(List<CaseFileXML> files) {
		if (m_FilesModel == null)
			return;
		// Old file rows are dropped first; a null list leaves the table empty.
		m_FilesModel.setRowCount(0);
		if (files != null) {
			for (CaseFileXML f : files)
				m_FilesModel.addRow(new Object[] { f.getImage_name(), f.getImage_created(), f.getImage_originator() });
		}
	}

	public CasesTableModel getTableModel() {
		return m_TableModel;
	}

	/**
	 * col is not range-checked: 0 to 5 pick their column, and any other value sorts by the update
	 * date through the default branch of getValue.
	 */
	public void setSortColumn(int col) {
		m_TableModel.m_nSortCol = col;
		m_TableModel.sort();
	}

	/** Selects the row without firing a change; rows outside the table are ignored. */
	public void setRowSelected(int row) {
		if (m_Table == null || row < 0 || row >= m_TableModel.getRowCount())
			return;
		m_bSelecting = true;
		// The selection model calls the listener during this call, while the flag is still true,
		// so no change is fired.
		m_Table.setRowSelectionInterval(row, row);
		m_bSelecting = false;
	}

	public int getSelectedRow() {
		return m_Table == null ? -1 : m_Table.getSelectedRow();
	}

	public void DeselectCaseSelection() {
		if (m_Table != null)
			m_Table.clearSelection();
	}

	/** Copies the values of the selected row for the getters; with no selection they are emptied. */
	public void setSelectedCaseRowData() {
		int row = getSelectedRow();
		// The view row serves directly as the list index, which holds because the table has no row
		// sorter; with no selection, a fresh CaseXML supplies the values.
		CaseXML c = row >= 0 ? m_TableModel.m_Rows.get(row) : new CaseXML();
		m_CaseID = c.getCase_id();
		m_PracticeID = c.getPractice_id();
		m_LabID = c.getLab_id();
		m_PatientID = c.getPatient_external_id();
		m_PatientName = c.getPatient_name();
		m_CaseStatus = c.getStatus();
	}

	public String getCaseID() { return m_CaseID; }
	public String getPracticeID() { return m_PracticeID; }
	public String getLabID() { return m_LabID; }
	public String getPatientID() { return m_PatientID; }
	public String getPatientName() { return m_PatientName; }
	public String getCaseStatus() { return m_CaseStatus; }

	public void addDDXChangeListener(DDXChangeListener listener) {
		m_EventListeners.add(DDXChangeListener.class, listener);
	}

	private void fireChange(int id) {
		DDXChangeEvent event = new DDXChangeEvent(this, id);
		// Every registered listener gets the same event object, on the thread that changed the
		// selection.
		for (DDXChangeListener l : m_EventListeners.getListeners(DDXChangeListener.class))
			l.ddxChangeActionPerformed(event);
	}

	/**
	 * A linear search over the accounts by ID; an unknown lab ID, or an empty account list, shows
	 * and sorts as the raw ID.
	 */
	private String labName(String labID) {
		for (AccountXML acc : m_Accounts) {
			if (acc.getId().equals(labID))
				return acc.getName();
		}
		return labID;
	}

	/** The case rows, sorted by one column; by the add date the newest comes first. */
	public class CasesTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * The index of "Added" in m_Headers; sort reverses the order for this column only.
		 */
		private static final int ADD_DATE_COL = 5;
		private final String[] m_Headers = { "Case", "Lab", "Patient", "Patient ID", "Status", "Added", "Updated" };
		private List<CaseXML> m_Rows = new ArrayList<CaseXML>();
		private int m_nSortCol = ADD_DATE_COL;

		public int getSortCol() {
			return m_nSortCol;
		}

		public int getAddDate_ColNum() {
			return ADD_DATE_COL;
		}

		private void sort() {
			// Keys are compared as text through String.valueOf, so case IDs 10 and 2 sort as "10"
			// before "2".
			Comparator<CaseXML> cmp = Comparator.comparing(c -> String.valueOf(getValue(c, m_nSortCol)));
			// List.sort is stable, so rows with equal keys keep their previous relative order.
			m_Rows.sort(m_nSortCol == ADD_DATE_COL ? cmp.reversed() : cmp);
			fireTableDataChanged();
		}

		private Object getValue(CaseXML c, int col) {
			switch (col) {
			case 0: return c.getCase_id();
			case 1: return labName(c.getLab_id());
			case 2: return c.getPatient_name();
			case 3: return c.getPatient_external_id();
			case 4: return c.getStatus();
			case 5: return c.getAdd_date();
			default: return c.getUpdate_date();
			}
		}

		@Override
		public int getRowCount() {
			return m_Rows.size();
		}

		@Override
		public int getColumnCount() {
			return m_Headers.length;
		}

		@Override
		public String getColumnName(int col) {
			return m_Headers[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			return getValue(m_Rows.get(row), col);
		}
	}
}
