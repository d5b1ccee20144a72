/*
 * A modal dialog that shows persons in a read-only, single-selection table. When a search panel is
 * present, a search replaces the rows with the server's matches. m_Persons and the table rows stay
 * in the same order, so onOK maps the selected row to a person and loads that person from the
 * server. The dialog closes only after that load succeeds.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import belsatec.uikit.RxDialog;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Picks a patient: from the persons given, or from the server's patients found by a search text
 * (name or ID). OK leaves return value 0 and the patient in getSelectedPatient().
 */
public class PatientSelectionDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Caps how many patients one search asks the server for.
	 */
	private static final int MAX_FOUND = 200;

	private final IResourceProxy m_ResourceProxy;
	private final List<Person> m_Persons = new ArrayList<Person>();
	private final DefaultTableModel m_Model = new DefaultTableModel(new Object[] { "Last name", "First name", "ID", "Date of birth" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable m_Table = new JTable(m_Model);
	private final JTextField m_Search = new JTextField(20);
	private CPatient m_SelectedPatient = null;

	/** bFromList: only the persons given by setTableData are offered, without a search. */
	public PatientSelectionDlg(Frame owner, IResourceProxy resourceProxy, boolean bFromList) {
		super(owner, "Select patient", true);
		m_ResourceProxy = resourceProxy;
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_OutermostPanel.add(new JScrollPane(m_Table), BorderLayout.CENTER);
		if (!bFromList) {
			JPanel searchPanel = new JPanel();
			searchPanel.add(new JLabel("Search"));
			// PatientSelectionDlg2 finds the search box by this name in the component tree and
			// hides its panel.
			m_Search.setName("search");
			searchPanel.add(m_Search);
			JButton searchButton = new JButton("Search");
			// Both the button and Enter in the text field start a search.
			searchButton.addActionListener(e -> search());
			m_Search.addActionListener(e -> search());
			searchPanel.add(searchButton);
			m_OutermostPanel.add(searchPanel, BorderLayout.NORTH);
		}
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the persons to pick from. */
	public void setTableData(LinkedList<Person> persons) {
		// Clears both lists first, so a new call replaces the earlier rows instead of adding to
		// them.
		m_Persons.clear();
		m_Model.setRowCount(0);
		for (Person person : persons) {
			m_Persons.add(person);
			m_Model.addRow(new Object[] { person.getLastName(), person.getFirstName(), person.getExternalID(),
					RxTimeTools.formatDate(person.getDateOfBirth()) });
		}
	}

	/** Shows the server's patients that match the search text. */
	public void search() {
		try {
			LinkedList<Person> persons = new LinkedList<Person>();
			// Each patient found is reduced to its person for the table. A server failure shows an
			// error and leaves the table as it was, because setTableData is not reached.
			for (CPatient cpatient : m_ResourceProxy.selectCPatient(m_Search.getText().trim(), MAX_FOUND))
				persons.add(cpatient.getPerson());
			setTableData(persons);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	protected void onOK() {
		int row = m_Table.getSelectedRow();
		// With no row selected, OK does nothing and the dialog stays open.
		if (row < 0)
			return;
		try {
			// The person is read again by ID from the server rather than taken from the row. On
			// failure an error is shown, the dialog stays open, and m_SelectedPatient keeps its
			// earlier value.
			m_SelectedPatient = new CPatient(m_ResourceProxy.selectCPerson(m_Persons.get(row).getPersonID()));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Closes only after m_SelectedPatient is set.
		super.onOK();
	}

	public CPatient getSelectedPatient() {
		return m_SelectedPatient;
	}
}
