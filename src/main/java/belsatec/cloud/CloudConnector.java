package belsatec.cloud;

import java.awt.GridLayout;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;

/**
 * The cloud login panel of CloudLoginDlg and its logic: logs the user's stored cloud account in
 * through the server, checks the user's cloud keys, saves the credentials typed in.
 * connectCloud answers 5 (connected), 7 (credentials missing or refused) or 10 (cloud not
 * reachable); checkCloudKeys answers 8 (keys match) or 9 (they don't).
 */
public class CloudConnector {

	public static final int CONNECTED = 5;
	public static final int CREDENTIALS_NEEDED = 7;
	public static final int KEYS_OK = 8;
	public static final int KEYS_MISMATCH = 9;
	public static final int NOT_REACHABLE = 10;

	private final IRxApplication m_App;
	private final boolean m_OnlyCredentialComparison;
	private final JPanel m_Panel = new JPanel(new GridLayout(0, 1, 4, 4));
	private final JTextField m_UserField = new JTextField(30);
	private final JPasswordField m_PasswordField = new JPasswordField(30);
	private final JLabel m_StatusLabel = new JLabel(" ");
	private CUser m_User;

	public CloudConnector(CloudLoginDlg dialog, IRxApplication app, boolean onlyCredentialComparison) {
		m_App = app;
		m_OnlyCredentialComparison = onlyCredentialComparison;
		m_Panel.add(new JLabel(ResBase.L_CLOUD_USER));
		m_Panel.add(m_UserField);
		m_Panel.add(new JLabel(ResBase.L_CLOUD_PASSWORD));
		m_Panel.add(m_PasswordField);
		m_Panel.add(m_StatusLabel);
	}

	public JPanel getPanel() {
		return m_Panel;
	}

	public void setUser(CUser user) {
		m_User = user;
		m_UserField.setText(user.getCPerson().getCloudUserName() != null ? user.getCPerson().getCloudUserName() : "");
		m_UserField.setEditable(!m_OnlyCredentialComparison || m_UserField.getText().isEmpty());
	}

	/** Logs the stored cloud account in; on success also makes sure the user has cloud keys. */
	public int connectCloud(boolean showLoginDlg) {
		CloudServicesProxyFacade cloudServices = m_App.getCloudServices();
		CPerson person = m_User.getCPerson();
		String password = storedPassword(person);
		if (person.getCloudUserName() == null || person.getCloudUserName().isEmpty() || password == null) {
			m_StatusLabel.setText(ResBase.L_CLOUD_LOGIN);
			return CREDENTIALS_NEEDED;
		}
		CloudResponseCarrier response = cloudServices == null ? null : cloudServices.setAuthenticated(person.getCloudUserName(), password, person.getPrivateKey(), person.getPublicKey());
		int status = response != null ? response.getHttpStatusCode() : 0;
		if (status == 200) {
			m_StatusLabel.setText(" ");
			checkCloudKeys(showLoginDlg);
			return CONNECTED;
		}
		if (status == 401 || status == 403) {
			m_StatusLabel.setText(ResBase.L_CLOUD_LOGIN_FAILED);
			return CREDENTIALS_NEEDED;
		}
		m_StatusLabel.setText(ResBase.L_CLOUD_NOT_REACHABLE);
		return NOT_REACHABLE;
	}

	/**
	 * Makes a key pair for a user who has none and stores its public key in the cloud when the
	 * cloud has none; then compares the user's public key with the cloud's.
	 */
	public int checkCloudKeys(boolean showLoginDlg) {
		CloudServicesProxyFacade cloudServices = m_App.getCloudServices();
		CPerson person = m_User.getCPerson();
		try {
			if (person.getPrivateKey() == null || person.getPublicKey() == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair keys = generator.generateKeyPair();
				CPerson changed = new CPerson(person);
				changed.setPrivateKey(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
				changed.setPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
				savePerson(changed);
			}
			String cloudKey = cloudServices.getUsersPublicKey(person.getCloudUserName());
			if (cloudKey == null || cloudKey.isEmpty()) {
				cloudServices.setUsersPublicKey(person.getPublicKey(), person.getCloudUserName());
				cloudKey = person.getPublicKey();
			}
			if (!cloudKey.equals(person.getPublicKey())) {
				m_StatusLabel.setText(ResBase.L_CLOUD_KEYS_DONT_MATCH);
				return KEYS_MISMATCH;
			}
			cloudServices.setKeys(person.getPublicKey(), person.getPrivateKey());
			return KEYS_OK;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud key check failed: " + e.getMessage());
			m_StatusLabel.setText(ResBase.L_CLOUD_KEYS_DONT_MATCH);
			return KEYS_MISMATCH;
		}
	}

	/** 0 when the e-mail and password typed in are the user's cloud account, else 1. */
	public int compareLoginToActiveCredentials() {
		CPerson person = m_User.getCPerson();
		String password = storedPassword(person);
		boolean same = m_UserField.getText().trim().equalsIgnoreCase(person.getCloudUserName() != null ? person.getCloudUserName() : "")
				&& password != null && password.equals(new String(m_PasswordField.getPassword()));
		return same ? 0 : 1;
	}

	/** Stores the e-mail and password typed in with the user (the password encrypted). */
	public void saveOrUpdateChangedCloudValues() {
		CPerson changed = new CPerson(m_User.getCPerson());
		String user = m_UserField.getText().trim();
		if (!user.equalsIgnoreCase(changed.getCloudUserName() != null ? changed.getCloudUserName() : "")) {
			// another account: its keys are made anew
			changed.setPrivateKey(null);
			changed.setPublicKey(null);
		}
		changed.setCloudUserName(user);
		try {
			changed.setCloudPassword(CloudTools.encryptCloudUserPassword(new String(m_PasswordField.getPassword())));
			savePerson(changed);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Saving the cloud login failed: " + e.getMessage());
			throw new IllegalStateException("Saving the cloud login failed", e);
		}
	}

	private static String storedPassword(CPerson person) {
		try {
			return CloudTools.decryptCloudUserPassword(person.getCloudPassword());
		} catch (Exception e) {
			return null;
		}
	}

	/** Saves the changed person on the server and in the user. */
	private void savePerson(CPerson changed) throws Exception {
		CPerson person = m_User.getCPerson();
		m_App.getResourceProxy().updateCPerson(person, changed);
		person.setCloudUserName(changed.getCloudUserName());
		person.setCloudPassword(changed.getCloudPassword());
		person.setPrivateKey(changed.getPrivateKey());
		person.setPublicKey(changed.getPublicKey());
	}
}
