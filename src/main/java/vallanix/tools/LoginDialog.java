package vallanix.tools;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxDialog;
import ralradex.res.RxText;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.User;
import vallanix.module.LoginModule;

/**
 * The user name and password form. It is built into a panel of its own dialog, or into a given
 * panel (the login screen); OK, Cancel and Change password call onOK, onCancel and
 * onChangePassword.
 */
public class LoginDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	private JTextField m_Username;
	private JPasswordField m_Password;
	private final JLabel m_HelpText = new JLabel(" ");
	private IResourceProxy m_ResourceProxy;
	private boolean m_bPwdRequired = true;
	private boolean m_bSwipe = false;
	private boolean m_bADLogonRequired = true;
	private String m_ErrTitle;
	private CUser m_ApprovedUser = null;

	public LoginDialog(Frame owner) {
		super(owner, "", true);
	}

	/** A dialog of its own, e.g. a second user's approval; bApproval logs that user in without changing the current one. */
	public LoginDialog(Frame owner, IResourceProxy resourceProxy, boolean modal, boolean bPwdRequired, String title, String errTitle,
			boolean bApproval, boolean bSwipeRequired) {
		super(owner, title, modal);
		createUI(m_OutermostPanel, resourceProxy, true, bPwdRequired, title, errTitle, bApproval, bSwipeRequired, false, true);
		pack();
	}

	/**
	 * Builds the form into the panel. bSwipeRequired takes the user name from a card reader;
	 * bChangePassword and bCancel add those buttons.
	 */
	public void createUI(JPanel panel, IResourceProxy resourceProxy, boolean bDialog, boolean bPwdRequired, String title, String errTitle,
			boolean bApproval, boolean bSwipeRequired, boolean bChangePassword, boolean bCancel) {
		m_ResourceProxy = resourceProxy;
		m_bPwdRequired = bPwdRequired;
		m_bSwipe = bSwipeRequired;
		m_ErrTitle = errTitle;

		JPanel form = new JPanel();
		form.setOpaque(false);
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		form.add(new JLabel(title));
		form.add(m_HelpText);

		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.setOpaque(false);
		m_Username = new JTextField(20);
		m_Username.setName("username");
		fields.add(new JLabel(m_bSwipe ? "Card" : "User name"));
		fields.add(m_Username);
		m_Password = new JPasswordField(20);
		m_Password.setName("password");
		if (bPwdRequired) {
			fields.add(new JLabel("Password"));
			fields.add(m_Password);
		}
		form.add(fields);
		m_Username.addActionListener(e -> {
			if (m_bPwdRequired)
				m_Password.requestFocusInWindow();
			else
				onOK();
		});
		m_Password.addActionListener(e -> onOK());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		m_ButtonOK = new JButton("OK");
		m_ButtonOK.addActionListener(e -> onOK());
		buttons.add(m_ButtonOK);
		if (bCancel) {
			m_ButtonCancel = new JButton(RxText.L_CANCEL);
			m_ButtonCancel.addActionListener(e -> onCancel());
			buttons.add(m_ButtonCancel);
		}
		if (bChangePassword) {
			JButton change = new JButton("Change password");
			change.addActionListener(e -> onChangePassword());
			buttons.add(change);
		}
		form.add(buttons);
		form.setMaximumSize(form.getPreferredSize());
		panel.add(form);
	}

	public void setHelpText(String text) {
		m_HelpText.setText(text);
	}

	public String getUsername() {
		return m_Username.getText().trim();
	}

	public String getPassword() {
		return new String(m_Password.getPassword());
	}

	public void clearUsername() {
		m_Username.setText("");
	}

	public void clearPassword() {
		m_Password.setText("");
	}

	public void setUsernameFocus() {
		m_Username.requestFocusInWindow();
	}

	/** Whether the user name comes from a card swipe. */
	public boolean isSwipe() {
		return m_bSwipe;
	}

	/** A directory account is not asked for in this form. */
	public void disableADLogonRequired() {
		m_bADLogonRequired = false;
	}

	/** In a dialog of its own: checks the user given and closes; a refused login shows why. */
	@Override
	protected void onOK() {
		if (!isDisplayable())
			return;
		User user = new User();
		user.setUsername(getUsername());
		user.setPassword(getPassword());
		try {
			m_ApprovedUser = LoginModule.login(m_ResourceProxy, null, m_bPwdRequired, user, m_bADLogonRequired && user.getUsername().contains("@"),
					true, false, false);
			super.onOK();
		} catch (Exception e) {
			clearPassword();
			JOptionPane.showMessageDialog(this, e.getMessage(), m_ErrTitle, JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void onChangePassword() {
	}

	/** Shows the dialog over the component and gives the user who approved, or null. */
	public CUser getApproval(Component c) {
		m_ApprovedUser = null;
		centerOnComponent(c, this);
		setVisible(true);
		return getReturnValue() == JOptionPane.OK_OPTION ? m_ApprovedUser : null;
	}

	/** Places the window in the middle of the component's window. */
	public static void centerOnComponent(Component c, Window window) {
		window.setLocationRelativeTo(c == null ? null : SwingUtilities.getWindowAncestor(c) != null ? SwingUtilities.getWindowAncestor(c) : c);
	}
}
