/*
 * Lets the user pick a registered DDX account, list its open cases, download a case with its
 * attached files, and import it as a patient plus image data. On creation, onGetAppInfo asks the
 * DDX service about the current user's account, the practice account and every configured lab
 * account, then fills the accounts table. An ACCOUNT_SELECTED event copies that account into
 * fields and reloads the cases table page by page. A CASE_SELECTED event stores the case id.
 * Download saves the case XML, then fetches each attached file on a background thread with a
 * progress bar. OK then parses that XML, finds or inserts the patient and passes each file to the
 * 3D imaging services by name prefix.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;

import belsatec.ddx.AppInfos;
import belsatec.ddx.CaseFileXMLImport;
import belsatec.ddx.CaseListXMLBulk;
import belsatec.ddx.CaseXMLBulk;
import belsatec.ddx.CaseXMLImport;
import belsatec.ddx.CasesBulk;
import belsatec.ddx.DDXChangeEvent;
import belsatec.ddx.DDXChangeListener;
import belsatec.ddx.DDXServices;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.PatientXML;
import belsatec.ddx.PracticeInfoXML;
import belsatec.ddx.TaskProgDDX;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import romexis_laf.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;

import romexis_lib_resource.iclient.IPatientModule;
import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

/**
 * Class DDXImportCaseDlg
 * a frame for importing CASE via Digital Direct XChange Service+ functions
 */
