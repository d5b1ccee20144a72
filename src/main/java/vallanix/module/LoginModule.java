/*
 * Provides the login panel shown inside the host application and the static login routines behind
 * it: local username and password checks, Active Directory authentication over LDAP, sign-on from
 * the current desktop account, and syncing AD group mappings into the user database. The panel's
 * embedded LoginDialog forwards OK, change-password and cancel to this module, and onOK passes the
 * typed credentials to the static login method, which returns a CUser that is handed to the
 * application's loginDone. The AD helpers share one flow: split the principal at "@", look up the
 * domain's server list from settings 22 and 23, and try each server until one authenticates. The
 * instance needs initModule before createUI, and createUI before any method that uses the dialog.
 */
package vallanix.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.AdmText;
import belsatec.res.app.ResApp;
import belsatec.tools.RxCr;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.LoginAnimatedPanel;
import belsatec.uikit.PanelFactory;

import vallanix.admin.resource.ADGroupMap;
import vallanix.admin.resource.InCorrectGroupException;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.res.ResResource;
import vallanix.tools.ChangePasswordDlg;
import vallanix.tools.LoginDialog;
import vallanix.tools.ResTools;

import romexis_laf.LAFConstants;

import ralradex.tools.LDAPQuery;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CGroup;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.ChangePasswordException;
import romexis_lib_resource.types.IncorrectUserException;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;

/**
 * Acts both as the module's main panel (getMainPanel returns this) and as the owner of the login
 * dialog built into its inner panel.
 */
public class LoginModule extends JPanel implements IRxModule  {
	private static final long serialVersionUID = 1L;
	/**
	 * User ID loaded by getDefaultUser.
	 */
	private static final int DEFAULT_UID = 1;
	/**
	 * Read from setting 1 in the constructor; when true, onOK asks the static login to check the
	 * typed password against the stored hash.
	 */
	private boolean m_bPwdRequired;
	private boolean m_bSwipeRequired;
	/**
	 * Created in createUI; stays null until then, so setInitialFocus checks for null while onOK,
	 * onCancel and getUser do not.
	 */
	private LoginDialog m_LD;
	/**
	 * Set to this in createUI so the local dialog subclass can forward its callbacks to the
	 * module's own handlers.
	 */
	private LoginModule m_LM;
	private JPanel m_InnerPanel;
	private Component m_parentComponent;
	private IResourceProxy m_ResourceProxy;
	/**
	 * Hidden one-character and empty labels created in createUI.
	 */
	private JLabel m_BufferV, m_BufferH;
	private Frame m_ParentFrame;
	private final static Color m_BGC=LAFConstants.BACKGROUND;
	private IRxApplication m_App;
	
	private JLabel m_LoggedInUser;
	private JPanel m_LogoutPanel, m_BufferPanel;
	private boolean m_bIsConfig = false;

	// AD authentication settings
	private boolean m_bADLogonRequired = false;
	private boolean m_bADSSLRequired = false;
	private boolean m_bUseADNestedGroups = false;

	private BufferedImage mg;
	public static int m_SplashPosX;
	public static int m_SplashPosY;

	@Override
	public void paintComponent(Graphics g) {

		super.paintComponent(g);
	}

	public LoginModule() {
		this(false);
	}
	public LoginModule(boolean isConfig) {
		m_bIsConfig = isConfig;
		
		// Each flag comes from a numbered global setting with a default of 0; password checks are
		// on when setting 1 is exactly 0, while the other features are on for any positive value.
		boolean bPwdRequired = RxSettings.getGN(1,0) == 0;

		boolean bSwipeRequired = RxSettings.getGN(11,0) > 0;

		boolean bADAuthRequired = RxSettings.getGN(21,0) > 0;
		
		boolean bADSSLRequired = RxSettings.getGN(24,0) > 0;

		boolean bADUseNested = RxSettings.getGN(25,0) > 0;
		
		setPwdRequired(bPwdRequired);
		setSwipeRequired(bSwipeRequired);
		setADLogonRequired(bADAuthRequired);
		setADSSLRequired(bADSSLRequired);
		setADUseNestedGroups(bADUseNested);
		
	}
	

	boolean never=false;
	Dimension m_OldParentSize = null;
	/**
	 * Follows the parent's size: when the parent has a positive width, its width and height
	 * overwrite the passed size, so the argument only matters while the parent is not yet laid
	 * out. getParent must be non-null, so this runs only after the panel has been added to a
	 * container.
	 */
	public void calcSize(Dimension newsize, boolean force) {
		Dimension parentSize = getParent().getSize();
		// Copy of the parent size taken on each call.
		m_OldParentSize = new Dimension(parentSize);
		
		Dimension frame = getParent().getSize();
		if(frame.width>0) {
			newsize.width = frame.width;
			newsize.height = frame.height;
		}
		mg=null;

		if(newsize.width>0) {
			setPreferredSize(newsize);
			setSize(newsize);
		}
		// In config mode the inner panel is pinned to its minimum size as both preferred and
		// maximum, so the centring glue added in createUI takes up the extra space.
		if(	m_bIsConfig) {
			Dimension d = m_InnerPanel.getMinimumSize();
			System.out.println("INNERPANEL222:MIN:"+d);
			m_InnerPanel.setPreferredSize(d);
			m_InnerPanel.setMaximumSize(d);
			
			m_InnerPanel.revalidate();
			m_BufferPanel.revalidate();

		}
		repaint();
	}	
	
