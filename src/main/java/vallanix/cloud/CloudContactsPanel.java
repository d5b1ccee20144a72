/*
 * A modal dialog that lists the user's cloud contacts in a read-only table and lets the user add a
 * contact, remove one, or copy the chosen ones' e-mails into a case view's receiver field.
 * m_Contacts and the table model hold rows in the same order, so a table row index picks the
 * matching contact. setContactList rebuilds both on the event thread. Adding or removing sends the
 * contact to the cloud service, then fetches the whole list again and gives it to this table and
 * to the case view.
 */
package vallanix.cloud;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;
import ralradex.res.RxText;
import sellemex.cloud.CloudContact;

/** The cloud contacts of the user: add, remove, and put the chosen ones as receivers of the case being composed. */
public class CloudContactsPanel extends RxDialog {

	private static final long serialVersionUID = 1L;

	private CloudServicesProxyFacade m_CloudServices;
	private CloudCaseView m_CaseView;
	/**
	 * When true, the receivers button is disabled, so contacts cannot be copied to the receivers
	 * from here.
	 */
	private boolean m_LimitedReceivers;
	private List<CloudContact> m_Contacts = new ArrayList<CloudContact>();
	/**
	 * No cell is editable, so contacts change only through the add and delete buttons.
	 */
	private DefaultTableModel m_Model = new DefaultTableModel(new Object[] { RxText.L_NAME, "E-mail", "Company", "City" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JTable m_Table = new JTable(m_Model);
	private JTextField m_NameField = new JTextField(12);
	private JTextField m_EmailField = new JTextField(16);
	private JTextField m_CompanyField = new JTextField(12);
	private JTextField m_CityField = new JTextField(10);

	public CloudContactsPanel(Window owner, List<CloudContact> contacts, CloudServicesProxyFacade cloudServices, CloudCaseView caseView, boolean limitedReceivers) {
		super(owner, ResBase.L_SELECT_CONTACT, true);
		m_CloudServices = cloudServices;
		m_CaseView = caseView;
		m_LimitedReceivers = limitedReceivers;

		JPanel fields = new JPanel(new GridLayout(2, 4, 4, 2));
		fields.add(new JLabel(RxText.L_NAME));
		fields.add(new JLabel("E-mail"));
		fields.add(new JLabel("Company"));
		fields.add(new JLabel("City"));
		fields.add(m_NameField);
		fields.add(m_EmailField);
		fields.add(m_CompanyField);
		fields.add(m_CityField);

		JButton addBtn = new JButton(RxText.L_ADD);
		// Adds from the four text fields, each trimmed; an empty e-mail makes saveContact do
		// nothing.
		addBtn.addActionListener(e -> saveContact(m_NameField.getText().trim(), m_EmailField.getText().trim(), m_CompanyField.getText().trim(), m_CityField.getText().trim(), 1));
		JButton deleteBtn = new JButton(RxText.L_DELETE);
		// Resends the selected contact's own values with status 3, which setContactList leaves
		// out, so the row goes once the refreshed list carries that status.
		deleteBtn.addActionListener(e -> {
			CloudContact contact = getSelectedContact();
			if (contact != null)
				saveContact(contact.getAltName(), contact.getAltEmail(), contact.getAltCompany(), contact.getAltCity(), 3);
		});
		JButton toReceiversBtn = new JButton(ResBase.L_TO_RECEIVERS);
		toReceiversBtn.setEnabled(!m_LimitedReceivers);
		toReceiversBtn.addActionListener(e -> addSelectedToReceivers());
		JButton closeBtn = new JButton("OK");
		closeBtn.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addBtn);
		buttons.add(deleteBtn);
		buttons.add(toReceiversBtn);
		buttons.add(closeBtn);

		JPanel south = new JPanel(new BorderLayout());
		south.add(fields, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		m_OutermostPanel.add(new JScrollPane(m_Table), BorderLayout.CENTER);
		m_OutermostPanel.add(south, BorderLayout.SOUTH);
		setMinimumSize(new Dimension(640, 360));
		pack();
		setLocationRelativeTo(owner);
		setContactList(contacts);
	}

	/** Shows the contacts; removed ones (status 3) are left out. */
	public void setContactList(List<CloudContact> contacts) {
		// Runs on the event thread, and m_Contacts gets a new list instead of being cleared.
		// Because of invokeLater, the table is still empty right after the constructor returns and
		// fills on a later event cycle.
		SwingUtilities.invokeLater(() -> {
			m_Contacts = new ArrayList<CloudContact>();
			m_Model.setRowCount(0);
			if (contacts != null) {
				for (CloudContact contact : contacts) {
					if (contact.getStatus() != 3) {
						m_Contacts.add(contact);
						m_Model.addRow(new Object[] { contact.getAltName(), contact.getAltEmail(), contact.getAltCompany(), contact.getAltCity() });
					}
				}
			}
		});
	}

	private CloudContact getSelectedContact() {
		int row = m_Table.getSelectedRow();
		// A row of -1 (no selection) or one past the list gives null.
		return row >= 0 && row < m_Contacts.size() ? m_Contacts.get(row) : null;
	}

	private void saveContact(String name, String email, String company, String city, int status) {
		// An e-mail is required; without one, nothing is sent or refreshed.
		if (email == null || email.isEmpty())
			return;
		m_CloudServices.setOrUpdateContact(name, email, company, city, status);
		// The list is fetched again after the update, so both this table and the case view show
		// what the service returns, not a local edit.
		List<CloudContact> contacts = m_CloudServices.getContactList();
		setContactList(contacts);
		if (m_CaseView != null)
			m_CaseView.setContactList(contacts);
	}

	/** Appends the chosen contacts' e-mails to the receiver field of the case view. */
	private void addSelectedToReceivers() {
		if (m_CaseView == null)
			return;
		// Starts from the current receiver text, so addresses already there are kept.
		StringBuilder receivers = new StringBuilder(m_CaseView.getSendToFieldText());
		for (int row : m_Table.getSelectedRows()) {
			String email = m_Contacts.get(row).getAltEmail();
			// Checks against the growing text, so an address already listed, or chosen twice, is
			// added once. "; " goes only between addresses: an empty field plus a@x and b@y gives
			// "a@x; b@y".
			if (!containsAddress(receivers.toString(), email))
				receivers.append(receivers.length() > 0 ? "; " : "").append(email);
		}
		m_CaseView.setSendToFieldText(receivers.toString());
	}

	private static boolean containsAddress(String receivers, String email) {
		// Matches whole addresses as the case view splits them, ignoring case, so "A@x" counts as
		// present when "a@x" is listed.
		for (String part : CloudCaseView.splitReceiverEmails(receivers))
			if (part.equalsIgnoreCase(email))
				return true;
		return false;
	}
}