public class DDXImportCaseDlg extends RxDialog implements DDXChangeListener, PropertyChangeListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Application handle used for the current user, the active patient and service lookups
	 * (patient module, 3D imaging).
	 */
	private IRxApplication m_App;
	/**
	 * Database proxy used to search for a patient by external id and to insert a new one.
	 */
	private IResourceProxy m_ResourceProxy;
	
	private JPanel m_BasePanel;
	private JPanel m_appsGBPanel;
	
	//progress bar
	JProgressBar m_progressBar;
    /**
     * Progress task of the file being downloaded now; replaced for each file, so a cancel request
     * from onCancel reaches only the current transfer.
     */
    TaskProgDDX m_taskProg=null;
    private RxTextField m_downloadInfo;
    /**
     * Set true on the event thread just before the download thread starts, and again inside the
     * worker; cleared by the outer download thread when the worker ends. While true, Download, OK
     * and import refuse to start new work.
     */
    volatile boolean m_bDownloadThreadRunning = false;
    /**
     * Checked before each file in the worker loop, so a stop request takes effect between files;
     * reset to false each time a download thread starts.
     */
    boolean m_bStopDownloading = false;
	
	//app accounts info
	private AppInfos m_AppInfos;
	/**
	 * Accounts gathered by onGetAppInfo. Each entry also carries the key pair used to reach it,
	 * and getAppKeys later reads the pair back.
	 */
	private ArrayList<PracticeInfoXML> m_appsToShow = null;

	//case list info
	private CasesBulk m_Cases;
	/**
	 * Scratch list filled only during onCasesGetBulk; it is null before and after, and
	 * parseCasesBulkXMLFile refuses to run while it is null.
	 */
	private ArrayList<CaseXMLBulk> m_casesToShow = null;
	
	JButton m_appInfoExpandButton;

	/**
	 * Service built in onDownloadCase with the selected account's keys; the download thread keeps
	 * using it for every attached file of that case.
	 */
	private IDDXServices m_DDXServices;
	
	//info values passed from selections in different GUI panels
	private String m_appRole = "";
	private String m_regName = "";
	private String m_LabName="";
	private String m_pubKey="";
	private String m_prvKey="";
	/**
	 * Row of the selected account; -1 until an account is selected, and onDownloadCase accepts
	 * only 0 to 999.
	 */
	private int m_appTableIndex=-1;
	private String m_appIDSelected="";
	private String m_labIDSelected="";
	/**
	 * Empty until a row of the cases table is selected; download and import both use it as a file
	 * name, so it must pass isPlainFileName.
	 */
	private String m_caseIDSelected="";

	/**
	 * Parsed case XML, written by parseCaseXMLImport in onDownloadCase and again in onImportCase;
	 * the download thread reads its file list.
	 */
	CaseXMLImport m_CaseImport;
	
    private Dimension m_AppTextAreaSize = new Dimension(100,80);
    private Dimension m_AppTableSize = new Dimension( 1000, 100 );
    
    private Dimension m_CaseTextAreaSize = new Dimension(100,80);
    private Dimension m_CaseTableSize = new Dimension( 1000, 300 );

    private Frame m_frame;
    /**
     * Patient the imported files belong to, set by ddxInsertPatient to either the existing or the
     * newly inserted record.
     */
    private CPatient m_cpatientSelected;
    
    /**
     * Full path of the downloaded case XML, built from the selected case id plus ".xml" in the
     * import folder.
     */
    private String m_caseFileSelectedName;
    private Thread m_downloadThread;
    
	/**
     * Constructor.
     */
    public DDXImportCaseDlg( 	IRxApplication app, 
    							IResourceProxy resproxy, 
    							java.awt.Frame frameOwner, 
    							String title, 
    							boolean modal) {
        // The owner frame is kept as well, because the patient conflict question and the CAD/CAM
        // import dialog are shown over it.
        super( frameOwner, title, modal);
        m_App = app;
		m_ResourceProxy = resproxy;

		m_frame = frameOwner;
		
        // Closing the window does nothing by itself, so the dialog is not closed mid-download
        // without the confirmation in onCancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        
        // Both models report row selections back through ddxChangeActionPerformed; they must exist
        // before createGUI, which takes their panels.
        m_AppInfos = new AppInfos(m_AppTableSize, m_AppTextAreaSize);
        m_AppInfos.addDDXChangeListener(this);
        
        m_Cases = new CasesBulk(m_CaseTableSize, m_CaseTextAreaSize);
        m_Cases.addDDXChangeListener(this);
        
        // The GUI must exist before onGetAppInfo, because it fills the accounts table and may show
        // error dialogs. All its network calls run here, before the dialog is shown.
        createGUI();	
        onGetAppInfo();
        
        setLocationRelativeTo(this);

    }
    
	/**
	 * Builds the panels, then adds a hidden file-info field and a hidden progress bar. Both become
	 * visible only while files are downloaded.
	 */
	private void createGUI() {
		
		createBasePanel();
		
		// Shows "Downloading File: n/m Name: x"; the text is limited to 120 characters.
		m_downloadInfo = new RxTextField(80);
		m_downloadInfo.setMaxLength(120);
		m_downloadInfo.setVisible(false);
		m_BasePanel.add( m_downloadInfo );
		
		m_progressBar = new JProgressBar(0, 100);
		m_progressBar.setValue(0);
		m_progressBar.setStringPainted(true);
		m_progressBar.setForeground(Color.RED);
	    
	    m_BasePanel.add( m_progressBar );
	    m_progressBar.setVisible(false);

		getContentPane().add( m_BasePanel );

		// The OK button becomes Import. It stays disabled here; the download thread enables it,
		// relabelled Hide while files are fetched.
		addOkCancelPanel();
		
		m_ButtonOK.setVisible(true);
		m_ButtonOK.setText(ResImg.L_IMPORT);
		m_ButtonOK.setEnabled(false);
		
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonCancel.setVisible(true);
		
		pack();
		validate();

		// After a 2 second pause, selects the first account row on the event thread. The pause
		// lets the accounts table, filled during construction, settle before it is selected.
		new Thread(new Runnable() {
			public void run()
			{
				try {
					Thread.sleep( 2000 );
				} catch(Exception e){			}
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						m_AppInfos.setTableIndex(0);
					}
				});
			}
		}).start();

	}

	
	/**
	 * Lays out, from top to bottom: the accounts label, the collapsible accounts table with its
	 * toggle button, the open cases label and table, and a Download button that calls
	 * onDownloadCase.
	 */
	private void createBasePanel() {

		Icon expandIcon = ResImg.loadIcon("i_expand_down.png");

		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));
		
		JLabel appsLabel = new JLabel("Registered Application Accounts ");
		appsLabel.setOpaque(false);
		appsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		m_BasePanel.add(appsLabel);
		
		m_appsGBPanel = createAppinfoPanel();
		
		m_appInfoExpandButton = new JButton(expandIcon);
		m_appInfoExpandButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		m_appInfoExpandButton.setOpaque(false);
		// The button toggles the accounts panel, and setAppInfoPanVisible swaps the arrow icon and
		// repacks the dialog.
		m_appInfoExpandButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if ( m_appsGBPanel.isVisible() ) {
					setAppInfoPanVisible(false);
				}
				else {
					setAppInfoPanVisible(true);
				}

			}
		});
		
		m_BasePanel.add(m_appsGBPanel);
		m_BasePanel.add(m_appInfoExpandButton);
		m_BasePanel.add(PanelFactory.createFillerY(30));
		 
		JLabel casesLabel = new JLabel("OPEN Cases");
		casesLabel.setOpaque(false);
		casesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		m_BasePanel.add(casesLabel);

		JPanel casesGBPanel = createCasesPanel();
		m_BasePanel.add(casesGBPanel);
		
		
		JPanel downloadPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton downloadCaseButt = new JButton("Download");
		
		downloadCaseButt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDownloadCase();
			}
		});
		
		downloadPanel.add(downloadCaseButt);
		m_BasePanel.add(downloadPanel);
		m_BasePanel.add(PanelFactory.createFillerY(30));
	}

	/**
	 * @return panel with the cases table
	 */
	private JPanel createCasesPanel() {
		return m_Cases.createCasesPanel();
	}
	/**
	 * @param visible - show or hide the accounts panel
	 */
	private void setAppInfoPanVisible(boolean visible) {
		// pack() is needed in both branches, so the dialog resizes to the panel being shown or
		// hidden.
		if (visible) {
			m_appInfoExpandButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
			m_appsGBPanel.setVisible(true);
			pack();
		}
		else {
			m_appInfoExpandButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
			m_appsGBPanel.setVisible(false);
			pack();
		}
		
	}

	/**
	 * @return panel with the accounts table
	 */
	private JPanel createAppinfoPanel() {
		return m_AppInfos.createAccountsPanel();
	}

    /**
     *  onGetAppInfo
     *  n.b.  Get all account data from settings and create DDX services
     **/
    protected void onGetAppInfo()
    {
    	// Each lab takes four settings: one step for the lab index plus three values (name, public
    	// key, private key).
    	final int NUMKEYPAIR=3;
    	DDXServices ddxservice = null;
    	
        // Without a hostname no account can be queried, so the accounts table stays empty.
        String hostname = RxSettings.getGS(950,"");
 		if ( hostname.isEmpty() ) {
 			JOptionPane.showMessageDialog(this, "DDX hostname not defined", "DDX Error",JOptionPane.ERROR_MESSAGE);
 			return;
 		}
 		// Each call starts a fresh list; parseAppInfoXMLFile appends one entry per account that
 		// answers with HTTP 200.
 		m_appsToShow = new ArrayList<>();
 		
 		// The same response file is reused for every account; parseAppInfoXMLFile deletes it after
 		// reading, before the next request writes it again.
 		String fileName =  DDXTools.createCasePath("RegRemoteApp.xml");
 		String proxyName = RxSettings.getGS(953,"");
 		int proxyPort = RxSettings.getGN(954,0);
 		
    	//user from Romexis DB
    	CUser curUser = m_App.getCurrentUser();
        CPerson cperson = curUser.getCPerson();
    	String publicKey = cperson.getDDXPublicKey();
    	// The current user's own account is queried only when its public key is longer than 20
    	// characters; a shorter or null key skips this step.
    	if ( publicKey!=null && publicKey.length()>20 ) {
    			//Creator key: registered user account
    			String privateKey = cperson.getDDXPrivateKey();
				ddxservice = new DDXServices(hostname, publicKey, privateKey,
	 					proxyName, proxyPort);
	 			int sc = ddxservice.appGetInfo( publicKey, fileName );
 	 			if (sc != HttpURLConnection.HTTP_OK) {
	 				System.out.println("FAILED");
	 				try {
	 					JOptionPane.showMessageDialog(null, "HTTP response code: " + sc + "\r\n");
	 					}
	 				catch (Exception ee) {
	 					ee.printStackTrace();
	 				}
	 			}
 	 			else {
 					// The user's account is labelled with the registration name from the settings,
 					// followed by the person's name in brackets.
 					String regname = RxSettings.getGS(955, "") + "(" + cperson.getName(0) + ")";
 	 				parseAppInfoXMLFile(fileName, regname, publicKey, privateKey );
 	 			}
    	}
 		//PRACTICE 
        String pubKey = RxSettings.getGS(951,"");
 		String prvKey = RxSettings.getGS(952,"");
        boolean bResult=true;
 		if (!pubKey.isEmpty() ) {

 			ddxservice = new DDXServices(hostname, pubKey, prvKey,
 					proxyName, proxyPort);
 			int sc = ddxservice.appGetInfo( pubKey, fileName );
 			if (sc != HttpURLConnection.HTTP_OK) {
 				System.out.println("FAILED");
 				try {
 					JOptionPane.showMessageDialog(null, "HTTP response code: " + sc + "\r\n");
 					}
 				catch (Exception ee) {
 					ee.printStackTrace();
 				}
 			}
 			else {
				String regname = RxSettings.getGS(955, "");
 				bResult = parseAppInfoXMLFile(fileName, regname, pubKey, prvKey );

 			}
 		}
 		
 		
 		//LAB
 		ddxservice = null;
 		// Number of configured lab accounts; 0 skips the loop.
 		int numLabs = RxSettings.getGN(956, 0);
 		final int nBase = 959;
 		
 		String pubLabKey ="";
 		String prvLabKey="";
		for (int i=1; i<=numLabs; i++) {

			// Worked example: lab 1 gives 959+0+1 = 960, so its name comes from 960 and its keys
			// from 961 and 962. Lab 2 gives 959+3+2 = 964, with keys from 965 and 966.
			int nKey = nBase +(i-1)*NUMKEYPAIR + i;

			String regname = RxSettings.getGS(nKey,"");
	     			 		
			pubLabKey = RxSettings.getGS((++nKey),"");
			prvLabKey = RxSettings.getGS((++nKey),"");
			ddxservice = new DDXServices(hostname, pubLabKey, prvLabKey,
 					proxyName, proxyPort);
			// Unlike the practice step, a lab entry is queried even when its keys are empty.
			int sc = ddxservice.appGetInfo( pubLabKey, fileName );
 			if (sc != HttpURLConnection.HTTP_OK) {
 				System.out.println("FAILED");
 				try {
 					JOptionPane.showMessageDialog(null, "HTTP response code: " + sc + "\r\n");
 					}
 				catch (Exception ee) {
 					ee.printStackTrace();
 				}
 			}
 			else {

 				bResult = parseAppInfoXMLFile(fileName, regname, pubLabKey, prvLabKey );
 			}
 			
 			ddxservice = null;

		}
 			
 		
 		// With no account answering, the table is left as it was.
 		if ( !m_appsToShow.isEmpty() )
 			m_AppInfos.setAccounts(m_appsToShow);
 		
    }
	/********************************************************************************************
	 * XML file handlers
	 */
    /**
     * @param fileName - input file with RemoteApp_GET response from DDX
     */
    private boolean parseAppInfoXMLFile(String fileName, String regname, String pubKey, String prvKey ) {
        // Reads one account reply into a PracticeInfoXML entry, adds the registration name and key
        // pair used for the request, and appends it to m_appsToShow. Returns false when reading
        // fails.
        File source = null;
        boolean bResult=true;
        try {
            
        	Serializer serializer = new Persister();
        	source = new File(fileName);
            PracticeInfoXML appInfo = serializer.read(PracticeInfoXML.class, source);
            appInfo.setRegName(regname);
            appInfo.setPubKey(pubKey);
            appInfo.setPrvKey(prvKey);
            
            // The response file is deleted after reading; a failed delete is only printed.
            if (!source.delete())
            	System.out.println("Failed to delete file: " + fileName );
            
            String strInfo = "";
            if (appInfo!=null) m_appsToShow.add(appInfo);
      
        }
        catch (Exception eXML)
        {
        	eXML.printStackTrace();
            if (source!=null && !source.delete())
            	System.out.println("Failed to delete file: " + fileName );
            bResult = false;
        }
        return bResult;
    }

    /**
     * Collects the cases of the list into m_casesToShow
     * @param fileName - result received from DDX_GET_BULK_cases xml file
     */
    private boolean parseCasesBulkXMLFile(String fileName) {
        // Appends every case of one bulk page to m_casesToShow. Returns false when the list is
        // null or the XML cannot be read, and deletes the file only in that failure case.
        File source = null;
        boolean bResult = true;
        
        if ( m_casesToShow==null ) {
        	System.out.println("ERROR: m_casesToShow=null !");
        	return false;
        }
        try{
        	 Serializer serializer = new Persister();
        	 source = new File(fileName);
             CaseListXMLBulk casesHolder = serializer.read(CaseListXMLBulk.class, source);

       		 String strInfo = "";
       		 if (casesHolder!=null) {
       			 
           		java.util.List<CaseXMLBulk> caseList = casesHolder.getCaseList();
           		
                 // Pages are appended in the order they are fetched, so the table shows page 1
                 // first.
                 for (CaseXMLBulk caseObj : caseList) {
                	 	m_casesToShow.add(caseObj);
                 }
                     
       		}
     
        }
        catch (Exception eXML)
        {
        	eXML.printStackTrace();
            if (source!=null && !source.delete())
            	System.out.println("Failed to delete file: " + fileName );
            bResult = false;
        }
        return bResult;
    }

    /**
     * @param fileName
     * @return TRUE : true if all xml tag was properly read by serializator to XMl case instance
     */
    private boolean parseCaseXMLImport(String fileName) {
        // Reads the case XML into m_CaseImport. On failure the file is deleted, and m_CaseImport
        // keeps whatever the last successful read left.
        File source = null;
        boolean bResult = true;
        
        try{
        	 Serializer serializer = new Persister();
        	 source = new File(fileName);
        	 m_CaseImport = serializer.read(CaseXMLImport.class, source);

      
        }
        catch (Exception eXML)
        {
        	eXML.printStackTrace();
            if (source!=null && !source.delete())
            	System.out.println("Failed to delete file: " + fileName );
            bResult = false;
        }
        return bResult;
    }
    /************************************************************************
	* Overriden Close window events actions
	*************************************************************************/
    /**
    * Closes the dialog, asking first to stop a running download.
    */
    @Override
    protected void onCancel() {
    	 // Only a running download needs confirmation; answering No keeps the dialog open.
    	 if (m_bDownloadThreadRunning) {
    		int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_CANCEL_DDXSEND, "", JOptionPane.YES_NO_OPTION);
  			if (ret != JOptionPane.YES_OPTION) return ;
  			// Asks the current file's task to stop and sets the loop flag, so no further file is
  			// started.
  			if (m_taskProg!=null)  m_taskProg.setCancelRequest(true);
  			m_bStopDownloading = true;
  			// Gives the download thread 2 seconds to react before the dialog is disposed.
  			try { Thread.sleep(2000); } catch (InterruptedException e) { }
    	}
        dispose();
    }

    /**
     * Imports the selected case, or hides the dialog while downloading.
     */
    @Override
    protected void onOK()
    {  
  		
         // During a download, OK is labelled Hide and only hides the dialog; the download thread
         // keeps running.
         if (m_bDownloadThreadRunning) {
        	 System.out.println("Downloding is still running. Hide import dialog");
        	 setVisible(false);
        	 return;
         }
         
    	if (m_caseIDSelected.isEmpty()) {
			System.out.println("No import case selected!");
			return;
		}
    	
    	
		// On failure the dialog stays open, so the user can pick another case or try again.
		boolean bRet = onImportCase();
		if (!bRet)
			return;
		
		validate();
   		
        dispose();
    }
    /**
     * Returns the help code.
     */
    @Override
    protected int getHelpCode() {
        return 0;
    }
	
	/** Handles change events from AccountInfo table and Cases table (bulk) list
	 * @param event
	 */
	@Override
	public void ddxChangeActionPerformed(DDXChangeEvent event) {
		
		int id = event.getId();
		// On AppInfos.ACCOUNT_SELECTED the account selection is copied into the fields and the case
		// list is reloaded for it. On CasesBulk.CASE_SELECTED only the case and lab ids are taken,
		// which later select what to download and import.
		if (id==AppInfos.ACCOUNT_SELECTED) { 
			m_appIDSelected = m_AppInfos.getAppID();
			m_appRole = m_AppInfos.getAppRole();
			m_regName = m_AppInfos.getRegName();
			m_LabName = m_AppInfos.getLabName();
			m_appTableIndex = m_AppInfos.getTabIndex();
			onCasesGetBulk();// GET OPEN cases 
		}
		else if (id==CasesBulk.CASE_SELECTED) { 
			m_caseIDSelected = m_Cases.getCaseID();
			m_labIDSelected = m_Cases.getLabid();
		}
	}
	
	
	//**********************************************************************************
	// Cases GET Routinges and property change events from Bulk cases table
	/**
	 * getAppKeys
	 * Sets the key pair of the selected account
	 */
	private void getAppKeys() {
		// Keys are cleared first, so an account with no match leaves them empty, and callers treat
		// empty keys as an error. If several entries share the selected id, the last one wins.
		m_pubKey="";
		m_prvKey="";
		for (PracticeInfoXML acc : m_appsToShow) {
			if (acc.getParentID().contentEquals(m_appIDSelected)) {
				m_pubKey = acc.getPubKey();
				m_prvKey = acc.getPrvKey();
			}
		}
	}
	
    /**
     *  onCasesGetBulk
     *  n.b.  Get all case info 
     **/
    protected void onCasesGetBulk()
    {
    	 // Passes the current accounts to the cases model before any request, so it has them even
    	 // when this method returns early.
    	 m_Cases.setAccountList(m_appsToShow);
    	 
     	String hostname = RxSettings.getGS(950,"");
 		if ( hostname.isEmpty() ) {
 			JOptionPane.showMessageDialog(this, "DDX hostname not defined", "DDX Error",JOptionPane.ERROR_MESSAGE);
 			return;
 		}
 		
 		String responseFileName = DDXTools.createCasePath("BulkCases.xml");
 		
 		// Keys come only from here, so onDownloadCase works only after an account selection has
 		// run this method.
 		getAppKeys();
    	if ( m_pubKey.isEmpty() ) {
    		System.out.println("(onCasesGetBulk)ERROR: Empty application keys!");
    		return;
    	}

    	String proxyName = RxSettings.getGS(953,"");
		int proxyPort = RxSettings.getGN(954,0);
	
		boolean bIsLab = false;
		// A role containing "LAB" asks for the lab's cases by its id; any other role asks for the
		// practice's cases.
		if (m_appRole.contains("LAB")) {
			bIsLab = true;
			if (m_appIDSelected.isEmpty()) {
				System.out.println("(ERROR) onCasesGetBulk(): LAB id empty");
				return;
			}
		}
    	
    	/*************************************************************************
    	 * DDX action for GET cases
    	 */
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    	// The wait cursor is reset on the early return for a failed first page and again at the
    	// end.
    	DDXServices ddxservice =
    			new DDXServices(hostname, m_pubKey, m_prvKey,proxyName, proxyPort);

    	String statusText = "OPEN";
    	int page=1;
    	int sc = 0;
    	
    	// Fresh list for this reload; parseCasesBulkXMLFile appends into it page by page.
    	m_casesToShow = new ArrayList<>();
    	boolean bCaseFound=true;
    	// Practice: repeats until a request fails, the reply has an error or no case, or page 11
    	// would be next, so at most 10 pages are read. Lab: always a single request.
    	do {
			String strPage = Integer.toString(page);
    		if (bIsLab)
    			sc = ddxservice.getCasesGetLab( m_appIDSelected, statusText, strPage,responseFileName );
    		else
    			sc = ddxservice.getCasesGetPractice(statusText,strPage, responseFileName);
    		
    		if (sc != HttpURLConnection.HTTP_OK) {
    			System.out.println("FAILED. HTTP response code="+ sc + "Page=" + strPage +"\r\n");
    			// A failed first page leaves the table untouched. A failure on a later page ends
    			// the loop but keeps the cases already collected.
    			if (page==1) {
    				setCursor(Cursor.getDefaultCursor());
    				return;
    			}
    		}
    		else {
    			InputSource source = new InputSource(responseFileName);
    			String error = DDXTools.evaluateFirstValue("//response/error", source);
    			// An empty first case id means the page holds no cases, which ends paging without
    			// parsing.
    			String firstcaseID = DDXTools.evaluateFirstValue("//response/cases/case/id", source);
    			if(!error.isEmpty()) {
    				System.out.println("Error: " + error);
    				
    				String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
    				System.out.println("Error_message: " + error_message);
    				bCaseFound=false;
    			}
    			else if (firstcaseID.isEmpty()) {
    				bCaseFound = false;
    			}
    			else {
	    			parseCasesBulkXMLFile(responseFileName);
    			}
    			
    			//error safety process break
    			page++;
    			// Worked example: after page 10 is read, page becomes 11 and the loop stops.
    			if ( page > 10 ) bCaseFound = false; //page limit reached
    		}
    		
    		///////////////////////////////////////////////////////
    		if (bIsLab) bCaseFound = false;//make single loop for lab
    		///////////////////////////////////////////////////////
    	} while( sc == HttpURLConnection.HTTP_OK && bCaseFound );
    	
    	// The table is cleared in both branches, so cases from the previous account never remain
    	// on screen.
    	if ( !m_casesToShow.isEmpty() ) {
    		m_Cases.clearTable();
    		m_Cases.setCases(m_casesToShow);
    	}
    	else {
    		m_Cases.clearTable();
    		m_Cases.repaint();
    		JOptionPane.showMessageDialog(this, "No OPEN case(s) found", "DDX Note",JOptionPane.ERROR_MESSAGE);
    	}
    	
		setCursor(Cursor.getDefaultCursor());
		// Set back to null so parseCasesBulkXMLFile cannot append outside a reload.
		m_casesToShow = null;
		
    }
