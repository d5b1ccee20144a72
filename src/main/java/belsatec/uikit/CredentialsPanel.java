package belsatec.uikit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Asks for a user name and a password, e.g. in a JOptionPane. */
public class CredentialsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel m_UserNameLabel = new JLabel("User name");
	private final JTextField m_UserNameField = new JTextField(20);
	private final JPasswordField m_PasswordField = new JPasswordField(20);

	public CredentialsPanel() {
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		add(m_UserNameLabel, c);
		add(m_UserNameField, c);
		c.gridy = 1;
		add(new JLabel("Password"), c);
		add(m_PasswordField, c);
	}

	/** Hides the user name when only a password is asked for. */
	public void setUserNameFieldVisible(boolean bVisible) {
		m_UserNameLabel.setVisible(bVisible);
		m_UserNameField.setVisible(bVisible);
	}

	public char[] getPassword() {
		return m_PasswordField.getPassword();
	}
}
