/*
 * Lets a logged-in user replace their password in a modal dialog. The constructor lays out the
 * user name and three password fields, and prefills the current password with the login password
 * when there is one. onOK checks the new password, checks the current one against the user stored
 * on the server, then writes a new user record and logs a user event. Any failure shows its
 * message and leaves the dialog open, because only a finished update reaches super.onOK.
 */
package vallanix.tools;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import belsatec.imodule.IRxApplication;
import belsatec.tools.RxCr;
import belsatec.uikit.RxDialog;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;
import vallanix.module.LoginModule;
import vallanix.res.ResResource;

/** Changes a user's password: the current one, then the new one twice. */
public class ChangePasswordDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final User m_User;
	private final IResourceProxy m_ResourceProxy;
	private final IRxApplication m_App;
	private final JPasswordField m_OldPassword = new JPasswordField(20);
	private final JPasswordField m_NewPassword = new JPasswordField(20);
	private final JPasswordField m_RepeatPassword = new JPasswordField(20);

	/** user holds the user name and the password typed at login. */
	public ChangePasswordDlg(Frame owner, User user, IResourceProxy resourceProxy, IRxApplication app) {
		super(owner, ResResource.E_CHANGE_PASSWORD, true);
		m_User = user;
		m_ResourceProxy = resourceProxy;
		m_App = app;
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel("User name"));
		fields.add(new JLabel(user.getUsername()));
		fields.add(new JLabel("Current password"));
		fields.add(m_OldPassword);
		fields.add(new JLabel("New password"));
		fields.add(m_NewPassword);
		fields.add(new JLabel("New password again"));
		fields.add(m_RepeatPassword);
		m_OldPassword.setName("oldPassword");
		m_NewPassword.setName("newPassword");
		m_RepeatPassword.setName("repeatPassword");
		// A null login password leaves the current-password field empty, so the user must type it.
		if (user.getPassword() != null)
			m_OldPassword.setText(user.getPassword());
		m_OutermostPanel.add(fields);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	protected void onOK() {
		String newPwd = new String(m_NewPassword.getPassword());
		try {
			if (newPwd.isEmpty())
				throw new Exception(ResResource.E_PASSWORD_REQUIRED);
			if (!newPwd.equals(new String(m_RepeatPassword.getPassword())))
				throw new Exception("The new passwords differ");
			User query = new User();
			query.setUsername(m_User.getUsername());
			// The stored user is fetched by name alone, so the check below uses the server's
			// current value, not the password held in m_User.
			User saved = m_ResourceProxy.getUser(query);
			String oldPwd = new String(m_OldPassword.getPassword());
			// The typed current password is accepted only when crypt of the stored value and that
			// password gives back the stored value.
			if (!RxCr.crypt(saved.getPassword(), oldPwd).equals(saved.getPassword()))
				throw new Exception(ResResource.E_INCORRECT_PASSWORD);
			CUser oldCUser = m_ResourceProxy.getCUser(saved);
			// A fresh User carries only the ID, user name, directory name and newly hashed
			// password; the person and group memberships come over from the old CUser.
			User changed = new User();
			changed.setUserID(saved.getUserID());
			changed.setUsername(saved.getUsername());
			changed.setAduserName(saved.getAduserName());
			changed.setPassword(RxCr.crypt(newPwd));
			CUser newCUser = new CUser(oldCUser.getCPerson(), changed, oldCUser.getGroupMemberships(), null);
			CUser cuser = m_ResourceProxy.updateUser(oldCUser, newCUser);
			LoginModule.addUserEvent(m_ResourceProxy, m_App.getClientWorkstation(), cuser, 3, null);
			super.onOK();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), ResResource.E_CHANGE_PASSWORD, JOptionPane.ERROR_MESSAGE);
		}
	}
}