/*************************************************************************
* On download CASE:  download all files to default import path
* 
*/
    
/**
 * Download ALL case files
 * @return 0 when the download was started, otherwise an error code
 */
protected int onDownloadCase() {
	 
	 // A second click while files are still being fetched is ignored and returns 0.
	 if (m_bDownloadThreadRunning) {
		 	final String msg = "(WARNING) Downloading file(s) still running!\r\n";
		 	System.out.println(msg);
    		return 0;
    	}
	 
	int nError=0;

    // The keys checked below were set by the last onCasesGetBulk for the selected account.
    if ( m_appTableIndex>=0 && m_appTableIndex<=999 ) {
    		
    	if ( m_pubKey.isEmpty() ) {
			System.out.println("(onDownloadCase)ERROR: Empty application keys");
			return -1;
    	}
	    	
	    String hostname = RxSettings.getGS(950,"");
		if ( hostname.isEmpty() ) {
			JOptionPane.showMessageDialog(this, "DDX hostname not defined", "DDX Error",JOptionPane.ERROR_MESSAGE);
			return -2;
		}
			
		if ( m_caseIDSelected==null || m_caseIDSelected.isEmpty()  ) {
		    JOptionPane.showMessageDialog(this, "Please select first a case", "DDX Note",JOptionPane.ERROR_MESSAGE);
		    return -2;
		}
		// The case id becomes part of file paths, so an id with folder parts is rejected.
		if ( !isPlainFileName(m_caseIDSelected) ) {
		    System.out.println("(onDownloadCase)ERROR: invalid case id: " + m_caseIDSelected);
		    return -2;
		}
		
		 /*
		  * DOWNLOAD CASE XML FILE ->Import pat info from here
		  */
		m_caseFileSelectedName = DDXTools.createImportFilePath("", m_caseIDSelected + ".xml");
		// A case XML left from earlier is removed first, so the checks below read only this
		// download's response.
		File f = new File(m_caseFileSelectedName);
    	if (f.exists()) { 
    			boolean bRet = f.delete();//delete old file
    			if (!bRet) {
       				String msg = "OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'";
       				System.out.println(msg);
    				RxLogWriter.writeLogMsg(msg);
    			}
    	}
	    		
		String proxyName = RxSettings.getGS(953,"");
		int proxyPort = RxSettings.getGN(954,0);
		
		m_DDXServices = new DDXServices(hostname, m_pubKey, m_prvKey,proxyName, proxyPort);
		
		/*
		 * DOWNLOAD XML CASE
		 */
		String labID = m_labIDSelected;
		String practiceID = m_appIDSelected;
		boolean bIsLabRole=false;

		// In the lab role the selected account is the lab, and the id stored with the case row is
		// used as the practice id; the two ids are swapped.
		if (m_appRole.contains("LAB")) {
			bIsLabRole = true; 
			labID = m_appIDSelected;
			practiceID = m_labIDSelected;
			System.out.println("LAB role on onDownloadCase: Lab id = " + labID + " practice ID=" + practiceID);
		}
		
		// Return codes of this method: 0 when the download thread was started or one is already
		// running, -1 when no account or keys are selected, -2 when the hostname or case is
		// missing or invalid, the HTTP code when the request fails, the numeric DDX error from the response,
		// and -3 when parsing fails or the case id does not match.
		int sc = m_DDXServices.getCaseGet( labID, m_caseIDSelected, practiceID, m_caseFileSelectedName);
		// A failed request leaves no partial response file behind.
		if (sc != HttpURLConnection.HTTP_OK) {
			System.out.println("FAILED. HTTP response code=" + sc + ".\r\n");
			RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: " + sc);
			File fresp = new File(m_caseFileSelectedName);
	    	if (fresp.exists()) { 
	    		boolean bRet = fresp.delete();
	    		if (!bRet) {
	       			String msg = "OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'";
	    			System.out.println(msg);
	    			RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: " + sc);
	       		 }
	    	}
			return sc;
		}

	    InputSource source = new InputSource(m_caseFileSelectedName);
	    String error = DDXTools.evaluateFirstValue("//response/error", source);
	    if(!error.isEmpty()) {
	    	String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
	    	System.out.println("OnDownloadCase(): Error message = " + error_message);
			RxLogWriter.writeLogMsg("OnDownloadCase: DDX Error message = " + error_message);
			File fresp = new File(m_caseFileSelectedName);
	    	if (fresp.exists()) { 
	    			boolean bRet = fresp.delete();//delete XML file
	    			if (!bRet) {
	       				String msg = "OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'";
	       				System.out.println(msg);
	    				RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: " + sc);
	    			}
	    	}
			// The DDX error value is returned as the method's result; parseInt throws if it is not
			// numeric.
			return Integer.parseInt(error);
	    }
	    
		// A case XML that cannot be parsed, or that holds another case id, is deleted so
		// onImportCase cannot use it.
		boolean bParsed = parseCaseXMLImport(m_caseFileSelectedName);
		if (!bParsed) {
				RxLogWriter.writeLogMsg("(ERROR) onDownloadCase: Failed to parse XML file!");
				System.out.println("(ERROR) onDownloadCase: Failed to parse XML file!");
				nError = -3;
		}
		else if (!m_CaseImport.getId().contentEquals(m_caseIDSelected)){
			System.out.println("onDownloadCase() Case id read from DDX response file is not the same as selected");
			RxLogWriter.writeLogMsg("onDownloadCase() Case id read from DDX response file is not the same as selected!");
			nError = -3;
		}
		
		if (nError<0) {
			File fresp = new File(m_caseFileSelectedName);
	    	if (fresp.exists()) { 
	    		boolean bRet = fresp.delete();
	    		if (!bRet) {
       				String msg = "OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'";
    				System.out.println(msg);
    				RxLogWriter.writeLogMsg("OnDownloadCase: DDX http response code: " + sc);
       			 }
	    	}
			return nError;
		}
	    /*
	     * Download files from DDXDownload
	     */
		final String labID4thread = labID;
		final String practiceID4thread = practiceID;
		final String caseID4thread = m_caseIDSelected;
		
		// The outer thread sets up the UI, runs the file loop on an inner worker, and polls it
		// every 5 seconds. When the worker ends, it restores the Import label and hides the
		// progress widgets.
		m_downloadThread = new Thread(new Runnable() {
			public void run() {
				
				try {
					m_bStopDownloading = false;
				 
					// OK is relabelled Hide and enabled now; it keeps that enabled state after the
					// download, which lets Import be pressed.
					m_ButtonOK.setText(ResImg.L_HIDE);
					m_ButtonOK.setEnabled(true);
					validate();
					 
					Thread downloadLocalThread = new Thread(new Runnable() {
						public void run() {
					 
							m_bDownloadThreadRunning = true;
					
							// Files are taken from the case XML parsed just above in
							// onDownloadCase.
							List<CaseFileXMLImport> listFiles = m_CaseImport.getFileList();
								
							int nSize = listFiles.size();
							
							// Attachments with exactly these names are never downloaded; any other
							// name is checked next.
							final String skipFiles[] = { "summary.xml", "order.3oxz", "margin30.pts" };
							
							if (nSize>0) {
								System.out.println("Import number of files. 3shapes and PlanCad files skipped: " + nSize);
								boolean bDownload=true;
								m_progressBar.setVisible(true);
								m_downloadInfo.setVisible(true);
								int nDL=0;
								
								for (CaseFileXMLImport attachFile : listFiles ) {
									 
									nDL+=1;
									
									if (m_bStopDownloading)  break;
									
									bDownload = true;
									
									String desc = attachFile.getDescription();
					        		String src = attachFile.getSrc();
					        		
					        		// An exact, case-sensitive match is needed; "Summary.xml", for
					        		// example, is still downloaded.
					        		for (String skipName : skipFiles ) {
					        			if (src.equals(skipName)) {
					        				bDownload = false;
					        				break;
					        			}
					        		}
					        		
					        		// An attachment name becomes a local file name, so a name with
					        		// any folder part is skipped.
					        		if (bDownload && !isPlainFileName(src)) {
					        			System.out.println("onDownloadCase(): invalid file name skipped: " + src);
					        			RxLogWriter.writeLogMsg("onDownloadCase(): invalid file name skipped: " + src);
					        			bDownload = false;
					        		}
					        		
					        		if (bDownload ) {
					        			String msg = String.format("Downloading File: %d/%d Name: %s",nDL, nSize, src) ;
					        			m_downloadInfo.setText(msg);
					        			validate();
						        		
						        		// Each file gets its own task, and this dialog listens to
						        		// its progress until propertyChange sees 100.
						        		m_taskProg = new TaskProgDDX();
						        		m_taskProg.setCancelRequest(false);
						    			m_taskProg.execute();
						   			 	addChangeListerTask(m_taskProg);
						        		
						    			String mime_type = attachFile.getMime_type();
										System.out.println("Description=" + desc + " Src= " + src + "  Mime= " + mime_type);
										
										String sourceFileName =  src;
										String respFileName = DDXTools.createImportFilePath(caseID4thread, sourceFileName);
									
										// A file already in the case folder is not fetched again,
										// so a stopped download can be resumed by pressing
										// Download again.
										File fp = new File(respFileName);
										if (fp.exists()) {
											System.out.println("Skip. Downloaded already : " +  respFileName);
											continue;
										}
										
										// A failed or throwing file is logged, and the loop goes
										// on with the next one; nothing is returned to the caller.
										try {
											//downloads file 
											int retCode = m_DDXServices.getFileGet(labID4thread, caseID4thread, practiceID4thread, src, respFileName, m_taskProg);
									
											if (retCode != HttpURLConnection.HTTP_OK) {
												System.out.println("onDownloadCase(): FAILED to get file: http retcode=" + retCode);
												RxLogWriter.writeLogMsg("onDownloadCase(): FAILED to get file: http retcode=" + retCode);
											}
										} catch (Exception ex) {
											System.out.println("onDownloadCase():FAILED to read attached file! Try - cath error");
											ex.printStackTrace();
										}
					        		}//bDownload =true
					        		
					        		// Resets the bar before the next file.
					        		m_progressBar.setValue(0);
								}
							}
						}
					});
					
					downloadLocalThread.start();
					boolean bIsAlive = downloadLocalThread.isAlive();
					// Polls rather than joins. The flag, buttons and widgets are reset only after
					// the worker has finished.
					while ( bIsAlive ) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}

						bIsAlive = downloadLocalThread.isAlive();
					}
					m_bDownloadThreadRunning = false;
					 
					m_ButtonOK.setText(ResImg.L_IMPORT);
					m_progressBar.setVisible(false);
					m_downloadInfo.setVisible(false);
					
				} catch (Exception execp){
					execp.printStackTrace();
				}
				
			}});
		
		//start thread
		m_bDownloadThreadRunning = true;
		// The method returns 0 at once; the files arrive in the background.
		m_downloadThread.start();
			
  }
  else {
	  	// No account row selected (index -1): nothing is downloaded and -1 is returned.
	  	System.out.println("Select a LAB/PRACTICE!");
	  	nError=-1;
  }
   
  return nError;
	
	}

	/***
	 * Import case from the downloaded case XML file and its attached files
	 */
