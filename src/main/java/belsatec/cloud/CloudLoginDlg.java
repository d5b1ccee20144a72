package belsatec.cloud;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import romexis_lib_resource.types.CUser;

public class CloudLoginDlg extends RxDialog
{
    private IRxApplication m_App;
    private Frame m_Frame;
    
    private CloudConnector m_CloudConnector; 
	
	/**
	 * Set only by connectCloud; onOK calls connectCloud, so it reflects the last attempt.
	 */
	private boolean m_connectionOk = false;
	private boolean m_onlyCredentialComparison = false;
	private int m_comparisonResult;
	
	private boolean m_showLoginDlg = true;
	
    public CloudLoginDlg(IRxApplication app, CUser user, String title, boolean modal)
    {
		this(app, user, title, modal, false);
    } 

    /**
     * With onlyCredentialComparison set, OK only compares the login to the active credentials and
     * Cancel records result 2; neither connects or disposes the dialog.
     */
    public CloudLoginDlg(IRxApplication app, CUser user, String title, boolean modal, boolean onlyCredentialComparison)
    {
        super(app.getMainFrame(), title, modal, true);
	
		m_App = app;
		m_Frame = m_App.getMainFrame();

		m_onlyCredentialComparison = onlyCredentialComparison;
		
		m_CloudConnector = new CloudConnector(this, app, onlyCredentialComparison);
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(m_CloudConnector.getPanel());
		
		contentPane.add(PanelFactory.createFillerY(200));

		addOkCancelPanel();
		
		setLocationRelativeTo(m_Frame);
		pack();
		
		// The user is set after the panel is built and the dialog packed.
		m_CloudConnector.setUser(user);
    }

    /**
     * Shows this dialog if it is not yet visible and showing the login dialog is enabled
     */
    public void updateCloudCredentialsOrKeys()
    {
		if(!isVisible() && m_showLoginDlg)
		{
			setLocationRelativeTo(m_Frame);
			setVisible(true);
		}
	}

    /**
     * Tries to connect the cloud, shows login dialog if needed
     * @return true if connection ok and else false is returned 
     */
    public boolean connectCloud()
    {
		int returnVal = m_CloudConnector.connectCloud(m_showLoginDlg);
		// Only CONNECTED counts as a successful connection.
		m_connectionOk = returnVal == CloudConnector.CONNECTED;
		
		// For CREDENTIALS_NEEDED the dialog is never disposed, even when it is not shown.
		if(returnVal == CloudConnector.CREDENTIALS_NEEDED)
		{
			if(!isVisible() && m_showLoginDlg)
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
			}
		}
		else if(returnVal == CloudConnector.NOT_REACHABLE)
		{
			if(!isVisible() && m_showLoginDlg)
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
			}
			else
				dispose();
		}
		else 
			dispose();		

		return m_connectionOk;
	}
    
    /**
     * Checks the cloud keys, shows login dialog if needed
     * @return true if the keys were already ok
     */
    public boolean checkCloudKeys()
    {
    	// KEYS_MISMATCH keeps the dialog and may show it; any other value disposes it.
    	int returnVal = m_CloudConnector.checkCloudKeys(m_showLoginDlg);
    	if(returnVal == CloudConnector.KEYS_MISMATCH)
    	{
			if(!isVisible() && m_showLoginDlg)
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
			}
    	}
    	else 
    		dispose();		
    	
    	return returnVal == CloudConnector.KEYS_OK;
    }
	
    /**
     * Unlike the other show methods, this one ignores showLoginDlg.
     */
    public void compareLoginToActiveCredentials()
    {
		if(!isVisible())
		{
			setLocationRelativeTo(m_Frame);
			setVisible(true);
		}
	}	

    public int getComparisonResult()
    {
		return m_comparisonResult;
	}
	
	/**
	 * In comparison mode the dialog is hidden, not disposed, so the caller can still read
	 * getComparisonResult afterwards.
	 */
	@Override
    public void onOK()
    {
		if(m_onlyCredentialComparison)
		{
			m_comparisonResult = m_CloudConnector.compareLoginToActiveCredentials();
			setVisible(false);
		}
		else
		{
			m_CloudConnector.saveOrUpdateChangedCloudValues();
			connectCloud();
		}
    }
    
    @Override
    public void onCancel()
    {
		if(m_onlyCredentialComparison)
		{
			// logins were not compared
			m_comparisonResult = 2;
			setVisible(false);
		}
		else
			dispose();
    }
    
    
    @Override 
    public int getHelpCode()
    {
	return -1;
    }
    
    public boolean isConnectionOk()
    {
		return m_connectionOk;
    }

    public void showLoginDlg(boolean showLoginDlg)
    {
    	m_showLoginDlg = showLoginDlg;
    }
    
    public static void main( String [] args )
    {
    }
}