	public void setSwipeRequired(boolean bRequired) {
		m_bSwipeRequired = bRequired;
	}
	public void setPwdRequired(boolean bRequired) {
		m_bPwdRequired = bRequired;
	}
	public void setADLogonRequired(boolean bRequired) {
		m_bADLogonRequired = bRequired;
	}
	public void setADSSLRequired(boolean bRequired) {
		m_bADSSLRequired = bRequired;
	}
	public void setADUseNestedGroups(boolean bRequired) {
		m_bUseADNestedGroups = bRequired;
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#initModule(belsatec.imodule.IRxApplication)
	 */
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_ResourceProxy = app.getResourceProxy();	
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#loadServices()
	 */
	public void loadServices() {
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#exitModule()
	 */
	public void exitModule() {
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getName()
	 */
	public String getName() {
		return "Login";
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getHelpCode()
	 */
	public int getHelpCode() {
		return 800;
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#setSelected()
	 */
	public void setSelected() {
		// Refreshes the logged-in label only when there is a current user; with no user the label
		// keeps its old text until setUser or the logout button changes it.
		if(m_App!=null && m_App.getCurrentUser()!=null && m_LoggedInUser!=null)
			m_LoggedInUser.setText(m_App.getCurrentUser()==null? ResResource.L_LOGGED_NONE : m_App.getCurrentUser().getName());
		setInitialFocus();
	}

	public void frameMoved() {
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getMainPanel()
	 */
	public JComponent getMainPanel() {
		return this;
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getAdminModule()
	 */
	public IAdminModule getAdminModule() {
		return null;
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#hasAdminModule()
	 */
	public boolean hasAdminModule() {
		return false;
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#canClose()
	 */
	public boolean canClose() {
		return true;
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#setPatient(CPatient)
	 */
	public void setPatient(CPatient cpatient) {
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#setUser(CUser)
	 */
	public void setUser(CUser cuser) {
		if(m_App!=null && m_LoggedInUser!=null)
			m_LoggedInUser.setText(m_App.getCurrentUser()==null? ResResource.L_LOGGED_NONE : m_App.getCurrentUser().getName());
	}

	/* (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#needsPatient()
	 */
	public boolean needsPatient() {
		return false;
	}

	/**
	 * Runs on the event queue after pending events, so the focus request and field clearing happen
	 * after the module switch has been laid out. Without a required password only the username is
	 * cleared; otherwise only the password is cleared, so the last username stays filled in.
	 */
	public void setInitialFocus() {
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					requestFocusInWindow();
					if(m_LD!=null) {
						m_LD.setUsernameFocus();
						if(!m_bPwdRequired)
							m_LD.clearUsername();
						else 
							m_LD.clearPassword();
					}
				}
			}
		);
	}

	/**
	 * Reads the dialog's fields, runs the static login with this module's AD flags and approval
	 * off, and hands the result to the application. Any failure shows the exception message in an
	 * error box and returns without calling loginDone.
	 */
	protected void onOK() {
		User user = getUser();
		CUser savedUser = null;

		try {
			Device ws = m_App.getClientWorkstation();
			boolean bApproval = false;
			savedUser = login(m_ResourceProxy, ws, m_bPwdRequired, user, m_bADLogonRequired, bApproval, m_bADSSLRequired, m_bUseADNestedGroups);
		} catch(Exception ex) {

			// The check compares exact classes, so only these two types clear the fields; any
			// other exception, subclasses included, is printed to the console instead. A swipe
			// login also clears the username so the next swipe starts from an empty field.
			if(ex.getClass()==IncorrectUserException.class || ex.getClass() == ChangePasswordException.class) {
				if(m_LD.isSwipe())
					m_LD.clearUsername();
				m_LD.clearPassword();
			}
			else ex.printStackTrace();
			String strCaption = ResResource.T_ERR_LOGIN;
			m_parentComponent = m_App.getMainFrame();
			JOptionPane.showMessageDialog(m_parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
			// A password past its maximum age, signalled by ChangePasswordException from login,
			// opens the change-password dialog right after the error message is closed.
			if(ex.getClass()==ChangePasswordException.class)
				onChangePassword();
			return;
		}
		// Both fields are cleared only after a successful login, so a failed attempt keeps the
		// username for a retry.
		m_App.loginDone(savedUser);
		m_LD.clearPassword();
		m_LD.clearUsername();
	}

	/**
	 * Builds a User from the current fields and shows the change-password dialog. The password
	 * field is cleared once the dialog returns; if building or showing the dialog throws, its
	 * message is shown relative to this panel.
	 */
	protected void onChangePassword() {
		User user = getUser();

		try {
			ChangePasswordDlg changePasswordDlg = new ChangePasswordDlg(m_ParentFrame, user, m_ResourceProxy, m_App);
			changePasswordDlg.setVisible(true);
			m_LD.clearPassword();
		}
		catch(Exception ex) {
			String strCaption = ResResource.T_ERR_LOGIN;
			JOptionPane.showMessageDialog(this, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Tells the application that login ended with no user. The embedded dialog does not call this;
	 * its own onCancel only resets the fields.
	 */
	protected void onCancel() {
		m_App.loginDone(null);
		m_LD.clearPassword();
	}
	
	boolean m_CreateUIDone=false;
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

	/**
	 * Creates the UI.
	 **/
	public void createUI() {
		// Outside config mode, m_BufferPanel is wrapped in a FadeBoxPanel with a lock icon and the
		// login title and help text, and that fade panel is the only child added here. In config
		// mode the buffer panel is added directly between horizontal glue further down.
		if(!m_bIsConfig) {
			m_BufferPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_BufferPanel.setOpaque(false);
			m_BufferPanel.add(Box.createVerticalStrut(20));
			
			JComponent compos[] = {m_BufferPanel};
			JComponent full_compos[] = {null};
			
			LoginAnimatedPanel logo = new LoginAnimatedPanel(1);
			FadeBoxPanel m_FilesFadePanel = new FadeBoxPanel(m_App, ResResource.L_LOGIN, compos, full_compos, logo, null);

			m_FilesFadePanel.m_LoginMode = true;
			
			m_FilesFadePanel.m_FadePercent = 0.7f;
			m_FilesFadePanel.comps = new int[] {1};
			m_FilesFadePanel.can_maximize = new boolean[] { false };
			m_FilesFadePanel.titles = new String[] { ResResource.L_LOGIN }; 
			m_FilesFadePanel.helps = new String[] { ResResource.L_LOGIN_HELP };
			m_FilesFadePanel.icons = new ImageIcon[] { ResResource.loadIcon("login_lock.png")};
	
			setBackground(LAFConstants.BACKGROUND);
			setOpaque(false);
			m_FilesFadePanel.setOpaque(false);
			add(m_FilesFadePanel);
		}
		// Vertical box that holds the dialog's fields; LoginDialog.createUI fills it in the
		// LoginDialogM constructor below.
		m_InnerPanel = new JPanel();
		m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel,BoxLayout.Y_AXIS));

		setOpaque(false);
		setBackground(m_BGC);
		m_InnerPanel.setBackground(m_BGC);

		m_InnerPanel.setAlignmentX(0.5f);
		m_InnerPanel.setAlignmentY(0.5f);
		m_InnerPanel.setOpaque(false);
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		m_BufferV = new JLabel(" ");
		m_BufferV.setVisible(false);
		m_BufferH = new JLabel("");
		m_BufferH.setVisible(false);
		
		// Config mode reaches here with no buffer panel yet, so one is created with top glue in
		// place of the fixed strut used for the fade panel.
		if(m_BufferPanel==null) {
			m_BufferPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_BufferPanel.setOpaque(false);
			m_BufferPanel.add(Box.createVerticalGlue());
		}

		// Row showing "currently logged in" with the user's name and a logout button; it is added
		// to the buffer panel only outside config mode.
		m_LogoutPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_LogoutPanel.setAlignmentX(0.5f);
		m_LogoutPanel.setAlignmentY(1.0f);
		m_LogoutPanel.setOpaque(false);
		JButton logout = new JButton(ResApp.T_LOGOUT);
		logout.setOpaque(false);
		logout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Logs out through the application, then sets the label straight to "none" without
				// waiting for setUser.
				LoginModule.this.m_App.logout();
				LoginModule.this.m_LoggedInUser.setText(ResResource.L_LOGGED_NONE);
			}
		});
		JLabel logged = new JLabel(ResResource.L_CURRENTLY_LOGGED_IN+": ");
		m_LoggedInUser = new JLabel(ResResource.L_LOGGED_NONE);
		logged.setForeground(FadeBoxPanel.m_TextColor);
		m_LoggedInUser.setForeground(FadeBoxPanel.m_TextColor);
		m_LoggedInUser.setFont(m_LoggedInUser.getFont().deriveFont(Font.BOLD));
		m_LogoutPanel.add(Box.createHorizontalGlue());
		m_LogoutPanel.add(logged);
		m_LogoutPanel.add(m_LoggedInUser);
		m_LogoutPanel.add(Box.createHorizontalStrut(8));
		m_LogoutPanel.add(logout);
		m_LogoutPanel.add(Box.createHorizontalGlue());
		// Keeps the row's minimum height but allows a very large width, so the vertical box can
		// stretch it across the panel without making it taller.
		Dimension pre = m_LogoutPanel.getMinimumSize();
		pre.width=9999;
		m_LogoutPanel.setMaximumSize(pre);
		if(!m_bIsConfig) {
			m_BufferPanel.add(m_LogoutPanel);
			m_BufferPanel.add(Box.createVerticalStrut(8));
		}
		m_BufferPanel.add(m_InnerPanel);
		if(m_bIsConfig) {
			m_BufferPanel.add(Box.createVerticalGlue());
			m_BufferPanel.setBackground(m_BGC);
			add(Box.createHorizontalGlue());
			add(m_BufferPanel);
			add(Box.createHorizontalGlue());
		}

		// Outside config mode each resize of this panel calls calcSize with the parent's size so
		// the fade panel keeps filling the frame.
		if(!m_bIsConfig) {
			addComponentListener(new ComponentAdapter() {
			    public void componentResized(ComponentEvent co) {
			    	calcSize(getParent().getSize(), false);
			    }
			});
		}
		m_LM = this;
		// Login dialog embedded in m_InnerPanel. OK and change-password run the base behaviour
		// first and then the module's handlers through m_LM; cancel only clears both fields and
		// restores focus.
		class LoginDialogM extends LoginDialog {
			private static final long serialVersionUID = 1L;

			LoginDialogM(Frame f) {
				super(f);
				setHelpText("Welcome to Taltalor Romexis");
				// The module's password and swipe flags are passed into the dialog's UI, so they
				// must be set before createUI runs.
				createUI(LoginModule.this.m_InnerPanel, LoginModule.this.m_ResourceProxy, false, LoginModule.this.m_bPwdRequired, ResResource.L_LOGIN, ResResource.T_ERR_LOGIN, false, LoginModule.this.m_bSwipeRequired, true, true);
			}

			public void onOK() {
				super.onOK();
				LoginModule.this.m_LM.onOK();
			}

			public void onChangePassword() {
				super.onChangePassword();
				LoginModule.this.m_LM.onChangePassword();
			}

			public void onCancel() {
				LoginModule.this.m_LD.clearUsername();
				LoginModule.this.m_LD.clearPassword();
				LoginModule.this.setInitialFocus();
			}
		}
		// Needs m_App, so initModule must have been called first; in config mode the dialog's AD
		// logon option is turned off.
		m_LD = new LoginDialogM(m_App.getMainFrame());
		if(m_bIsConfig) 
			m_LD.disableADLogonRequired();

		// Asks for the inner panel's preferred size once after the dialog has filled it; the
		// result is not kept.
		m_InnerPanel.getPreferredSize();

		m_CreateUIDone=true;
	}

	/**
	 * Gets login information from login form and creates an user object.
	 * 
	 * @return User object.
	 **/
	public User getUser() {
		// Creates a new User on each call from the dialog's current fields; only username and
		// password are set.
		User user = new User();
		user.setUsername(m_LD.getUsername());
		user.setPassword(m_LD.getPassword());
		return user;
	}

	public static String crPwd(String strOriginal) {
		return RxCr.crypt(strOriginal);
	}

	/**
	 * Returns false only when setting 3 (the maximum age in days, default -1) is positive and
	 * RxTimeTools.getDateDiff reports more days than that. For example, with a maximum of 90, a
	 * difference of 91 gives false and a difference of 90 gives true; a setting of 0 or less
	 * always gives true.
	 */
	public static boolean checkPasswordAge(int date1, int date2) {
		int days = 0;
		int maxAge = RxSettings.getGN(3, -1);
		if (maxAge > 0) {
			days = RxTimeTools.getDateDiff(date1, date2);
			if (days > maxAge)
				return false;
			else
				return true;
		}
		return true;
	}

	/**
	 * Re-reads the user by username alone and stamps attribute 109 with today's date, the same
	 * attribute that login passes to checkPasswordAge. Any failure along the way is rethrown as
	 * IncorrectUserException with the "update missed" message, and the original exception is
	 * dropped.
	 */
	public static void updatePwdUpdateDate(CUser cuser, IResourceProxy resourceProxy) throws Exception {
		User quser = new User();
		quser.setUsername(cuser.getUser().getUsername());
		User saved_user = null;
		CUser saved_cuser = null;
		CPerson new_cperson = null;

		try {
			saved_user = resourceProxy.getUser(quser);
			saved_cuser = resourceProxy.getCUser(saved_user);
			new_cperson = saved_cuser.getCPerson().clone();
			new_cperson.setAttrib(109, RxTimeTools.getDateInt());
			resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
		}
		catch (Exception e) {
			throw new IncorrectUserException(ResResource.E_PWD_UPDATE_MISSED);
		}

	}

	/** 
	 * Looks up the user by the logged-on AD account.
	 * @param clientWorkStation workstation the user logged in from
	 * @return  User
	 */
	public CUser performADLogin(Device clientWorkStation) {
		// Signs in from the operating-system account with no typed password. It finds the user by
		// the OS logon name, creates the user from AD data if it is missing, then refreshes AD
		// group mappings and permissions. It returns null when no user can be resolved.
		CUser loggedInUser = null;
		try {

			String strADlogon = "";
			strADlogon = System.getProperty("user.name");
			String strHomePath = System.getProperty("user.home");

			// Rebuilds the home path with the logon name as its last part. For example,
			// "C:\Users\old" with logon "new" splits into three parts and becomes "C:\Users\new".
			// On Windows the separator is doubled so that split gets an escaped backslash as its
			// regex.
			try {
				String strParts[];
				if (strHomePath.contains("\\"))
					strParts = strHomePath.split(File.separator + File.separator);
				else
					strParts = strHomePath.split(File.separator);

				
				if (strParts.length > 1) {
					strHomePath = "";
					for (int x = 0; x < strParts.length - 1; x++)
						strHomePath += strParts[x] + File.separator;
					strHomePath += strADlogon;
				}
			}
			catch (PatternSyntaxException sye) {
				sye.printStackTrace();
			}

			// Writes an empty "Dummy" file into that folder as a probe; if the write fails, the
			// logon name is cleared, so every later lookup is skipped and the method ends with
			// null.
			Writer testWriter = null;
			BufferedWriter bWriter = null;

			try {
				String strFile = strHomePath + File.separator + "Dummy";
				testWriter = new FileWriter(strFile);
				bWriter = new BufferedWriter(testWriter);
				bWriter.close();
			}
			catch (IOException ioe) {
				strADlogon = "";
				JOptionPane
						.showMessageDialog(null, "FAIL: Write failed into user's home folder!(USERNAME env value changed?) ", "Cannot log as SSO", JOptionPane.ERROR_MESSAGE);
				System.out.println("FAIL: Write failed into user's home folder! (USERNAME env value changed?) Cannot log as SSO-user.");
			}

			boolean bADAuthenticationRequired = RxSettings.getGN(21,0) > 0;
			boolean bIsADUser = false;

			// With setting 21 off, only an existing database user whose AD name matches the logon
			// name (and whose username is empty in the query) is accepted; lookup errors are
			// swallowed and give null.
			if (!bADAuthenticationRequired) {
				if (strADlogon.length() != 0) {
					try {
						loggedInUser = LoginModule.getADUser(m_ResourceProxy, strADlogon, "");
					}
					catch (Exception e) {
					}
				}
				return loggedInUser;
			}
			// AD sign-on is only attempted when USERDNSDOMAIN is set; the principal is built as
			// the logon name, "@", and the lower-cased domain.
			String userDnsDomain = System.getenv("USERDNSDOMAIN");
			if (userDnsDomain != null) {
				userDnsDomain = userDnsDomain.toLowerCase();
				bIsADUser = true;
			}
			else
				System.out.println("FAIL: Cannot read env variable USERDNSDOMAIN or it's value is empty! Cannot log as SSO-user.");

			// For SSL the domain and server lists from settings 23 and 22 are used to fetch the
			// LDAP server certificate before any query.
			boolean bADSSLRequired = RxSettings.getGN(24,0) > 0;
			if (bADSSLRequired) {
				String dnsDomains = RxSettings.getGS(23, "");
				String hostnames = RxSettings.getGS(22, "");

				Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
				// get SSL certificate
				LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
			}

			boolean bADUseNestedGroup = RxSettings.getGN(25,0) > 0;
			String strPrincipalName = "";
			String strUserLogon = System.getProperty("user.name");
			if (bIsADUser && strUserLogon != null)
				strPrincipalName = strUserLogon + "@" + userDnsDomain;

			if (strADlogon.length() != 0) {
				try {
					loggedInUser = LoginModule.getADUser(m_ResourceProxy, strADlogon, strPrincipalName);
				}
				catch (Exception e) {
				}
			}

			// When the account is not yet in the database, it is created with no password (SSO
			// path) and then looked up again. Return code 4 (database write failed) is shown to
			// the user; any other non-zero code is only printed.
			if (loggedInUser == null && bIsADUser) {
				// Not yet in the database: create a new user from the person data retrieved from the AD server
				int nRet = LoginModule.createNewUserofAD(m_ResourceProxy, strPrincipalName, bADSSLRequired, null, false, bADUseNestedGroup);
				if (nRet != 0) {
					if (nRet == 4)
						JOptionPane.showMessageDialog(null, "FAIL:Could not add AD user into database.\nToo long name? ", "User not added ", JOptionPane.ERROR_MESSAGE);
					else
						System.out.println("Could not create new user using SSO principal account. (ticket = null?");
				}
				else {
					try {
						loggedInUser = LoginModule.getADUser(m_ResourceProxy, strADlogon, strPrincipalName);
					}
					catch (Exception e) {
					}
				}

			}
			if (loggedInUser != null && bIsADUser) {
				// check that groups are up-to-date
				CUser newcuser = LoginModule.checkAndUpdateADUserGroup(loggedInUser, m_ResourceProxy, strPrincipalName, bADSSLRequired, null, false, bADUseNestedGroup);
				// checkAndUpdateADUserGroup returns the same object when nothing changed, so the
				// identity test is true only after a database update; the new CUser then needs its
				// permissions reloaded from its group memberships.
				if (newcuser != null && newcuser != loggedInUser) {
					try {
						HashSet<Integer> permissions = m_ResourceProxy.getPermissions(newcuser.getGroupMemberships());
						newcuser.setPermissions(permissions);
						loggedInUser = newcuser;
					}
					catch (Exception e) {
						RxLogWriter.writeLogMsg("Caught exception when updating permissions: ", e);
						RxLogWriter.writeStackTrace(e);
						// Clearing the user before returning null keeps the finally block from
						// logging a login event for a failed refresh.
						loggedInUser = null;
						return null;
					}
				}
			}
		}
		finally {
			// Runs on every exit, including the early return in the non-AD branch, so a resolved
			// user always gets a type 1 user event when a workstation is known. Failures here are
			// only logged and do not change the result.
			if (loggedInUser != null && clientWorkStation != null) {
				try {
					addUserEvent(m_ResourceProxy, clientWorkStation, loggedInUser, 1, null);
				}
				catch (Exception e) {
					RxLogWriter.writeLogMsg("LoginModule.performADLogin: failed adding user event to log");
				}
			}
		}

		return loggedInUser;
	}

	/**
	 * Do the actual AD user authentication via LDAP query.
	 * @param lDap LDAPQuery object
	 * @param strUserName
	 * @param strPwd
	 **/
	public boolean authenticateADUser(LDAPQuery lDap, String strUserName, String strPwd) {
		// Passes the call straight to LDAPQuery.AuthNonSignedOnUser and returns its result.
		boolean bAutheticated = false;

		bAutheticated = lDap.AuthNonSignedOnUser(strUserName, strPwd);
		return bAutheticated;
	}

	/**
	 * Returns the database group memberships mapped from the user's AD groups, an empty list if
	 * none of the mapped IDs matches a known group, or null on any failure along the way. SSO
	 * users are checked with the Kerberos ticket; others bind with the short account name and
	 * strPW.
	 */
	private static LinkedList<GroupMembership> getADUserGroupMemberships(IResourceProxy resourceProxy, String strPrincipalUsername,
			boolean bADSSLRequired,
			String strPW, boolean bIsNonSSOUser, boolean bReadNestedGroups) {
		LinkedList<GroupMembership> groupMemberships = null;
		String strADUser = ""; //without @ and domain
		StringTokenizer tokenizerQ = new StringTokenizer(strPrincipalUsername, "@");
		
		String strUserBaseDomain = "";

		if (tokenizerQ.countTokens() > 1) {
			strADUser = tokenizerQ.nextToken();
		}

		boolean isSSOUser = true;

		if (bIsNonSSOUser)
			isSSOUser = false;

		// A missing USERDNSDOMAIN forces the non-SSO bind even when the caller asked for SSO.
		String userDnsDomain = System.getenv("USERDNSDOMAIN");
		if (userDnsDomain == null)
			isSSOUser = false;

		userDnsDomain = tokenizerQ.nextToken(); // domain name
		if (userDnsDomain == null) {
			JOptionPane.showMessageDialog(null, "FAILED: Could not parse user dns domaain", "LDAP Query", JOptionPane.ERROR_MESSAGE);
			return null;
		} 
		userDnsDomain = userDnsDomain.toLowerCase();
		String strDomain = userDnsDomain;

		String dnsDomains = RxSettings.getGS(23, "");
		String hostnames = RxSettings.getGS(22, "");
		
		// When the database has no domain or server lists, the principal's domain is used on its
		// own and the server comes from LOGONSERVER with its first two characters dropped, for
		// example "\\DC01" becomes "DC01".
		if (hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty()) {
			System.out.println("getADUserGroupMembership(): (PROBLEM) Could not find any domains or AD server names in DATABASE!? Try to use env variable value");
			// Use value user's domain after local environment variables
			dnsDomains = userDnsDomain;
			hostnames = System.getenv("LOGONSERVER");
			if (hostnames != null && hostnames.length() >= 2)
				hostnames = hostnames.substring(2, hostnames.length());
			
			if (hostnames == null || hostnames.isEmpty()) {
				System.out.println("getADUserGroupMembership():(PROBLEM) LOGONSERVER env variable not set!");
				return null;
			}
		}

		// Maps each lower-cased domain to its list of server hostnames; the lookup below uses the
		// principal's domain lower-cased.
		Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);

		if (map == null) {
			System.out.println("getADUserGroupMemberships: (ERROR) Could not create map for domains/servers!");
			return null;
		}

		LDAPQuery lDap = null;
		String hostname = null;
		ArrayList<String> tempList = null;

		tempList = map.get(strDomain);

		if (tempList != null) {

			int nNames = tempList.size();
			int nCur = 1;
			for (String value : tempList) {
				hostname = value;
				if (hostname == null) {
					System.out.println("getADUserGroupMemberships: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
					return null;
				}
				
				// Builds the search base from the domain labels: "corp.local" becomes
				// "DC=corp,DC=local" and a single-label "corp" becomes "DC=corp".
				if (userDnsDomain.length() > 0) {
					tokenizerQ = new StringTokenizer(userDnsDomain, ".");
					if (tokenizerQ.countTokens() > 1) {
						strUserBaseDomain = "DC=" + tokenizerQ.nextToken();

						while (tokenizerQ.hasMoreElements())
							strUserBaseDomain += ",DC=" + tokenizerQ.nextToken();
					}
					else
						strUserBaseDomain = "DC=" + userDnsDomain;
				}

				// Servers are tried in list order; nCur counts attempts from 1, so a failed bind
				// or failed context creation ends the method only on the last server, while
				// earlier failures close the context and move on.
				lDap = new LDAPQuery(hostname, strPrincipalUsername, bADSSLRequired);

				boolean bAuthenticated = false;

				if (isSSOUser) {
					// Check if user was really authenticated
					bAuthenticated = lDap.AuthSignedOnUserForLDAP(strPrincipalUsername);
					if (!bAuthenticated && nCur == nNames) { // finally false
						System.out.println("getADUserGroupMemberships: (Problem) SSO user NOT authenticated!");
						lDap.CloseContext();
						return groupMemberships;
					}
				}
				else {
					bAuthenticated = lDap.AuthNonSignedOnUser(strADUser, strPW);
					if (!bAuthenticated && nCur == nNames) { // finally false
						System.out.println("getADUserGroupMemberships: (Problem) No-Signed user NOT authenticated!");
						lDap.CloseContext();
						return groupMemberships;
					}
				}
				if (bAuthenticated) {
					boolean bRet = lDap.CreateContext();
					if (!bRet && nCur == nNames) { // finally false
						System.out.println("(Problem) Could not create LDAP context even user authentication OK!");
						lDap.CloseContext();
						return groupMemberships;
					}

					// The loop stops only on the first server where both the bind and the context
					// succeed, and that lDap is the one queried after the loop.
					if(bRet)
						break;// SUCCESS!
				}
				lDap.CloseContext();
				nCur++;
			}
			// The nested-groups flag is passed to the query. A null or empty group list returns
			// the still-null groupMemberships, which callers treat as "no group mapping".
			LinkedList<String> strUserADGroups = lDap.memberOfGroups(strADUser, strUserBaseDomain, bReadNestedGroups);
			if (strUserADGroups == null) {
				System.out.println("(Note) User's AD groups NULL");
				lDap.CloseContext();
				return groupMemberships;
			}
			if (strUserADGroups.size() == 0) {
				System.out.println("(Note) No AD groups in AD server found for User");
				lDap.CloseContext();
				return groupMemberships;
			}
			// Get mapped Romexis groups of user
			LinkedHashSet<Integer> nListIDUserMapped = ADGroupMap.getMappedIDList(resourceProxy, strUserADGroups);
			if (nListIDUserMapped == null) {
				System.out.println("User Group AD mapping NULL");
				lDap.CloseContext();
				return groupMemberships;
			}
			if (nListIDUserMapped.size() == 0 || nListIDUserMapped.isEmpty()) {
				System.out.println("(Note) User Group AD mapping empty. User is not member of any mapped AD group?");
				lDap.CloseContext();
				return groupMemberships;
			}
			else {
				// Keeps only IDs that belong to an existing group, in the order of the group list
				// from AdmTools; an ID with no matching group is dropped without notice.
				groupMemberships = new LinkedList<GroupMembership>();
				LinkedList<CGroup> CGroups = AdmTools.getCGroups(null, resourceProxy);
				int size = CGroups.size();
				for (int n = 0; n < size; n++) {
					CGroup cgroup = CGroups.get(n);
					for (Iterator<Integer> itr = nListIDUserMapped.iterator(); itr.hasNext();) {
						int iVal = itr.next();

						// Check that group is one of the groups user must belong to according to mapping
						if (cgroup.getGroup().getGroupID() == iVal) {

							GroupMembership groupMembership = new GroupMembership();

							groupMembership.setGroupID(cgroup.getGroup().getGroupID());
							groupMemberships.add(groupMembership);
						}
					}
				}
				System.out.println("User AD group(s) mapped to Romexis group(s) [if any]");
			}
			lDap.CloseContext();
			return groupMemberships;
		}
		else {
			System.out.println("getADUserGroupMemberships:(Problem) Could not find map of domain controllers!");
			return null;
		}

	}

	/**
	 * Reads first name, last name, initials and title for the principal from AD and returns them
	 * as a new Person, or null on failure. Extra attributes requested by key (employeeID as 301,
	 * logonCount as 311) are written by LDAPQuery into out_Map for the caller.
	 */
	private static Person getADPerson(String strPrincipalUsername, boolean bUseSSL, String strPwd, boolean bIsNonSSOUser, String domain, Map<String, String> out_Map) {
		Person person = null;
		String strADUser = ""; //without @ and domain
		StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername, "@");

		if (tokenizer.countTokens() > 1)
			strADUser = tokenizer.nextToken();
		boolean isSSOUser = true;

		if (bIsNonSSOUser)
			isSSOUser = false; //SSO login not required

		// The domain parameter is kept only when USERDNSDOMAIN is missing, and it is then replaced
		// by the principal's domain on the next line in every case.
		String userDnsDomain = System.getenv("USERDNSDOMAIN");
		if (userDnsDomain == null) {
			isSSOUser = false;
			userDnsDomain = domain;
		}

		userDnsDomain = tokenizer.nextToken(); // domain name
		if (userDnsDomain == null) {
			JOptionPane.showMessageDialog(null, "FAILED: Could not parse user dns domain", "LDAP Query", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		userDnsDomain = userDnsDomain.toLowerCase();

		String dnsDomains = RxSettings.getGS(23, "");
		String hostnames = RxSettings.getGS(22, "");

		// Unlike the group lookup, there is no fallback to environment variables here; missing
		// database lists end the method with an error box.
		if (hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty()) {
			JOptionPane.showMessageDialog(null, "FAILED: (getADPerson) Could not find any domains or AD server names in DATABASE", "AD domains/servers", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);

		if (map == null)
			return null;

		LDAPQuery lDap = null;
		String hostname = null;
		ArrayList<String> tempList = null;

		tempList = map.get(userDnsDomain);

		if (tempList != null) {

			int nNames = tempList.size();
			int nCur = 1;

			for (String value : tempList) {
				hostname = value;
				if (hostname == null) {
					System.out.println("getADPerson: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
					return null;
				}

				lDap = new LDAPQuery(hostname, strPrincipalUsername, bUseSSL);
				// Stops at the first server that accepts the bind and keeps its LDAPQuery for the
				// lookup; a failure on the last server returns the still-null person.
				if (isSSOUser) {
					boolean bAuthenticated = lDap.AuthSignedOnUserForLDAP(strPrincipalUsername);
					if (!bAuthenticated && nCur == nNames) { // finally false
						System.out.println("(Problem) SSO user NOT authenticated!");
						lDap.CloseContext();
						return person;
					}
					if(bAuthenticated) 
						break;
				}
				else {
					// for non-SSO logon user provide AD username and pwd
					boolean bAutheticated = lDap.AuthNonSignedOnUser(strADUser, strPwd);
					if (!bAutheticated && nCur == nNames) { // finally false
						System.out.println("(Problem) Non-Signed user NOT authenticated!");
						lDap.CloseContext();
						return person;
					}
					if(bAutheticated)
						break;
				}
				lDap.CloseContext();
				nCur++;
			}

			// lDap stays null only when the server list is empty, because the loop assigns it
			// before any other exit.
			if (lDap == null) {
				System.out.println("(Problem) AD Person not authenticated. Person inactivated  on Romexis?!");
				return null;
			}

			// The context is created only after the loop, once per call, on the server that
			// authenticated.
			boolean bRet = lDap.CreateContext();
			if (!bRet) {
				System.out.println("(Problem) Could not create LDAP context even SSO user authenticated OK!");
				lDap.CloseContext();
				return person;
			}

			String ldapAccountToLookup = strADUser;

			System.out.println("Lookup user info of given account in AD: " + strADUser);
			String strFirstName = "";
			String strLastName = "";
			String strInitials = "";
			String strTitle = "";
			try {
				SearchResult srLdapUser = lDap.findAccountByAccountName(ldapAccountToLookup);
				// Map from attribute key to AD attribute name that tells getUserAttributes which
				// extra values to copy into out_Map.
				Map<String, String> optionalMap = new HashMap<String, String>();
				int key = 301;
				String ADattributeName = "employeeID";//get reported employeeID
				
				optionalMap.put(Integer.toString(key), ADattributeName);
				//get reported logonCount from Active Directory		
				ADattributeName = "logonCount";
				optionalMap.put(Integer.toString(311), ADattributeName);
				
				// The returned text is a list of "KEY=value" pairs separated by ";"; a key is
				// matched by substring, so any key containing "FIRSTNAME" fills the first name,
				// and a pair without "=" leaves key and value empty and is ignored.
				String strADUserInfo = lDap.getUserAttributes(srLdapUser, optionalMap, out_Map);
				StringTokenizer tokenizerInfos = new StringTokenizer(strADUserInfo, ";");
				while (tokenizerInfos.hasMoreTokens()) {
					String token = tokenizerInfos.nextToken();
					StringTokenizer stringValue = new StringTokenizer(token, "=");
					String tokenKey = "";
					String tokenValue = "";
					if (stringValue.countTokens() > 1) {
						tokenKey = stringValue.nextToken();
						tokenValue = stringValue.nextToken();
					}
					if (tokenKey.contains("FIRSTNAME"))
						strFirstName = tokenValue;
					else if (tokenKey.contains("LASTNAME"))
						strLastName = tokenValue;
					else if (tokenKey.contains("INITIALS"))
						strInitials = tokenValue;
					else if (tokenKey.contains("TITLE"))
						strTitle = tokenValue;
				}
			}
			catch (NamingException ex) {
				System.out.println("naming exception");
				lDap.CloseContext();
				return person;
			}

			// Fields missing from AD stay as empty strings rather than null.
			person = new Person();
			person.setFirstName(strFirstName);
			person.setLastName(strLastName);
			person.setInitials(strInitials);
			person.setTitle(strTitle);

			lDap.CloseContext();
		}
		else {
			System.out.println("(ERROR) Could not read list of AD servers for user domain!!");
			return null;
		}

		return person;
	}

	/**
	 * Update Romexis AD user group, but only in case the group are different.
	 * 
	 * @param oldCUser current user information in Romexis DB
	 * @param resourceProxy
	 * @param strPrincipalUsername AD principal name (user@domain)
	 * @param bUseSSL
	 * @param strPW the password used if required, in String
	 * @param bIsNonSSOUser is user without ticket in pc
	 * @return user object, null in case of exception
	 **/
	public static CUser checkAndUpdateADUserGroup(CUser oldCUser, IResourceProxy resourceProxy, String strPrincipalUsername, boolean bUseSSL, 
			String strPW, boolean bIsNonSSOUser, boolean bReadNested) {
		// Returns the updated CUser when group memberships or attribute 301 changed, the same
		// oldCUser object when nothing changed, or null when no groups are mapped, the SSL
		// certificate is missing, or the database update fails. Callers tell these apart by
		// comparing object identity.
		CUser cuser = null;
		// An SSO request falls back to the password bind when there is no Kerberos ticket or when
		// the ticket belongs to a different principal.
		if (!bIsNonSSOUser) {
			String ticketPrincipal = LDAPQuery.GetTicketPrincipalName();

			if (ticketPrincipal != null) {
				if (!ticketPrincipal.contentEquals(strPrincipalUsername))
					bIsNonSSOUser = true;
			}
			else if (ticketPrincipal == null) {
				// no ticket available, use non-SSO method
				bIsNonSSOUser = true;
			}
		}

		LinkedList<GroupMembership> newGroupMemberships = getADUserGroupMemberships(resourceProxy, strPrincipalUsername, bUseSSL, strPW, bIsNonSSOUser, bReadNested);

		// With no mapped groups the user is refused: the SSO path always shows the "group
		// required" warning, while the non-SSO path shows it only when a password was given.
		if (newGroupMemberships == null || newGroupMemberships.isEmpty()) {
			if (bIsNonSSOUser) {
				if (strPW != null)
					JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED, "<html>SSO user: User Group Problem <br>1. No mapping of user AD group to any Romesis group? ...</html>", JOptionPane.WARNING_MESSAGE);
				return cuser;
			}
			JOptionPane
					.showMessageDialog(
							null,
							AdmText.M_GROUP_REQUIRED,
							"<html>SSO user: User Group Problem <br>1. No mapping of user AD group to any Romesis group? 2. SSO User is a member of Local Admin Group? ...</html>",
							JOptionPane.WARNING_MESSAGE);
			return cuser;
		}

		CPerson oldCPerson = oldCUser.getCPerson();
		
		StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername, "@");
		if (tokenizer.countTokens() > 1) {
			tokenizer.nextToken();
		}
		// The domain is the token after "@"; it is used only to pick the SSL certificate.
		String userDnsDomain = tokenizer.nextToken(); // domain name
		
		if (bUseSSL) {
			String dnsDomains = RxSettings.getGS(23, "");
			String hostnames = RxSettings.getGS(22, "");
			
			Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
			// get SSL certificate
			boolean bSSLCertificateFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);

			if (!bSSLCertificateFound) {
				System.out.println("Could not get SSL certification. Unable to fecth person data from AD server");
				return null;
			}
		}
		String strRFIDold = oldCPerson.getAttribString(301);
		Map<String, String> ADoptionMap = new HashMap<String, String>();
		// The Person it returns is ignored; only the extra attributes written into ADoptionMap are
		// used, and a failed lookup leaves the map empty, so nothing is updated from it.
		getADPerson(strPrincipalUsername, bUseSSL, strPW, bIsNonSSOUser, userDnsDomain, ADoptionMap);
		boolean isDirty = false;
		User olduser = oldCUser.getUser();
		CPerson newcperson = new CPerson(oldCPerson);
		boolean bUpdate=false;
		// Check RFID info
		if(ADoptionMap!=null) {

			for(Map.Entry<String, String> entry : ADoptionMap.entrySet()) {

				String key = entry.getKey();
				String newValue = entry.getValue();
				int attrib = Integer.parseInt(key);

				// Only attribute 301 is compared. An empty AD value never replaces the stored one,
				// and a stored null counts as different. For example, a stored value "A" and an AD
				// value "B" set attribute 301 to "B" and mark the user dirty.
				if(attrib == 301 && !newValue.isEmpty()) {
					if(strRFIDold==null)
						bUpdate=true;
					else if (!newValue.contentEquals(strRFIDold))
						bUpdate=true;
					if(bUpdate) {	
						newcperson.setAttrib(301, newValue);
						isDirty=true;
					}
				}
			}
		}
		
		// The new user keeps the old login record and takes the mapped AD groups in full, so any
		// group added by hand in the database is removed by the update.
		CUser newCUser = new CUser(newcperson, olduser, newGroupMemberships, null);
		
		if(!UserAdmDlg.areMembershipsEqual(oldCUser, newCUser))
			isDirty=true; // groups are different
		
		// The database is written only when something changed. On a failed update, cuser is still
		// null and is returned as null.
		if(isDirty) {
			try {
				cuser = resourceProxy.updateUser(oldCUser, newCUser);
				System.out.println("User group membership updated in DB");
			}
			catch (Exception ex) {
				System.out.println("(DB error) Could not update user group");
				return cuser;
			}
		}
		else {
			// returns same cuser (user unchanged)
			cuser = oldCUser;
		}
	
		return cuser;
	}

	/**
	 * Called when non-Romexis user logins to Romexis using AD account
	 * <p>
	 * NOTE: Call ONLY if user does not belong to Romexis DB
	 * 
	 * @param resourceProxy
	 * @param strPrincipalUsername_toAdd new username for Romexis db (user@domain)
	 * @param bUseSSL 			- ssl used
	 * @param strPwd		- the password used if required, as a string
	 * @param bIsNonSSOUser
	 * @return integer error code (0 = OK, 1 = SSL certificate or ticket unavailable, 2 = Person not found, 3 = no group mapping (group required), 4 = cannot write into database
	 **/
	public static int createNewUserofAD(IResourceProxy resourceProxy,
										String strPrincipalUsername_toAdd,
										boolean bUseSSL,
										String strPwd,
										boolean bIsNonSSOUser, boolean bReadNested) {
		// Only the SSL certificate is fetched before reading the person. Groups are resolved after
		// the person is read, so an AD account with no mapped group still costs two directory
		// lookups before code 3 is returned.
		int nRet = 0; // 0 == OK
		String strADUser = ""; //without @ and domain
		StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername_toAdd, "@");
		String userDnsDomain = "";
		if (tokenizer.countTokens() > 1)
			strADUser = tokenizer.nextToken();

		// Without SSL, userDnsDomain stays empty when passed to getADPerson, which takes the
		// domain from the principal itself.
		if (bUseSSL) {
			userDnsDomain = tokenizer.nextToken(); // domain name

			String dnsDomains = RxSettings.getGS(23, "");
			String hostnames = RxSettings.getGS(22, "");

			if (dnsDomains == null || hostnames == null) {
				System.out.println("createNewUserofAD(): database global values of hostnames/dnsdomains is/are null (attribute keys 22 & 23");
			}
			
			Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
			
			if (map == null) {
				System.out.println("createNewUserofAD():SSL PROBLEM - domain vs server map is null. Cannot get and set SSL certificate!");
				return 1;
			}

			boolean bSSLCertificateFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
			if (!bSSLCertificateFound) {
				System.out.println("createNewUserofAD(): Could not get and set SSL certification. Unable to fecth person data from AD server");
				return 1;
			}
		}
		Map<String, String> outMap = new HashMap<>();
		// An SSO-created user needs a Kerberos ticket for exactly this principal; otherwise code 1
		// is returned before AD is queried.
		if (!bIsNonSSOUser) {
			String ticketPrincipal = LDAPQuery.GetTicketPrincipalName();
			if (ticketPrincipal == null) {
				System.out.println("createNewUserofAD(): SSO user - Kerberos ticket is null. Unable to fecth person data from AD server");
				return 1;
			}

			if (!ticketPrincipal.equals(strPrincipalUsername_toAdd)) {
				System.out.println("createNewUserofAD(): SSO user - Kerberos ticket is not for this user '"+ticketPrincipal + "vs. " + strPrincipalUsername_toAdd +". Unable to fecth person data from AD server");
				return 1;
			}
		}
		Person person = getADPerson(strPrincipalUsername_toAdd, bUseSSL, strPwd, bIsNonSSOUser, userDnsDomain, outMap);
		
		// A failed read is retried once. With SSL the certificate is first fetched again with the
		// renew flag set; only a second failure returns 2.
		if (person == null) {
			System.out.println("Could not get person data from AD server");
			//retry
			if(bUseSSL) {
				System.out.println("Use SSL encryption. Try to renew SSL file(s)");
				String dnsDomains = RxSettings.getGS(23, "");
				String hostnames = RxSettings.getGS(22, "");
				
				Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
				// renew SSL certificate
				boolean bSSLCertificateFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);
				if (!bSSLCertificateFound) {
					System.out.println("Could not get and set SSL certification. Unable to fecth person data from AD server");
					return 1;
				}
			}

			person = getADPerson(strPrincipalUsername_toAdd, bUseSSL, strPwd, bIsNonSSOUser, userDnsDomain, outMap);
			if (person == null) {
				System.out.println("Could not get person data from AD server. Try to renew SSL file(s)");
				return 2;
			}

		}
		// The full principal becomes the username and the part before "@" becomes the AD username,
		// which is the pair getADUser later looks up.
		User user = new User();
		user.setUsername(strPrincipalUsername_toAdd);
		user.setAduserName(strADUser);
		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
		CPerson cperson = new CPerson(person, attributes, null);
		
		LinkedList<GroupMembership> groupMemberships = getADUserGroupMemberships(resourceProxy, strPrincipalUsername_toAdd, bUseSSL, strPwd, bIsNonSSOUser, bReadNested);
		if (groupMemberships == null || groupMemberships.isEmpty()) {
			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED, "Create User", JOptionPane.WARNING_MESSAGE);
			return 3;
		}

		// The person starts with no attributes; login fills in the counter and date attributes on
		// first sign-in.
		CUser iCUser = new CUser(cperson, user, groupMemberships, null);

		try {
			// insertUser returns null instead of throwing when the external ID or username already
			// exists, so that case still yields 0 and the caller's follow-up lookup finds the
			// existing record.
			insertUser(resourceProxy, iCUser);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 4;
		}
		return nRet;
	}

	/** 
	 * Login with username and password, without AD authentication
	 * @param resourceProxy
	 * @param clientWorkstation
	 * @param uid
	 * @param pwd
	 * @throws IncorrectUserException if the login fails
	 * @return
	 * @throws Exception
	 */
	public static CUser login(IResourceProxy resourceProxy, Device clientWorkstation, String uid, String pwd) throws IncorrectUserException, Exception {
		// Local-only login: the password requirement comes from setting 1 as in the constructor,
		// and AD, approval, SSL and nested groups are all off.
		boolean bPwdRequired = RxSettings.getGN(1,0) == 0;
		
		boolean bADAuthRequired = false;
		boolean bApproval = false;
		boolean bUseSSL = false;
		boolean bReadADNestedGroups = false;
		User user = new User();
		user.setUsername(uid);
		user.setPassword(pwd);
		return login(resourceProxy, clientWorkstation, bPwdRequired, user, bADAuthRequired, bApproval, bUseSSL, bReadADNestedGroups);
	}

	/** 
	 * Login
	 * @param resourceProxy
	 * @param clientWorkstation
	 * @param bPwdRequired 
	 * @param user
	 * @param bADAuthRequired 
	 * @param bApproval 
	 * @param bUseSSL 
	 * @param bReadADNestedGroups 
	 * @throws IncorrectUserException if the login fails
	 * @return
	 * @throws Exception
	 */
	public static CUser login(IResourceProxy resourceProxy, Device clientWorkstation, boolean bPwdRequired, User user, 
				boolean bADAuthRequired, boolean bApproval, boolean bUseSSL, boolean bReadADNestedGroups) throws IncorrectUserException, Exception {
		// Steps run in order: validate input, authenticate against AD if the username has a
		// domain, load or create the user, then for local accounts check password age, lockout and
		// hash before clearing the failure counter and logging the login. Every refusal is thrown
		// as an exception, most as IncorrectUserException.
		String strUsername = user.getUsername();
		if (strUsername == null || strUsername.length() == 0) {
			throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
		}

		// Check if username includes a domain (user@domain)
		StringTokenizer token = new StringTokenizer(strUsername, "@");

		// AD is used only when the username splits into at least two "@" tokens, so "user" always
		// takes the local path even if the caller asked for AD.
		if (token.countTokens() < 2) //no domain given
			bADAuthRequired = false;

		String strPwd = user.getPassword();
		// This check runs before AD, so an AD login with password checks turned off may reach the
		// directory with an empty password.
		if (bPwdRequired && (strPwd == null || strPwd.length() == 0)) {
			throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);
		}

		if (bADAuthRequired) {
			String username = strUsername;
			
			if (token.countTokens() > 1)
				username = token.nextToken();

			// After the first token is taken above, this is the domain part that selects the
			// server list.
			String userDnsDomain = token.nextToken();

			String dnsDomains = RxSettings.getGS(23, "");
			String hostnames = RxSettings.getGS(22, "");

			if (hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty())
				System.out.println("Login: AD problem - hostname or dnsDomains values are empty in database!?");

			Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
			
			if (map == null) {
				System.out.println("login: (ERROR) Could not create map for domains/servers!");
				throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
			}

			String hostname = null;
			LDAPQuery lDap = null;
			ArrayList<String> tempList = null;
			tempList = map.get(userDnsDomain);
			
			if (tempList == null) {
				System.out.println("Could not read AD domain controller address list");
				throw new IncorrectUserException("Could not read AD domain controller address list");
			}
			
			int nNames = tempList.size();
			int nCur = 1;

			// For each server the SSL certificate is fetched (when SSL is on) and a bind is tried.
			// On failure under SSL the certificate is fetched again with renewal and the bind is
			// retried once. Only a failure on the last server throws; the first success ends the
			// loop.
			for (String value : tempList) {
				hostname = value;
				if (hostname == null) {
					System.out.println("login: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
					throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
				}
				boolean bSSLCertificationFound = false;

				if (bUseSSL) {
					bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
					if (!bSSLCertificationFound) {
						System.out.println("login: (ERROR) Could not get & set SSL certification");
						throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
					}
				}

				lDap = new LDAPQuery(hostname, strUsername, bUseSSL);
				boolean bAuthenticated = lDap.AuthNonSignedOnUser(username, strPwd);
				// The context is closed right after the bind, because this loop only proves the
				// password; later group lookups open their own connections.
				lDap.CloseContext();

				if (!bAuthenticated && bUseSSL) {
					bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);
					if (!bSSLCertificationFound) {
						System.out.println("login: (ERROR) Could not get & set SSL certification");
						throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
					}
					lDap = new LDAPQuery(hostname, strUsername, bUseSSL);
					bAuthenticated = lDap.AuthNonSignedOnUser(username, strPwd);
					lDap.CloseContext();
				}

				if (!bAuthenticated && nCur == nNames) {
					throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
				}
				if (bAuthenticated) {
					System.out.println("Non-SSO user '" + strUsername + "' authenticated");
					break;
				}
				nCur++;
			}
		}
		User quser = new User();
		quser.setUsername(user.getUsername());
		User saved_user = null;
		CUser saved_cuser = null;
		CPerson new_cperson = null;

		try {
			// The user is looked up by username alone; any exception from this block, including a
			// missing user, is handled by the catch below.
			saved_user = resourceProxy.getUser(quser);
			saved_cuser = resourceProxy.getCUser(saved_user);
			new_cperson = saved_cuser.getCPerson().clone();

			// Update AD groups
			if (bADAuthRequired && !bApproval) {
				// The password is passed and the non-SSO flag is forced, so groups are read with
				// the user's own AD bind.
				CUser newcuser = LoginModule.checkAndUpdateADUserGroup(saved_cuser, resourceProxy, strUsername, bUseSSL, strPwd, true, bReadADNestedGroups);
				// The user changed, so its contents are copied into the loaded CUser and
				// permissions are reloaded from the new memberships; a null result means no mapped
				// group and stops the login.
				if (newcuser != null && newcuser != saved_cuser) {
					saved_cuser.updateContents(newcuser);
					new_cperson = saved_cuser.getCPerson().clone();
					HashSet<Integer> permissions = resourceProxy.getPermissions(saved_cuser.getGroupMemberships());
					saved_cuser.setPermissions(permissions);
				}
				else if (newcuser == null) {
					throw new InCorrectGroupException("User AD group not mapped to any Romexis Group!");
				}
			}
		}
		catch (Exception e) {
			// AD user not found: try to create a new user
			if (bADAuthRequired && !bApproval) {
				// A group refusal is final; any other failure on the AD path, whether from the
				// lookup or the group sync, leads to an attempt to create the user from AD and
				// load it again.
				if (e.getClass() == InCorrectGroupException.class) //if user auth ok but group not authorized, stop here
					throw new IncorrectUserException(e.getMessage());
				// Return codes 1, 2 and 4 become messages; code 3 and success both lead to the
				// reload below, which throws if no user was stored.
				int nRet = LoginModule.createNewUserofAD(resourceProxy, strUsername, bUseSSL, strPwd, true, bReadADNestedGroups);
				if (nRet == 1)
					throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
				else if (nRet == 2)
					throw new IncorrectUserException("Could not read account data!");
				else if (nRet == 4)
					throw new IncorrectUserException("Could not add user into database!");
				else {
					//Fetch added user (again)
					try {
						saved_user = resourceProxy.getUser(quser);
						saved_cuser = resourceProxy.getCUser(saved_user);
						new_cperson = saved_cuser.getCPerson().clone();
					}
					catch (Exception ex) {
						throw new IncorrectUserException(e.getMessage());
					}
				}
			}
			else {
				throw new IncorrectUserException(e.getMessage());
			}
		}
		
		// Setting 17 is the number of wrong passwords allowed before lockout; 0 turns lockout off.
		int nMaxPwdCount = RxSettings.getGN(17,0);
		// Fill in the attributes if not yet set
		CUser cuser = null;
		// If any of attributes 107, 108 or 109 is missing, all three are reset: the counter 108
		// and flag 107 to 0 and the date 109 to today, so an existing count or date is lost too.
		if (new_cperson.getAttrib(108) == null || new_cperson.getAttrib(107) == null || new_cperson.getAttrib(109) == null) {
			new_cperson.setAttrib(108, 0);
			new_cperson.setAttrib(107, 0);
			new_cperson.setAttrib(109, RxTimeTools.getDateInt());
		}

		int nWrongPwdCount = new_cperson.getAttribInteger(108);

		new_cperson.getAttribInteger(109);
		// Age, lockout and hash checks apply only to local accounts with password checks on; AD
		// logins rely on the directory bind above.
		if (bPwdRequired && !bADAuthRequired) {
			// Users with permission 168 skip the age check; otherwise a password older than
			// setting 3 allows throws ChangePasswordException, which onOK turns into the
			// change-password dialog.
			if (!saved_cuser.hasPermission(168, true)
					&& !checkPasswordAge(new_cperson.getAttribInteger(109), RxTimeTools.getDateInt()))
				throw new ChangePasswordException(ResResource.E_CHANGE_PASSWORD);
				
			// The password is checked before the lockout, so that the right one at the last try
			// is not locked out.
			String pwd = RxCr.crypt(saved_user.getPassword(), user.getPassword());
			// A stored hash shorter than 14 characters is matched on its first 12 characters only;
			// longer ones must match in full.
			boolean bPwdOK = saved_user.getPassword().length() < 14 ? pwd.substring(0, 12).equals(saved_user.getPassword().substring(0, 12))
					: pwd.equals(saved_user.getPassword());
			// With 3 tries allowed and 2 failures recorded (2 >= 3 - 1), a correct password still
			// gets in. A wrong one raises the count to 3, sets flag 107 to 1, logs event 6 and
			// throws. At 3 or more, even a correct password is refused, and no further update is
			// written.
			if (nWrongPwdCount >= nMaxPwdCount -1 && nMaxPwdCount != 0 && !(bPwdOK && nWrongPwdCount < nMaxPwdCount)) {
				//Lock the user and log it only once
				if (nWrongPwdCount == nMaxPwdCount -1) {
					// Only the attempt that reaches the limit writes the lock and logs the event,
					// so later tries do not add more lockout events.
					nWrongPwdCount++;
					new_cperson.setAttrib(108, nWrongPwdCount);
					new_cperson.setAttrib(107, 1);
					
					resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
					addUserEvent(resourceProxy, clientWorkstation, saved_cuser, 6, null);


					throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
				}
				throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
			}

			if (saved_user.getPassword().length() < 14) {
				// short stored hash: only the first 12 characters are compared
				String spwd = pwd.substring(0, 12);
				String scmp = saved_user.getPassword().substring(0, 12);
				if (!spwd.equals(scmp)) {
					// Users with permission 168 get the same error for a wrong password, but their
					// counter is not raised, so they are never locked out.
					if(!saved_cuser.hasPermission(168, true)) {
						// wrong passwords are not counted for users with this permission
						nWrongPwdCount++;
						new_cperson.setAttrib(108, nWrongPwdCount);
						resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
					}

					throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
				}
			}
			else {
				if (!pwd.equals(saved_user.getPassword())) {
					if(!saved_cuser.hasPermission(168, true)) {
						// wrong passwords are not counted for users with this permission
						nWrongPwdCount++;
						new_cperson.setAttrib(108, nWrongPwdCount);
						resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
					}
					throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
				}
			}
		}
		// Success, login ok, clear wrong pwd counter
		new_cperson.setAttrib(108,0);

		// The counter is written back as 0 on every successful login, AD logins included, together
		// with any attributes filled in above.
		resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);

		// The user is loaded again after the update so that the returned object carries the stored
		// attributes.
		cuser = resourceProxy.getCUser(saved_user);

		if (clientWorkstation != null) {
			addUserEvent(resourceProxy, clientWorkstation, cuser, 1, null);
		}

		return cuser;
	}

	private static CUser insertUser(IResourceProxy resourceProxy, CUser cuser) throws Exception {
		User user = cuser.getUser();
		// Refuses the insert and shows a warning when a person with the same external ID or a user
		// with the same username exists; in both cases it returns null without throwing.
		Person person = cuser.getCPerson().getPerson();

		// External-id check which lookups for Romexis person with given external id
		if (ResTools.findPersonByExtID(resourceProxy, person.getExternalID(), null) != null) {
			JOptionPane.showMessageDialog(null, ResResource.E_PERSON_EXISTS, ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE);
			return null;
		}
		LinkedList<User> list = findUser(resourceProxy, user);
		// check if same user already exists in db
		if(list!=null && list.size()>0) {
			JOptionPane.showMessageDialog(null, AdmText.M_USER_EXISTS, AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
			return null;
		}
		cuser = resourceProxy.insertUser(cuser);
		return cuser;
	}

	/**
	 * Returns all accounts whose username equals the given one; the result is used only as an
	 * existence check.
	 */
	private static LinkedList<User> findUser(IResourceProxy resourceProxy, User user) throws Exception {
		// Select accounts with the same username
		User quser = new User();
		quser.setUsername(user.getUsername());
		return resourceProxy.selectUser(quser);
	}

	// Return default user info
	public static CUser getDefaultUser(IResourceProxy resourceProxy) throws Exception {
		// Loads the user with ID DEFAULT_UID and returns it as a full CUser.
		User quser = new User();
		quser.setUserID(DEFAULT_UID);
		User user = resourceProxy.getUser(quser);
		return resourceProxy.getCUser(user);
	}

	/** 
	 * Looks up the user by AD username and username.
	 * @param resourceProxy
	 * @param strADUserName
	 * @param strUserName
	 * @return
	 * @throws Exception
	 */
	public static CUser getADUser(IResourceProxy resourceProxy, String strADUserName, String strUserName) throws Exception {
		// Matches on both the AD username and the username; performADLogin passes an empty
		// username when AD authentication is off, and the full principal otherwise.
		User quser = new User();

		quser.setAduserName(strADUserName);
		quser.setUsername(strUserName);

		User user = resourceProxy.getUser(quser);//Get ADuser from database

		return resourceProxy.getCUser(user);
	}

	/**
	 * Stamps an event with the current date and time, the user ID and the workstation ID.
	 * clientWorkstation must be non-null, because its device ID is read with no check.
	 */
	public static void addUserEvent(IResourceProxy resourceProxy, Device clientWorkstation, CUser cuser, int eventType, CPatient cpatient) throws Exception {
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		UserEvent userEvent = new UserEvent();
		userEvent.setUserID(cuser.getUser().getUserID());
		userEvent.setEventType(eventType);
		userEvent.setEventDate(dateTime.m_Date);
		userEvent.setEventTime(dateTime.m_Time);
		userEvent.setClientWsID(clientWorkstation.getDeviceID());
		// Event types 4 and 5 attach the patient's ID and access reason, but only when a patient
		// is given.
		if (eventType == 4 && cpatient != null) {
			userEvent.setPatientID(cpatient.getPersonID());
			userEvent.setEventParam(cpatient.getAccessReason());
		}
		if (eventType == 5 && cpatient != null) {
			userEvent.setPatientID(cpatient.getPersonID());
			userEvent.setEventParam(cpatient.getAccessReason());
		}
		// Type 3 also stamps the password date before the event is stored; if that update throws,
		// the event is not inserted.
		if (eventType == 3) {
			updatePwdUpdateDate(cuser, resourceProxy);
		}
		resourceProxy.insertUserEvent(userEvent);
	}
	/**
	 * Always null.
	 */
	@Override
	public String isBusyOnBackground() {
		return null;
	}


}