private boolean onImportCase() {
			 
 		// The case files must be complete before import, so OK during a download never reaches
 		// this point.
 		if ( m_bDownloadThreadRunning ) {
 			final String msg = "(WARNING) Downloading file(s) still running!\r\n";
 			System.out.println(msg);
 			return false;
 		}
 			 	
		boolean bRet = false;
		
		
		if (!isPlainFileName(m_caseIDSelected)) {
			System.out.println("Invalid case id. Cannot import case!");
			return false;
		}
		// Uses the same path rule as onDownloadCase, so only a case XML saved by Download for the
		// selected case is read here.
		m_caseFileSelectedName = DDXTools.createImportFilePath("", m_caseIDSelected  + ".xml");
		if (m_caseFileSelectedName == null) {
			System.out.println("File name null. Cannot import case!");
			m_ButtonOK.setEnabled(false);
			return false;
		}

		// A response holding a DDX error is deleted, and the import stops.
		InputSource source = new InputSource(m_caseFileSelectedName);
		String error = DDXTools.evaluateFirstValue("//response/error", source);

		if (!error.isEmpty()) {
			String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
			System.out.println("Error message: " + error_message);
			RxLogWriter.writeLogMsg("onImportCase: DDX Error message: " + error_message);
			File fresp = new File(m_caseFileSelectedName);
			if (fresp.exists()) {
				bRet = fresp.delete();// delete XML file
				if (!bRet) {
					System.out.println("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
					RxLogWriter.writeLogMsg("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
				}
			}
			return false;
		}
		
		// Parsed again here, so the patient and file list match the file on disk rather than the
		// earlier parse.
		bRet = parseCaseXMLImport(m_caseFileSelectedName);
		if (!bRet)
			return false;
		
		//import patient
		PatientXML patient = m_CaseImport.getPatient();
		System.out.println(patient.getExternal_id() + "  " + patient.getFirst_name() + " " +patient.getLast_name());
		
		System.out.println("Import patient to Romexis if not existing");
		bRet = true;
		// Files are imported only once a patient is settled; with no patient the Import button is
		// disabled.
		bRet = ddxInsertPatient();
		if (!bRet) {
			m_ButtonOK.setEnabled(false);
			return false;
		}
		
		// Refreshes the patient list so a newly inserted patient appears.
		IPatientModule patientModule = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);	
		if (patientModule != null) {
		 	patientModule.refreshPatientList();
		}
		
		I3DImagingServices iServices3D = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		CUser cuser = m_App.getCurrentUser();
		
		List<CaseFileXMLImport> list = m_CaseImport.getFileList();
			
		// Each file is looked up in the case's own folder, under the name it had when downloaded.
		for (CaseFileXMLImport XMLfile : list ) {
			String srcFile = XMLfile.getSrc();
			// Names rejected here were also skipped during download, so no file exists for them.
			if (!isPlainFileName(srcFile)) {
				System.out.println("onImportCase(): invalid file name skipped: " + srcFile);
				continue;
			}
			String fileName = DDXTools.createImportFilePath(m_caseIDSelected, srcFile);
			
			// The prefix test runs on the whole path, and CADCAM_ is checked first, so a name
			// containing both CADCAM_ and 3D_ goes to the CAD/CAM dialog.
			if (fileName.contains("CADCAM_")) {
				System.out.println("Import Taltalor CAD/CAM file");
				iServices3D.importCadCamDlg(cuser, m_cpatientSelected, m_frame, fileName );
			}
			else if (fileName.contains("3D_")) {
				System.out.println("Import Taltalor 3D volume (dcm/stl/pro/dicom): " + fileName);
				// The extension test ignores case ("scan.stl" counts as STL); a 3D_ file with any
				// other ending is not imported.
				if (fileName.toUpperCase().endsWith("DCM") || 
					fileName.toUpperCase().endsWith("STL") || 
					fileName.toUpperCase().endsWith("PRO") ||
					fileName.toUpperCase().endsWith("DICOM")) {
					iServices3D.import3DService(fileName);
				}
			}

			else if (fileName.contains("2D_")) {
				System.out.println("Import Taltalor 2D image.NOT IMPLEMENTED YET!");
			}
			else {
				System.out.println("onImportCase(): case file name prefix not detected on :" + fileName + ". \nCannot start any import module!");
			}

		}
		
		// Import cannot be pressed again for this case; a new Download enables it.
		m_ButtonOK.setEnabled(false);
		
		// The case XML is deleted after import; the downloaded attachments stay in the case
		// folder.
		File fresp = new File(m_caseFileSelectedName);
    	if (fresp.exists()) { 
    		boolean bRetLocal = fresp.delete();
    		if (!bRetLocal) {
				System.out.println("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
				RxLogWriter.writeLogMsg("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
       		 }
    	}
		

		// Here bRet still holds the true result of ddxInsertPatient, so a completed import returns
		// true.
		return bRet;
}
    
    /**
     * DDX inserts as patient to database  -> checks also if already existing !!!
     * @return true if the patient exists or was inserted
     */
    private boolean ddxInsertPatient() {
    	
    	// Builds a Person from the case XML, then searches the database by its trimmed external
    	// id. More than one match fails. One match with the same names and birth date is reused.
    	// One differing match asks the user. No match inserts a new patient.
    	PatientXML patientXML= m_CaseImport.getPatient();
    	
		Person patient = new Person();
		
		patient.setExternalID(patientXML.getExternal_id());
		patient.setLastName(patientXML.getLast_name());
		patient.setFirstName(patientXML.getFirst_name());
		String Dob = patientXML.getDob();
		// The ISO date (yyyy-MM-dd) becomes yyyyMMdd; one that is not a date is ignored, and the
		// patient is created without one.
		if (!Dob.isEmpty()) {
			try {
				// Worked example: "2001-04-07" becomes 20010407; a date that still holds other
				// characters after removing the dashes throws and is ignored.
				int nDateOfBirth = Integer.parseInt(Dob.replace("-", ""));
				patient.setDateOfBirth(nDateOfBirth);
			} catch (Exception e) {

			}
		}
		if (!patientXML.getGender().isEmpty())
			patient.setGender(patientXML.getGender());
			 
		// Wraps the new Person, so an insert below can use it when no existing patient is chosen.
		m_cpatientSelected = new CPatient(patient, null);

		String patientID = patient.getExternalID().trim();
		ArrayList<CPatient> cpatients = null;
		boolean caseSensitive = true;
		try
		{
			Person testPatient = new Person();
		    testPatient.setExternalID(patientID);
		    // The search matches the external id case-sensitively; any error fails the whole
		    // import.
		    cpatients = m_ResourceProxy.selectCPatient(testPatient, caseSensitive, null);
			
		}
		catch (Throwable e)
		{
		     RxLogWriter.writeLogMsg("ddxInsertPatient(): error while trying to find person with external ID", e);
		     return false;
		}
		
	  	// A null result or an empty list falls through to the insert.
	  	if (cpatients != null)
		{
			if (cpatients.size() > 1) {
			RxLogWriter.writeLogMsg("ddxInsertPatient(): More than one patient found with (external) ID", false);
				return false;
			} else if (cpatients.size() == 1)
			{
				Person testPerson = cpatients.get(0).getPerson(); 
				// Last name, first name and birth date must all match exactly for the existing
				// record to be reused silently.
				if ((testPerson.getLastName().equals(patient.getLastName()))
						&& (testPerson.getFirstName().equals(patient.getFirstName()))
						&& (testPerson.getDateOfBirth() == patient.getDateOfBirth()))
				{
					System.out.println("Patient already exists");
					// Open the existing patient instead of performing the
					// insert:
					m_cpatientSelected = cpatients.get(0);
					m_App.setActivePatient(cpatients.get(0));
					
					 return true;
				} else
				{
					String msg = "Patient ID conflict: " + patientID + " " + patient.getLastName() + " " + patient.getFirstName() + " DOB: "
							+ patient.getDateOfBirth() + "\nExisting patient: " + testPerson.getLastName() + " " + testPerson.getFirstName()
							+ " DOB: " + testPerson.getDateOfBirth();
					RxLogWriter.writeLogMsg("ddxInsertPatient/insertPatient: Patient ID conflict", false);
					// On Yes the database record is used unchanged; on No the import stops and no
					// new patient is inserted.
					int ret = JOptionPane.showConfirmDialog(m_frame, msg,
							"Do you want to use database patient?", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (ret == JOptionPane.YES_OPTION)
					{
						m_cpatientSelected = cpatients.get(0);
						m_App.setActivePatient(cpatients.get(0));
						return true;
					} else
					{
						return false;
					}
				}
			}
		}
	  	
		String error_str = "";
		try
		{
			// Set the selected language of Application (as patient language):
			patient.setLanguageID(RxSettings.getGS(60, " "));
			// The inserted patient becomes the active patient.
			m_cpatientSelected = m_ResourceProxy.insertCPatient(m_cpatientSelected);
			// the case's files are imported for the active patient
			m_App.setActivePatient(m_cpatientSelected);
			return true;
		    
		} catch (Throwable e) {
			error_str = "ddxInsertPatient/insertCPatient failed, personID: " + patientID;
			RxLogWriter.writeLogMsg(error_str, e);
			System.out.println(error_str);
		}

		return false;
    }

    /**
     * @param name - file name given in the case XML
     * @return true if the name is a single file name without any folder part
     */
    private static boolean isPlainFileName(String name) {
    	// Also rejects "." and "..", which name folders rather than files.
    	if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
    		return false;
    	}
    	// Both separators are rejected on every platform, so a case XML made on either system
    	// cannot reach another folder.
    	if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
    		return false;
    	}
    	// Worked example: "scan.stl" gives back the same name and passes; any name File would
    	// split into parts fails.
    	return new File(name).getName().equals(name);
    }

    /**
     * Threads respond to Change listener
     * @param task - download task to listen to
     */
    public void addChangeListerTask( TaskProgDDX task ) {
    	// Adds this dialog as the listener, so each file's progress moves the shared bar.
    	if (task!=null) {
    		task.addPropertyChangeListener(this);
    	}
    	else {
    		System.out.println("(ERROR) addChangeListerTask - could not add taks");
    	}
    }
    
	/** PropertyChangeListener for the worker threads .
	 * @param evt
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		// At 100 the listener is removed from the finished task, and the bar is left for the loop
		// to reset. Any other value is shown on the bar.
		if ("progress" == evt.getPropertyName() ) {
            int progress = (Integer) evt.getNewValue();
            TaskProgDDX task = (TaskProgDDX)evt.getSource();
            if (progress==100) {
            	//initialize for next thread
            	task.removePropertyChangeListener(this);
            }
            else {
            	m_progressBar.setValue(progress);
            }
            
        } 
	}
    /** STAND ALONE TEST
     * @param args - no args
     */
    public static void main(String args[]) {

    	// Stand-alone check: reads a bulk cases file from a fixed local path and prints each case
    	// id, without any dialog or service.
    	String fileName = "C:\\ProgramData\\Taltalor\\Romexis\\DDXCases\\BulkCasesTEST.xml";
    	File source = null;
         
         try{
         	 Serializer serializer = new Persister();
         	 source = new File(fileName);
             // The same reading that parseCasesBulkXMLFile does, without the list and file
             // cleanup.
             CaseListXMLBulk casesHolder = serializer.read(CaseListXMLBulk.class, source);
                     		 
       		 java.util.List<CaseXMLBulk> caseList = casesHolder.getCaseList();
                 for (CaseXMLBulk caseObj : caseList) {
                      
                     System.out.println("Case: "+ caseObj.getId());
                 }

        }
        catch (Exception eXML)
        {
        	eXML.printStackTrace();

        }
        
    }

}
