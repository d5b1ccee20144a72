/*
 * Runs a Swing dialog that lets the user open a browser to create a remote case for the current
 * patient, pick an OPEN case from a paged web case list, and upload exported image or CAD/CAM
 * files to that case. The constructor builds the GUI, reads accounts and then, on a background
 * thread, the case list. init3DCloudPackage or setImageData and setFileNames fill the file table
 * and the file list. Choosing a row in Cases calls back into ddxChangeActionPerformed, which
 * checks the patient and enables SEND CASE, and onCaseFileReplace then exports, uploads file by
 * file, refreshes the case and disposes the dialog. Selected IDs, the file list and flags such as
 * m_bCaseCreated, m_bSendingThreadRunning and m_bStopSending are shared by the event thread and
 * these workers.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;

import belsatec.cloud.ICloudSteward;
import belsatec.ddx.AccountXML;
import belsatec.ddx.Accounts;
import belsatec.ddx.AccountsInfoXML;
import belsatec.ddx.CCase;
import belsatec.ddx.CaseFileXML;
import belsatec.ddx.CaseInfoXML;
import belsatec.ddx.CaseXML;
import belsatec.ddx.Cases;
import belsatec.ddx.DDXChangeEvent;
import belsatec.ddx.DDXChangeListener;
import belsatec.ddx.DDXServices;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.IProgressChangeListener;
import belsatec.ddx.ProgressChangeEvent;
import belsatec.ddx.TaskProgDDX;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import romexis_laf.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * Listens twice over: as a DDXChangeListener it hears row selection from the Accounts and Cases
 * helpers it creates, and as a PropertyChangeListener it receives upload progress from each
 * TaskProgDDX started in onCaseFileReplace.
 */
public class DDXSenderDlgCAD extends RxDialog implements DDXChangeListener, PropertyChangeListener 
{
	
   private static final long serialVersionUID = 1L;
   /**
    * Registry for IProgressChangeListener objects added through addProgressChangeListener or
    * addListener; fireProgressChangeEvent walks it to notify them.
    */
   protected  EventListenerList  m_EventListeners = new EventListenerList();
   
   private Frame m_Frame;
   private IRxApplication m_App;
   private IImagingProxy m_ImagingProxy;
   private ICloudSteward m_CloudSteward; 
   private ICadCamServices m_CadCamServices;
   
   private JPanel  m_BasePanel;
   private Accounts m_Accounts;
   private ArrayList<AccountXML> m_accountsToShow = null;  //list of LABs for this PRACTICE
   private Cases m_Cases;
   
   private IDDXServices  m_DDXServices;
   
   /**
    * Both sizes are handed to Accounts and Cases at construction and reused for the file table and
    * the log scroll pane, so changing them resizes all of these together.
    */
   private Dimension m_TextAreaSize = new Dimension(100, 80);
   private Dimension m_TableSize = new Dimension(100, 100);
   
   private JButton    m_AdvOptExpButton;
   private JPanel     m_LogGBPanel;
   private JPanel     m_accountsGBPanel;
   private JLabel     m_LoggingLabel;
   private JTextArea  m_log;	
   private JButton 	  m_caseNewButton;
   private JButton 	  m_caseAddFilesButton;
   
   private RxTextField  m_PatientIDField = null;
   /**
    * Only setPIDString writes this; getPIDString computes the same display ID afresh each time
    * instead of reading it.
    */
   private String m_strPID = "";
   /** Thread to send files to DDX server. */
   private Thread  m_sendThread;
   
   /**
    * The test host, keys and proxy are read only by setTestEnv, which builds its own DDXServices
    * from them, so all setters must run before it.
    */
   private String m_testHost;
   private String m_testProxy;
   private int    m_testProxyPort;
   private String m_appTestKey;
   private String m_appTestPrvKey;
   /**
    * Set in the constructor when no application is given; it skips the automatic account and case
    * reads that need the application's main frame and services.
    */
   private boolean m_bUseAsTestApp = false;
   
   /**
    * Range 0 to 100; propertyChange sets it from task progress and onCaseFileReplace resets it to
    * 0 before each file.
    */
   JProgressBar   m_progressBar;
   
   JPanel m_ImagesPanel = null;
   JTextArea   m_NotesTextArea = null;
   private DefaultTableModel  		m_NewCaseTableModel;
   
   /** Table headers for case files. */
   private String[] m_NewCaseTableHeaders = {RxText.L_IMAGE_TYPE,
		   ResBase.L_SIZE +" (" + ResBase.L_KB+")",
		   ResBase.L_EXPOSURE_DATE,
		   ResBase.L_UPDATED_DATE, ResBase.L_COMMENT};
   
   private JTable   					 m_ImageTable;
   /**
    * Rows of the file table; setSendFileButton enables SEND CASE only if at least one entry here
    * has a positive image size, unless the case carries 3oxz data.
    */
   ImageInfo[] m_ImageInfos;
   
   String[]   m_fileNames;   //local file names of the files to be sent
   String m_strUserName;
   CPatient m_curPatient;
   boolean  m_bLogged;
   
   CaseInfoXML m_caseXMLFile = null;  //xml list of cases
   /**
    * Same list object that m_caseXMLFile wraps, so clearing or appending here changes the case
    * list held by m_caseXMLFile too.
    */
   List<CaseXML> m_listCaseXML = null;
   
   String m_subDomainLAB; 
   
   /**
    * A fresh random UUID for each browser case creation; onCaseTranslateNew sends it to translate
    * into the new case and sets it back to null once the case is returned.
    */
   String m_caseToken = null;
   String m_caseIDSelected = "";   //selected case from the table
   String m_FileNameTemp = "";   //temporary help attribute for one image
   String m_practiceIDSelected = "";   //selected practiceID
   String m_patientNameSelected = "";
   String m_labIDSelected = "";   //selected lab ID
   /**
    * Written by the nested upload thread and read by the send loop only after that thread has
    * died; it starts at 100, so an upload that ends without returning leaves a value that counts
    * as failure.
    */
   int      m_ResCode;
   String m_patientID = "";
   /**
    * File count checked by the SEND CASE guard and setSendFileButton; setFileNames sets it to the
    * array length and the init3DCloudPackage worker to the number of surface models.
    */
   int m_nFilesNames = 0;
   String m_tokenBackupFile = "Backup";  //initialize with this first AND update before write!!!
   String m_imageNamesBackupFile = "Backup";  //initialize with this first AND update before write!!!
   
   /**
    * Shared response path: onCaseGet and onCaseTranslateNew both overwrite it, and
    * updateTableModel parses whatever it names, so the new-case update must run before another
    * case read replaces it.
    */
   String m_caseFileNameResponse = "";

   /**
    * Also works as the stop flag for the new-case polling loop: onCaseTranslateNew, onCancel, onOK and
    * onCaseFileReplace all set it.
    */
   volatile boolean m_bCaseCreated = false;  //true: new case token transformed OK
   boolean m_bFilesSent = false;   //false: files not sent yet (delete on close)
   boolean m_b3shapeCase = false; //true: 3D image has 3Shape case data
   boolean m_bSendingThreadRunning = false;  //true: image send to DDX is running
   volatile boolean m_bStopSending  = false;   //when flag set, abort possible sending
   /**
    * Progress task of the file being uploaded, replaced for every file; onCancel sets its cancel
    * request so the running upload can stop.
    */
   TaskProgDDX 	m_taskProg = null;
   
   
   /**
    * Set by init3DCloudPackage; when true onCaseFileReplace calls exportCADCAMFiles first and then
    * clears both flags so a later send does not export again.
    */
   private boolean m_isCadCamModule;
   private boolean m_isCadCamCaseSelected;
   /**
    * Surface models and the CAD/CAM case image stored by init3DCloudPackage; exportCADCAMFiles and
    * its helpers read them to produce the files to upload.
    */
   LinkedList<CImage> m_surfaceModels  = null;
   CImage m_surf3D = null;
   
   JPanel m_cadcamSelectionPanel = null; //panel to select STL or full CADCAM case
   
   /**
    * The four radio buttons share one ButtonGroup; exportCADCAMFiles tests the native-case button
    * first, then the 3oxz button, then STL, and treats every other state as the PLY choice.
    */
   private JRadioButton m_sendOnlyCadcamSTLs ;
   private JRadioButton  m_sendOnlyCadcamLabFiles;
   private JRadioButton  m_sendOnlyCadcam3ShapeFiles;
   private JRadioButton m_sendCadcamCase ;
   
   static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
   static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
   static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
   static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
   
   /**
    * Labels of the export choices, with the native-case entry first.
    */
   public static final String[] CADCAM_EXPORT_OPTIONS =
           new String[]{EXPORT_TYPE_NATIVE_CASE, EXPORT_TYPE_STLS, EXPORT_TYPE_LAB_FILES, EXPORT_TYPE_3SHAPE_FILES};
   
   JComboBox m_CadCamExportOptionsCombo;   
   /** Wait dialog for case list reading*/
	private JDialog  m_waitDialog = null;
	/** Wait dialog to get case created on web*/
	private JDialog  m_caseWaitDialog = null;

  
   /**
    * Stores the collaborators, resolves the patient, builds the Accounts and Cases helpers and the
    * GUI, and, unless in test mode, starts the account and case reads; with a null app the dialog
    * runs stand-alone with a placeholder patient.
    */
   public DDXSenderDlgCAD(IRxApplication app, IImagingProxy imagingProxy, ICloudSteward cloudSteward, Frame frameOwner, String title, boolean modal, ICadCamServices cadcamserv)
  {
	super(frameOwner, title, modal);
	
   m_Frame = frameOwner;
   m_App = app;
   m_ImagingProxy = imagingProxy;		
   m_CloudSteward = cloudSteward;
   m_CadCamServices = cadcamserv;

      CPatient patient;
      if (m_App != null)
      {
         patient = m_App.getCurrentPatient();
      }
      else
      {
         // Placeholder patient used only without an application, so the patient field and the ID
         // checks have data when the dialog is run from main.
         Person tempPerson = new Person();
         tempPerson.setFirstName("FirstName");
         tempPerson.setLastName("DDXTest");
         tempPerson.setPersonID(98765);
         tempPerson.setExternalID("98765");
         Address addr = new Address();
         addr.setCity("Helsinki");
         patient = new CPatient(tempPerson, addr);
      }
      // Runs before createGUI, so m_PatientIDField is still null and setPatient only stores the
      // patient; createCaseImagesPanel later reads the ID from it.
      setPatient(patient);
      
      // Both helpers report selections back through ddxChangeActionPerformed, and they must exist
      // before createGUI because createAccountsPanel and createCasesPanel ask them for their
      // panels.
      m_Accounts = new Accounts(m_TableSize, m_TextAreaSize);
      m_Accounts.addDDXChangeListener(this);
      
      m_Cases = new Cases(m_TableSize, m_TextAreaSize);
      m_Cases.addDDXChangeListener(this);
      
      // Services come from the application's provider; in test mode m_DDXServices stays null until
      // setTestEnv creates one.
      if (app != null)
      		m_DDXServices = (IDDXServices)app.getServiceProvider(IDDXServices.class);
      else
    	  m_bUseAsTestApp = true;  //Test version
   
      getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
      
      // Also creates m_log in createLogPanel, so every later method that appends to the log
      // depends on this call having run.
      createGUI();    //main panel
      
      //set window title
      Window t = SwingUtilities.windowForComponent(this);
      // Pads the title with spaces so it appears near the centre; getWidth is valid here because
      // createGUI has packed the dialog. Example: title width 200, dialog width 1000, space width
      // 4 gives z = 500 - 200 - 100 = 200 and w = 50, so fifty spaces are prepended. When z is
      // zero or negative w is not positive and a single space is used.
      if (t != null)
       {
    	  Font f = t.getFont();   //get the font used by the specified Window object
    	  FontMetrics fm = t.getFontMetrics(f); 
    	  int x = fm.stringWidth(title);
    	  int y = fm.stringWidth(" ");
    	  int zz = getWidth()/2;
    	  int z = zz - x - (x/2);
    	  if (y != 0)
    	  {
	    	  int w = z/y;
	    	  String pad = " ";  //padding string
	    	  if (w > 0)
	    		  pad = String.format("%"+w+"s", pad);
	    	  setTitle(pad + title);
    	  }
       }
      else
       setTitle(title);
      
      if (!m_bUseAsTestApp)
      {
	      // First accounts read runs on the constructing thread so m_accountsToShow is filled
	      // before readCasesFromWeb passes it to Cases.
	      onGetAccounts();  //must read LABs before cases
	      
	      JOptionPane caseWaitOption = new JOptionPane (  //show wait message dialog
	              "... Please wait, reading cases ...",
	              JOptionPane.INFORMATION_MESSAGE );
	  		// The wait dialog is parented to the application's main frame; it is shown from the
	  		// worker thread below and disposed there when reading ends.
	  		m_waitDialog = caseWaitOption.createDialog (
	  				m_App.getMainFrame(), "Read OPEN web case list");
    		
    		final DDXSenderDlgCAD dlg = this;
    		// invokeLater delays the start until the constructor has returned, and the inner
    		// thread keeps the slow web reads off the event thread so the dialog stays responsive.
    		SwingUtilities.invokeLater(new Runnable() { //IMPORTANT - THREAD
    			public void run()
    			{
    		  	  Thread getCasesThr = new Thread()  //IMPORTANT - THREAD
    		  		{
    		  			public void run()
    		  			{
    						// Non-modal so setVisible returns at once and the reads continue
    						// behind the message; its buttons are hidden so the user cannot
    						// dismiss it early.
    						m_waitDialog.setModal (false);
    						hideButtons (m_waitDialog.getContentPane());
    		  				m_waitDialog.setVisible( true );
    		  				onGetAccounts();
    		  				
    		  				// On failure the modal error dialog blocks only this worker until
    		  				// acknowledged; the wait dialog is then released below in either case.
    		  				if (!readCasesFromWeb())
    		  				{
    		  					m_log.append("FAILED to read Web bases!\r\n");
    		  					validate();
    		  					JOptionPane errorOption = new JOptionPane (
    		  							"FAILED to read Web cases. Use local cases.",
    		  							JOptionPane.INFORMATION_MESSAGE );
    		  					JDialog errorDialog = errorOption.createDialog (
    		  							m_Frame, "Web Cases");
    		  					errorDialog.setModal (true);
    		  					errorDialog.setVisible( true );
    		  				}
    		  					
    		  				// Setting the field to null lets a later updateCaseList create a fresh
    		  				// wait dialog.
    		  				if (m_waitDialog != null)   //(!) if valid wait dialog present release it
    		  				{
    		  					m_waitDialog.dispose();  
    		  					m_waitDialog = null;
    		  				}
    		  				dlg.requestFocus();   //in case panel has lost focus
    		  			}
    		  		};
    		  		getCasesThr.start();
    			}
    		});  //SwingUtilities.invokeLater
      }//if (!m_bUseAsTestApp)
      
      setLocationRelativeTo(this);
      requestFocus();   //in case panel has lost focus
      
   }
   
   /*
    *Recursive: hide all buttons in the container
    */
   private void hideButtons(Container container) {
		int c = container.getComponentCount();
		for (int i=0; i < c; i++) {
			Component com = container.getComponent(i);
			if (com instanceof JButton)
				com.setVisible(false);
			if (com instanceof Container)
				hideButtons((Container) com);
		}
	}
   
   /*
	 * Read and update Web list of cases again.
	 * Start thread, bcs Web page reading can take many seconds... 
	 */
public synchronized void updateCaseList()
	{
   		final DDXSenderDlgCAD dlg = this;
   		Thread getCasesThr = new Thread()  //IMPORTANT - THREAD
		{
			public void run()
			{
	   			JOptionPane caseWaitOption = new JOptionPane (  //show wait message dialog
	   	              "... Please wait, reading cases ...",
	   	              JOptionPane.INFORMATION_MESSAGE );
	   	  		if (m_waitDialog == null)
	   	  			m_waitDialog = caseWaitOption.createDialog (
	   	  				m_App.getMainFrame(), "Update web case list");
	   	  		
				m_waitDialog.setModal (false);
				hideButtons (m_waitDialog.getContentPane());
				m_waitDialog.setVisible( true );
				readCasesFromWeb();
				 
				if (m_waitDialog != null)   //(!) if valid wait dialog present release it
				{
					m_waitDialog.dispose();  
					m_waitDialog = null;
				}
				
				dlg.requestFocus();   //in case panel has lost focus
			}//run()
		};//getCasesThr
		getCasesThr.start();
	}//updateCaseList
   
	/*
	 *Read the cases having OPEN status from the DDX site page by page (at most 10 pages)
	 *and show them in the case table.
	 *Accounts should be read before this method.
	 */
	private boolean readCasesFromWeb()
	{
		boolean bRet = false;
		
		//displays LABs at PRACTICE to not send files on wrong LAB using wrong PRACTICE
		if (m_accountsToShow != null)
			m_Cases.setAccounts(m_accountsToShow);
		else
		{
			m_log.append("No accounts. Accounts should be read before cases? Or no accounts set?\r\n");
			validate();
		}
			
		//ensure resetting at the beginning
		if (m_caseXMLFile == null)
		{
			m_caseXMLFile = new CaseInfoXML();
			m_listCaseXML = new ArrayList<CaseXML>();
			m_caseXMLFile.setCaseList(m_listCaseXML);
		}
		else if (m_listCaseXML == null)
		{
			m_log.append("(PROBLEM) No XML case list (listCaseXML)\r\n");
			validate();
		}
		else
		{
			m_log.append("Clear list\r\n");
			validate();
			try
			{	
				m_listCaseXML.clear();
			}
			catch (UnsupportedOperationException ex)
			{
				m_log.append("(PROBLEM UnsupportedOperationException) Could not reset all object in List<XML>\r\n");
				validate();
			}
		}
		
		m_log.append("Read DDX cases having OPEN status:\r\n");
		validate();
		
		// One response file is overwritten by every page request, so each page must be parsed
		// before the next one is fetched.
		String responseFileName = DDXTools.createCasePath("BulkCasesWeb.xml");
		
		String statusText = "OPEN";
		int page = 1;
		int sc = 0;
		ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
		String error;
		boolean bCaseFound = true;   //assume more pages
		
		do  //read all pages
		{
			String strPage = Integer.toString(page); 
			
			sc = m_DDXServices.getCasesGetPractice(statusText, strPage, responseFileName);
			m_log.append("Page = "+ strPage +"\r\n");
			validate();
			
			if (sc != 200)  
			{
				m_log.append("FAILED. HTTP response code="+ sc + ". Page = " + page +"\r\n");
				validate();
			
				if (page == 1)  	 //page 1 (first page must exist)
				{
					this.setCursor(Cursor.getDefaultCursor());
					return false;
				}
				// if error, ignore it => rest of the pages not read
			}
			else    //sc=200
			{
				InputSource source = new InputSource(responseFileName);
	
				error = DDXTools.evaluateFirstValue("//response/error", source);
				String firstcaseID = DDXTools.evaluateFirstValue("//response/cases/case/id", source);
				
				if (!error.isEmpty())
				{
					System.out.println("XML parse Error: " + error);
					String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
					m_log.append("XML parse error message: " + error_message + "\r\n");
					validate();
					bCaseFound = false;
				}
				else
				{
					if (firstcaseID.isEmpty())
						bCaseFound = false;
					else
					{
						StringBuffer errMsg = new StringBuffer();
						bRet = DDXTools.parseCasesBulkXMLFile(responseFileName, casesToShow, m_listCaseXML, errMsg);
						if (!bRet)
						{
							String errMessage = errMsg.toString();
							m_log.append(errMessage);
						}
					}
				}
				// The page counter advances only after a 200 response, and reading stops once ten
				// pages have been handled.
				if (++page > 10)
					bCaseFound = false;   //limit number of pages read
			}
		}
		while (sc == 200 && bCaseFound);
		
		m_log.append("Caselist read. Show pending cases.\r\n");
		validate();
		
		// The table is rebuilt only when something was found; selecting row 0 and calling
		// enableSendButton makes the first case the active selection straight away.
		if (!casesToShow.isEmpty())
		{
			m_Cases.clearTable();
			m_Cases.setCases(casesToShow);
			m_Cases.setRowSelected(0);
			enableSendButton();
			bRet = true;
		}
		else
			JOptionPane.showMessageDialog(DDXSenderDlgCAD.this, "No OPEN case(s) found", "DDX Note",JOptionPane.ERROR_MESSAGE);
		
		return bRet;
	}
	
	/*
	 *Replace case in m_listCaseXML, if its data differs
	 */
	private boolean replaceCaseXML(CCase cc, boolean IDCheck)
	{
		boolean bUpdate = false;
		String xmlDate, xmlExtID, xmlPatName, xmlCaseID;
		CaseXML caseXML = null;
		
		//Find case in XML list included in Web case list
		int nCases = m_listCaseXML.size();
		if (nCases < 1)
		{
			m_log.append("(ERROR) No cases in list!\r\n");
			validate();
		}
		
		for (int i = 0; i < nCases; i++)
		{
			caseXML = m_listCaseXML.get(i);
			xmlCaseID = caseXML.getCase_id();
			if (xmlCaseID.compareToIgnoreCase(cc.getCase_id()) != 0)
				continue;
			if (IDCheck)
			{	
				m_log.append("Case # "+ xmlCaseID + " already exists.\r\n");
				validate();
				return true;
			}
			xmlDate = caseXML.getUpdate_date();
			if (xmlDate.compareToIgnoreCase(cc.getUpdate_date()) != 0)
				bUpdate = true;
			
			xmlDate = caseXML.getCancelled_date();
			if (xmlDate.compareToIgnoreCase(cc.getCancelled_date()) != 0)
				bUpdate = true;
			
			xmlExtID = caseXML.getPatient_external_id();  //DDX patient ID
			if (xmlExtID.contains("..."))
			{
				m_log.append("(ERROR) PatientID is unknown in case XML file. Update file and table!\r\n");
				validate();
				bUpdate = true;
			}
			xmlPatName = caseXML.getPatient_name();       
			if (xmlPatName == null)
			{
				m_log.append("(WARNING) Patient name not found in case XML file. Update file and table!\r\n");
				validate();
				bUpdate = true;
			}
			else
			{
				if (xmlPatName.isEmpty() || xmlPatName.contains("..."))
				{
					m_log.append("(WARNING) Patient name is unknown in case XML file. Update file and table!\r\n");
					validate();
					bUpdate = true;
				}
			}
			if (bUpdate)
			{
				caseXML.setLab_id(cc.getLab_id());
				caseXML.setCase_id(cc.getCase_id());
				caseXML.setPractice_id(cc.getPractice_id());
				caseXML.setAdd_date(cc.getAdd_date());
				caseXML.setUpdate_date(cc.getUpdate_date());
				caseXML.setCancelled_date(cc.getCancelled_date());
				caseXML.setStatus(cc.getStatus());
				caseXML.setPatient_external_id(cc.getPatient_external_id());
				caseXML.setPatient_name(cc.getPatient_name());
			}
			break;  //case found in list
		}//for(nCases)

		return bUpdate;
	}
	
	
	/*
	 *Add case in m_listCaseXML
	 */
	private boolean addCaseXML(CCase cc)
	{
		boolean bRet = true;
		
		if (m_caseXMLFile == null) 
		{
			m_caseXMLFile = new CaseInfoXML();
			m_listCaseXML = new ArrayList<CaseXML>();
			m_caseXMLFile.setCaseList(m_listCaseXML);
		}
		
		CaseXML caseXML = new CaseXML();
		caseXML.setLab_id(cc.getLab_id());
		caseXML.setCase_id(cc.getCase_id());
		caseXML.setPractice_id(cc.getPractice_id());
		caseXML.setAdd_date(cc.getAdd_date());
		caseXML.setUpdate_date(cc.getUpdate_date());
		caseXML.setCancelled_date(cc.getCancelled_date());
		caseXML.setStatus(cc.getStatus());
		caseXML.setPatient_external_id(cc.getPatient_external_id());
		caseXML.setPatient_name(cc.getPatient_name());
		
		//add case into list
		m_listCaseXML.add(caseXML);
		
		return bRet;
	}

   /**
    * pack runs here, so the dialog has its real size before the constructor uses getWidth to pad
    * the title.
    */
   private void createGUI() 
   {
      createBasePanel();
      getContentPane().add(m_BasePanel);
      pack();
      validate();
   }  
   public void setWindowTitle(String title) 
   {
      setTitle(title);
   }   
   
   /**
    * Builds the export type choice and the SEND CASE button. The ButtonGroup keeps a single
    * choice, STL at start. The button starts disabled and is enabled only by setSendFileButton.
    */
   private JPanel createCadCamSelPanel()
   {
	   JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	   JPanel cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	   JPanel sendPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	   ButtonGroup cadcamSelectGroup = new ButtonGroup();
  			
	  m_sendOnlyCadcamSTLs = new JRadioButton("STL (3D Models Only)");
			m_sendOnlyCadcamSTLs.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent arg0) 
				{

				}
			});
							
			m_sendOnlyCadcamLabFiles = new JRadioButton("PLY -files (.ply)");
			m_sendOnlyCadcamLabFiles.addActionListener(new ActionListener() 
			{		
				public void actionPerformed(ActionEvent arg0) 
				{

				}
			});
			
			m_sendOnlyCadcam3ShapeFiles = new JRadioButton (ResBase.L_SEND_3SHAPE_LAB_FILES);
			m_sendOnlyCadcam3ShapeFiles.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent arg0) 
				{

				}
			});
			
			m_sendCadcamCase = new JRadioButton("Native PlanCAD (All Data)");
			m_sendCadcamCase.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent arg0) 
				{

				}
			});
			
			cadcamSelectGroup.add(m_sendOnlyCadcamSTLs);
			cadcamSelectGroup.add(m_sendOnlyCadcamLabFiles );
			cadcamSelectGroup.add(m_sendOnlyCadcam3ShapeFiles);
			cadcamSelectGroup.add(m_sendCadcamCase);
			cbPanel.add(m_sendOnlyCadcamSTLs);
			cbPanel.add(m_sendOnlyCadcamLabFiles);
			cbPanel.add(m_sendOnlyCadcam3ShapeFiles);
			cbPanel.add(m_sendCadcamCase);
	   
			basePanel.add(cbPanel);
			m_sendOnlyCadcamSTLs.setSelected(true);   //init selection
			
	   
		m_caseAddFilesButton = new JButton("SEND CASE");
		m_caseAddFilesButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// A case must be selected in full, since all three IDs go into every upload
				// request.
				if (m_practiceIDSelected.isEmpty() || m_caseIDSelected.isEmpty() || m_labIDSelected.isEmpty())
				{
					m_log.append("No case selected!\r\n Practice ID, case ID or lab ID empty!");
					validate();
					return;
				}
				// A 3oxz case passes even with no file names, because exportCADCAMFiles creates
				// the files during sending.
				if (m_nFilesNames < 1 && !m_b3shapeCase)
				{
					m_log.append("No Romexis files to be added!\r\n");
					validate();
					try
					{
						JOptionPane.showMessageDialog(null, "No files to export?\r\n");
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
					return;
				}
				
				onCaseFileReplace();
			  }
		});//m_caseAddFilesButton.addActionListener
		m_caseAddFilesButton.setEnabled(false);
		
		sendPanel.add(PanelFactory.createFillerY(30));
		sendPanel.add(m_caseAddFilesButton);
		basePanel.add(PanelFactory.createFillerX(120));
	
		basePanel.add(sendPanel);
	   
	   return basePanel;
   }

   /**
    * Stacks the sections from top to bottom: new case row, patient and file table, instructions,
    * case table, export choice, advanced toggle, then the hidden accounts and log panels.
    */
   private void createBasePanel() 
   {
      Icon expandIcon = ResImg.loadIcon("i_expand_down.png"); 
      
      m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_BasePanel.setBorder(PanelFactory.createFillerBorder(10));
      
      Dimension dim = new Dimension();
      // The minimum size is set on the base panel only, not on the dialog.
      dim.setSize(1000, 800);  //minimum size for window
      m_BasePanel.setMinimumSize(dim);
      JPanel createNewCasePanel = createNewCasePanel();
      m_BasePanel.add(PanelFactory.createFillerY(30));
      m_BasePanel.add(createNewCasePanel);

      //Patient and case files to be sent to DDX
      m_BasePanel.add(PanelFactory.createSeparatorY());
      JPanel imagesPanel = this.createCaseImagesPanel();
      m_BasePanel.add(imagesPanel);
      
      //Messages
      m_BasePanel.add(PanelFactory.createSeparatorY());  //horizontal line
      JPanel infoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      
      JLabel mess1 = new JLabel();
      mess1.setText("After completing the DDX prescription on the DDX portal, select the case for the patient below in Pending Cases.");
      JLabel mess2 = new JLabel();
      mess2.setText("Choose the file type to send, then select Send Case.");

      infoPanel.add(mess1);
      infoPanel.add(mess2);
      m_BasePanel.add(infoPanel);
      
      m_BasePanel.add(PanelFactory.createFillerY(20)); 

      //Cases
      JLabel casesLabel = new JLabel(ResImg.L_DDXCasesLabel);
      casesLabel.setOpaque(false);
      casesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
      m_BasePanel.add(casesLabel);
      
      JPanel casesGBPanel = createCasesPanel();
      m_BasePanel.add(casesGBPanel);
      
      m_BasePanel.add(PanelFactory.createFillerY(10)); 
      
      // Export type selection and send button
    m_cadcamSelectionPanel = createCadCamSelPanel();
    m_BasePanel.add(m_cadcamSelectionPanel);
    // Shown at start; resetEnvironment hides it and init3DCloudPackage shows it again for a
    // CAD/CAM case.
    m_cadcamSelectionPanel.setVisible(true);
      
   //Advanced options button
	     m_AdvOptExpButton = new JButton (expandIcon);
	     m_AdvOptExpButton.putClientProperty( "ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE );
	     m_AdvOptExpButton.setOpaque(false);
	     
	     JLabel advLabel = new JLabel("Advanced Options");
	     advLabel.setOpaque(false);
	     advLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
	     JPanel expAdvOptPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);  //advLabel + button
	     expAdvOptPanel.setOpaque(false);
	     expAdvOptPanel.add(advLabel);
	     expAdvOptPanel.add(m_AdvOptExpButton);
	     
	     m_BasePanel.add(expAdvOptPanel);
      
      //Accounts at expanding panel
	     m_accountsGBPanel = createAccountsPanel();
	     // Accounts and log are hidden until the advanced options button is pressed.
	     m_accountsGBPanel.setVisible(false);  //(!) INVISIBLE IS DEFAULT 
	     m_BasePanel.add(m_accountsGBPanel);
	  

      //collapsing panel for logging
	     m_BasePanel.add(PanelFactory.createSeparatorY());
	     m_LogGBPanel = createLogPanel();
	     m_LogGBPanel.setVisible(false);
	     
	     m_LoggingLabel = new JLabel("Logging");
	     m_LoggingLabel.setOpaque(false);
	     m_LoggingLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
	     m_LoggingLabel.setVisible(false);
	     
	     m_BasePanel.add(m_LoggingLabel);
	     m_BasePanel.add(m_LogGBPanel);
      
      //Listeners
      
      m_AdvOptExpButton.addActionListener(new ActionListener() 
      {
    	public void actionPerformed(ActionEvent e) 
    	{
    		// Each panel is flipped by its own current state; since setVisible may hide the log
    		// alone, one press can then hide the accounts while showing the log.
    		if (m_accountsGBPanel.isVisible())
    			setAccountPanVisible(false);
    		else
    			setAccountPanVisible(true);
    		
    		if (m_LogGBPanel.isVisible())
    			setLogPanVisible(false);
    		else
    			setLogPanVisible(true);
    	  }
      });
      
   } 
   
   /**
    * Builds the read-only patient ID field, whose background setSendFileButton colours by the case
    * check, and an empty five-column file table that setImageData later fills; the progress bar
    * stays hidden until onCaseFileReplace shows it.
    */
   private JPanel createCaseImagesPanel()
   {
	   JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	   JPanel patientPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	   
	   JLabel patientLabel = new JLabel(ResBase.L_PATIENT);
	   patientPanel.add(patientLabel);
	   patientPanel.add(PanelFactory.createFillerX(20));
	   m_PatientIDField = new RxTextField(20, 0);
	   m_PatientIDField.setEditable(false);
	   String strPatientID = getPIDString();
	   m_PatientIDField.setText(strPatientID);
	   patientPanel.add(m_PatientIDField);
	   basePanel.add(patientPanel);
	   
	   basePanel.add(PanelFactory.createFillerY(10));
	   JLabel casesLabel = new JLabel(ResImg.L_DDXCaseFiles);
	   casesLabel.setOpaque(false);
	   casesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
	   
	   basePanel.add(casesLabel);
	   
	   m_ImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	   m_ImagesPanel.setCursor(null);
			
		//Create case file names data as table to go to m_ImagesPanel
		String[][] data = new String[0][5];
		// Zero rows but five columns, matching the five-entry rows that setImageData builds
		// against the same headers.
		m_NewCaseTableModel = new DefaultTableModel(data, m_NewCaseTableHeaders);
		m_ImageTable = new JTable(m_NewCaseTableModel);
		m_ImageTable.setCursor(null);
		m_ImageTable.setPreferredScrollableViewportSize(m_TableSize);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ImageTable.getBackground());
		sp.getViewport().add(m_ImageTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_ImagesPanel.add(sp);
		
		MouseListener mouseListener = new MouseAdapter() 
		{
				public void mouseClicked(MouseEvent e) {
			}
		};
		m_ImageTable.addMouseListener(mouseListener);
		
	   basePanel.add (m_ImagesPanel);   //(!)IMPORTANT
	   
	   basePanel.add(PanelFactory.createSeparatorY());  //horizontal line
	   //Progressbar for add case file process
	   m_progressBar = new JProgressBar(0, 100);  
	   m_progressBar.setValue(0);  
	   m_progressBar.setStringPainted(true);
	   m_progressBar.setForeground(Color.RED);  
	   basePanel.add(m_progressBar); 
	   m_progressBar.setVisible(false);
	   
	   return basePanel;
   }
   
   /**
    * Builds the row with the create-case button and its instructions.
    */
   private JPanel createNewCasePanel()
   {
	   JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	   JPanel buttPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	   
		m_caseNewButton = new JButton(ResBase.L_DDX_NEW_CASE_BUT);
		m_caseNewButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The polling loop in onCreateNewCase runs only while this flag is false; a
				// previous success, cancel, OK or upload leaves it true, so it must be cleared
				// before each new creation.
				m_bCaseCreated = false;  //to force new case create call
				onCreateNewCase();
			}
		});
		buttPanel.add(m_caseNewButton);
		basePanel.add(buttPanel);
		basePanel.add(PanelFactory.createFillerX(20));

		JPanel notePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	      JLabel mess1 = new JLabel();
	      mess1.setText("After selecting CREATE DDX RX a new window will open. Complete the DDX prescription form for the chosen Lab.  ");
	      JLabel mess2 = new JLabel();
	      mess2.setText("Return to this window to send the case files to DDX.");
	      notePanel.add(mess1);
	      notePanel.add(mess2);
	      
	      basePanel.add(notePanel);
	      basePanel.add(PanelFactory.createFillerX(100));
		
		return basePanel;
   }
   
   /*
    *Panel for logging
    */
   private JPanel createLogPanel()
   {
	   JPanel logGBPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	   
	   m_log = new JTextArea(15, 40);
	   m_log.setEditable(false);
       JScrollPane js = new JScrollPane();
       js.getViewport().add(m_log);
       js.setPreferredSize(m_TextAreaSize);
	   logGBPanel.add(js);
	   
	   return logGBPanel;
   }
   
   /*
    *Get Accounts panel from Accounts class
    */
   private JPanel createAccountsPanel()
   {
	   //Panel
	   JPanel basePanel = m_Accounts.createAccountsPanel();
	   
	   return basePanel;
   }
   
   /*
    *Get Cases panel from Cases class
    */
   private JPanel createCasesPanel()
   {
	   //Panel
	   JPanel basePanel = m_Cases.createCasesPanel();
	   
	   return basePanel;
   }
   
   public void setTestHost(String host)
   {
	   m_testHost = host;
   }
   
   public void setTestKey1(String key)
   {
	   m_appTestKey = key;
   }
   
   public void setTestKey2(String key)
   {
	   m_appTestPrvKey = key;
   }
   
   public void setTestProxy(String host)
   {
	   m_testProxy = host;
   }
   
   public void setTestProxyPort(int port)
   {
	   m_testProxyPort = port;
   }
   /*
    *Special DDX Services GUI test    
	*/
   public void setTestEnv()
	{
	   m_DDXServices = new DDXServices (
		m_testHost, m_appTestKey, m_appTestPrvKey,
		m_testProxy, m_testProxyPort);
	   
	   onGetAccounts();  //get its own Cases
	   readCasesFromWeb();
	}
   
   /*
    *Set names of the files to be sent and write them into a backup file
    */
   public void setFileNames(String[] fileNames)
   {
	   if (fileNames == null)
	   {
		   m_log.append("(ERROR) setFileNames() - 'fileNames' = null \r\n");
		   validate();
		   return;
	   }
	   //IMPORTANT
	   if (m_bSendingThreadRunning)   //sending to DDX, cannot delete existing temporary files
	   {
		   m_log.append("(WARNING) Adding/downloading file(s) still running!\r\n");
		   validate();
		   return;
	   }
	   m_fileNames = fileNames;
	   m_nFilesNames = m_fileNames.length;
	   
	   for (int i = 0; i < m_nFilesNames; i++)
	   {
		   m_log.append(m_fileNames[i] + "\r\n");
		   validate();
	   }
	   
	   // A new list has not been sent yet, so onOK and onCancel will offer to delete it.
	   m_bFilesSent = false;
	   m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	   
	   //Write names to backup file. If sending fails, temporary image files can be found later
	   String strPID = getPIDString();
	   if (strPID.isEmpty())
	   {
		   m_log.append("(Error) Patient ID empty! \r\n");
		   validate();
		   return;
	   }
	   
	   m_imageNamesBackupFile = DDXTools.createNamesOfImagesFilePath(strPID);
	   
	   File fToken = new File(m_imageNamesBackupFile);
	   if (fToken != null)
	   {
		   try (FileWriter fw = new FileWriter(fToken)) {
		    for (int i = 0; i < m_nFilesNames; i++)
		    {
		    	fw.write(m_fileNames[i] + ";");
		    }
		 } 
		 catch (IOException iox) 
		 {
			iox.printStackTrace();
		 }
	   }
   }
   
   /*
    *Fill the case files table from image infos and attributes
    */
   public void setImageData(ImageInfo[] imageInfos, LinkedList[] imageAttribs)
   {
	   m_ImageInfos = imageInfos;
	   ImageInfo info;
	   String comment,type ;
	   String[] d;
	   int imType, attribIndex, date;
	   double size;
	   ImageAttrib att;
	   LinkedList attribList;
	   
	   String[][] data = new String[m_ImageInfos.length][5];
	   size = 0.0;
	   for (int i = 0; i < m_ImageInfos.length; i++)
	   {
		   	info = m_ImageInfos[i];
		   	attribList = imageAttribs[i];
		   	comment = null;
		   	if (attribList != null)
		   	{
			    for (attribIndex = 0; attribIndex < attribList.size(); attribIndex++)
			    {
			    	 att = (ImageAttrib)attribList.get(attribIndex);
                     if (att.getAttribType() == 2)  //comment attribute
                     {
                    	 comment = att.getStringValue();
                    	 break;
                     }
			    }	   	  		
		   }
		   
		   	if (info != null)
		   	{
		   		imType = info.getImageType();
		   		// getImageSize is an int, so the division truncates before widening to double:
		   		// 1536 bytes gives 1.0 KB and anything under 1024 bytes gives 0, which shows the
		   		// "calculates" label.
		   		size = info.getImageSize() / 1024;  //bytes =>KB
		   	}
		   	else
		   		imType = 5;

		
		   	if (imType == 1)
		   		type = RxText.L_PANORAMIC;
		   	else if (imType == 2)
		   		type = RxText.L_CEPHALOMETRIC;
		   	else if (imType == 3)
		   		type = RxText.L_INTRAORAL;
		   	else if (imType == 4)
		   		type = RxText.L_PHOTO;
		   	else if (imType == 8) //CADCAM Surface image
	        		type = RxText.L_SURF;
		   	else if (imType == 5)
		   		type = RxText.L_CBCT;
		   	else if (imType == 9)
		   	{
	        		int imageSubType = info.getImageSubType();
	        		if (imageSubType == 130)
	        			type = RxText.L_SURF;
	        		else
	        			type = RxText.L_OTHER;
		   	}
		   	else
		   		type = RxText.L_CBCT;
		   
		   	d = new String[5];
		   	d[0] = type;
		   	if (size == 0.0)
		   		d[1] = ResBase.L_CALCULATES;
		   	else
		   		d[1] = ""+size;
		   
		   	d[2] = info != null ? RxTimeTools.formatDate(info.getImageDate()) : "";
		   
		   	// An updated date of zero or less leaves the column blank.
		   	date = info != null ? info.getUpdatedDate() : 0;
	       String dateStr = "";
	       if (date > 0)
	    	   dateStr = RxTimeTools.formatDate(date);
		   	d[3] = dateStr;
		   
		   	if (comment == null)
		   		comment = "";
		   
		   	d[4] = comment;
		   
		   	data[i] = d;
	   }
	   // Replaces all rows and the headers at once.
	   m_NewCaseTableModel.setDataVector(data, m_NewCaseTableHeaders);
	   m_ImageTable.validate();
	   m_ImagesPanel.validate();
   }

   
   /**
    * Prepares a CAD/CAM package: with a null img3d it only logs and returns, leaving state as it
    * was. Otherwise it resets the sent and 3oxz flags, records the module flags and models, marks
    * a 3oxz case from its attributes, and starts a worker that builds the file table and
    * preselects the export type.
    */
   public void init3DCloudPackage (final CImage img3d, final LinkedList<CImage> surfaceModels,
            final boolean isCadCamModule, final boolean isCadcamCaseSelected) {
       
	   
	   if (img3d == null) {
		   System.out.println("No STL or CAD/CAM case file for this patient");
		   m_log.append("No STL or CAD/CAM case file for this patient \r\n");
 		   validate();
		   return;
	   }
	   
	   m_b3shapeCase = false;  //refresh
	   m_bFilesSent = false;   //a new package, not sent yet
	   
       m_isCadCamModule = isCadCamModule;
       m_isCadCamCaseSelected = isCadcamCaseSelected;   
       
       if( m_isCadCamCaseSelected)   //show the selection panel
    	   m_cadcamSelectionPanel.setVisible( true );
       
       m_surfaceModels = surfaceModels;
       m_surf3D = img3d;
       
		boolean exportable3ShapeBinary = false; //not yet known
        //order.3oxz binary in attribute 1122
        ImageAttrib oxzAttrib = m_surf3D.getAttrib(1122);
        if (oxzAttrib != null)
        	exportable3ShapeBinary = true;
        
        // Copies into variables that are assigned once, because exportable3ShapeBinary is assigned
        // twice and an anonymous class may capture only effectively final locals.
        boolean expShapeBinary = exportable3ShapeBinary ;
        boolean exportable3ShapeSummaryXMLFound = false;
        // A reference attribute whose int value is above zero counts as a found summary.
        ImageAttrib summary3ShapeRefAttrib = m_surf3D.getAttrib(1105);
        if (summary3ShapeRefAttrib != null)
        {
	        if (summary3ShapeRefAttrib.getIntValue() > 0)
	        	exportable3ShapeSummaryXMLFound = true;
        }
        boolean expShapeSummary = exportable3ShapeSummaryXMLFound;
        if (exportable3ShapeBinary || exportable3ShapeSummaryXMLFound)
        	m_b3shapeCase = true;

        final Thread imageWriterThread = new Thread(new Runnable() 
        {
            public void run() 
            {
            	//Collect image infos of the surface models and show them in the table. Thread
            	try
            	{
            		
	                int imageListSize = surfaceModels.size();
	               
	                // The file count becomes the number of surface models, which the send checks
	                // use before any export has made real file names.
	                m_nFilesNames = imageListSize;
	                ImageInfo[] imageInfos = new ImageInfo[imageListSize];
	                LinkedList[] imageAttribs = new LinkedList[imageListSize];
	                if (surfaceModels != null && !surfaceModels.isEmpty() && imageListSize > 0) {
	                    for (int i = 0; i < surfaceModels.size(); i++) {
	                        CImage img = surfaceModels.get(i);
	                        // Builds a separate ImageInfo from the model's info and stores the
	                        // on-disk size there, so the table can show sizes; a failed size
	                        // lookup leaves the size from the info and is only printed.
	                        ImageInfo imgInfo = new ImageInfo (img.getImageInfo());
	                     try 
	                        {
	                            Long imageSize = m_ImagingProxy.getImageSizeOnDisk(img, 1);
	                            if (imageSize != null)
	                            	imgInfo.setImageSize(imageSize.intValue());
	                            if (img.getCSurfaceOverlays() != null && !img.getCSurfaceOverlays().isEmpty()) {
	                            CSurfaceOverlay sco = img.getCSurfaceOverlays().getFirst();
	                            String plyBinaryPath = sco.getSurfaceOverlay().getOriginalFile();
	                            if (plyBinaryPath == null || !plyBinaryPath.toLowerCase().endsWith(".ply"))
	                                plyBinaryPath = img.getStringAttrib(1121);
	                            }
	                        } catch (RemoteException re) {
	                        re .printStackTrace(System.out);
	                        } catch (Exception e) {
	        	            e.printStackTrace(System.out);
	                        }
	                        imageInfos[i] = imgInfo;
	                        imageAttribs[i] = img.getAttributes();
	                    } //for (int i=0...)
	                }
	                  
	                // Preselection: without surface models STL is disabled and the native case is
	                // chosen; a 3oxz case then selects the 3oxz option, which overrides that
	                // choice.
	                if (m_isCadCamCaseSelected && img3d != null && img3d != null) 
	                {
	                    if (surfaceModels == null || surfaceModels.isEmpty())
	                    {
	                    	if (m_sendOnlyCadcamSTLs != null)
	                    	{
	                    		m_sendOnlyCadcamSTLs .setEnabled(false);  //no STLs
	                    	}
	                    	if (m_sendCadcamCase != null)
	                    	{
	                    		m_sendCadcamCase.setSelected(true);  //selected as default
	                    	}
	                    }
	                    if (expShapeBinary || expShapeSummary)  //if 3shape case found, select as default
	                    {                   	
	                    	if (m_sendCadcamCase != null)
	                    		m_sendCadcamCase.setSelected(false);
	                    	if (m_sendOnlyCadcam3ShapeFiles != null)
		                    	m_sendOnlyCadcam3ShapeFiles.setSelected(true);
	                    }
	                }
	                // Runs on this worker thread after all model infos are collected; pack
	                // afterwards resizes the dialog to the filled table.
	                setImageData (imageInfos, imageAttribs);
	                
            	}catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
        	   pack();
            }//run
        });//imageWriterThread
       imageWriterThread.start();
    }//init3DCloudPackage
   
   
   /*
    *Get Accounts read from DDX
    */
   public void updateAccounts()
	{
		Thread getAccounts = new Thread()  //IMPORTANT - THREAD
		{
			public void run()
			{
				try
				{
					onGetAccounts();
				} catch(Exception e){e.printStackTrace(System.out);}
				
			}
		};
		getAccounts.start();
	}
   
   
   /*
    * Create a new case in web.
    * Open a browser window on the DDX site to input the case info, then
    * poll the DDX site in a separate thread until the new case is available.
    */
   protected void onCreateNewCase()
   {
		m_log.append(" \r\n");
		m_log.append("***************************************************\r\n");
	   m_log.append("Create new case using Web Browser on DDX site...\r\n");
		validate();
		
		if (m_DDXServices == null)
		{
			m_log.append("DDX services not active. DDXServices=null\r\n");
			validate();
			return;
		}

		Map<String, String> reqParams = new HashMap<String, String>();
		
		reqParams.put("provider", "TODO: Practice Provider from settings");
		reqParams.put("first_name", m_curPatient.getFirstName().trim());
		reqParams.put("last_name", m_curPatient.getLastName().trim());   
		
		String gender = m_curPatient.getGender();
		if (gender != null && !gender.isEmpty())
			reqParams.put("gender", m_curPatient.getGender());  
		
		// Without a patient ID no token, backup file or browser window is created.
		String strPID = getPIDString();
		if (strPID.isEmpty())
		{
			m_log.append("(Error)onCreateNewCase():  Patient ID empty! \r\n");
			validate();
			return;
		}
		reqParams.put("external_id", strPID);
		
		Person pers = m_curPatient.getPerson();
		PersonAttrib attr;
		// The pm_id parameter is sent only when the patient has this attribute.
		attr = m_curPatient.getAttrib(160);
		if (attr != null)
		{
			String GUID = attr.getStringValue();
			reqParams.put("pm_id", GUID);
		}
		int nDOB = pers.getDateOfBirth();
		// The stored date of birth is sent as an ISO 8601 date string.
		String dob = RxTimeTools.formatISO8601Date(nDOB);
		reqParams.put("dob", dob);
		
	
		//new case token = unique message so store it for later DDX API use
		m_caseToken = UUID.randomUUID().toString();
		
		//Store case token into backup file (deleted when case received)
		m_tokenBackupFile = DDXTools.createTokenFilePath(strPID);
	    File fToken = new File(m_tokenBackupFile);
	    // A failed write is only logged; creation still goes ahead, since the token also stays in
	    // m_caseToken.
	    try (FileWriter fw = new FileWriter(fToken)) {
	    	fw.write(m_caseToken);
	    } 
	    catch (IOException iox) 
	    {
			m_log.append("(ERROR) Writing token into backup file: " + m_tokenBackupFile +"\r\n");
			validate();
			iox.printStackTrace();
	    }
	   

		boolean bRet = m_DDXServices.setCaseNewWB(m_caseToken, reqParams);
		if (!bRet)  //browser window not OK to display
		{
			m_log.append("FAILED to start a new case WEB Browser!\r\n");
			validate();
			return;
		}
		
		JOptionPane caseWaitOption = new JOptionPane (  //show wait message dialog
				"Waiting for the new case (10 seconds period).\r\n Dialog will be deleted automatically when message received.",
	              JOptionPane.INFORMATION_MESSAGE );
		// The wait dialog belongs to this dialog; onCaseTranslateNew, the worker's end, or onOK
		// dispose it.
		m_caseWaitDialog = caseWaitOption.createDialog (this, "New Case Creation");
	
		// Emptied while waiting; updateTableModel refills it from the stored case list once the
		// new case is read.
		m_Cases.clearTable();
		
		Thread newCaseTranslate = new Thread()  //IMPORTANT - THREAD
		{
			public void run()
			{
				m_caseWaitDialog.setModal (false);
				hideButtons (m_caseWaitDialog.getContentPane());
				m_caseWaitDialog.setVisible( true );
				
				boolean exceptionOccurred = false;
				m_log.append("Tries to get info about the new case (10 second period) from DDX site when created \r\n");
				
				 // Any exception from a poll ends the loop for good, which leads to the error
				 // dialog below.
				 while (!m_bCaseCreated && !exceptionOccurred)
				 {
					 try
					 {
						 onCaseTranslateNew();  //handles properly m_bCaseCreated
						 try
						 {
							 Thread.sleep (10000);
						 }
						 catch (InterruptedException onlyWait){}
					 }
					 catch (Exception e)
					 {
						 e.printStackTrace(System.out);
						 exceptionOccurred = true;
						 m_log.append("(ERROR) Exception on 'onCaseTranslatenew()'!\r\n");
						 validate();
					 }
				 }
				 
				 if (m_bCaseCreated)
				 {
					 m_log.append("New case info got from DDX site.\r\n");
					 validate();
				 }
				 else
				 {
					JOptionPane errorOption = new JOptionPane (
			  					"An error while trying to read the new case from DDX site.\n Check log text fields under Advanced Option",
			  					JOptionPane.INFORMATION_MESSAGE );
			  				JDialog errorDialog = errorOption.createDialog (
			  						m_App.getMainFrame(), "New Case Creation");
			  				errorDialog.setModal (true);
			  				errorDialog.setVisible( true );
				 }
					    	
				 // Always scheduled on the event thread after the loop, so the table changes run
				 // there; after a failed or cancelled creation updateTableModel only logs its
				 // parse error.
				 SwingUtilities.invokeLater(() -> updateTableModel());
				 
				 if (m_caseWaitDialog != null)   //(!) if valid wait dialog present release it
				 {
					 m_caseWaitDialog.dispose();  
					 m_caseWaitDialog = null;
				 }
			 }//run()
		 };//newCaseTranslate
		 newCaseTranslate.start();
   }
   
   /*
    *Case Get: get info of case in web
    */
   protected void onCaseGet()
   {
	   // Clearing the file list first means stale rows do not stay when the new case has fewer
	   // files.
	   m_Cases.setCaseFiles(null);  //first time table cleared => not dependent from number of files in list
	   
	   m_log.append("Get info of an existing case from DDX site\r\n");
	   validate();

		m_caseFileNameResponse = DDXTools.createCasePath("Case_"+ m_patientID + "_" + m_caseIDSelected + ".xml");
		int sc = m_DDXServices.getCaseGet (m_labIDSelected, m_caseIDSelected, m_practiceIDSelected, m_caseFileNameResponse); 
		if (sc != 200)
		{
			m_log.append("FAILED. HTTP response code="+ sc + ".\r\n");
			validate();
			return;
		}
		
		StringBuffer errMsg = new StringBuffer();
		CCase cc = DDXTools.getCase (m_caseFileNameResponse, m_Cases, m_labIDSelected, getPIDString(), errMsg);
		if (cc == null) 
		{
			String msg = errMsg.toString();
			m_log.append(msg);
			validate();
			return;
		}
		//Replace case in XML list if info changed
		boolean bRet = replaceCaseXML (cc, false);  

		if (bRet && m_caseXMLFile != null)
		{
			ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
			if (m_listCaseXML != null)
			{
				int nSize = m_listCaseXML.size();
				if (nSize > 0)
				{
					CaseXML caseXML = null;
					for (int i = 0; i < nSize; i++)
					{
						caseXML = m_listCaseXML.get(i);
						casesToShow.add(caseXML);
					}
					m_Cases.setCases(casesToShow);
					m_Cases.setRowSelected(m_Cases.getSelectedRow());
					m_log.append("Cases updated on table model.\r\n");
					validate();
				}
				else
				{
					m_log.append("(ERROR) No case in XML list.\r\n");
					validate();
				}
			}
			else
			{
				m_log.append("(ERROR) No case list!?\r\n");
				validate();
			}
		}
		File ff = new File (m_caseFileNameResponse);
		if (!ff.delete())
		{
			m_log.append("Could not delete file: " + m_caseFileNameResponse +"\r\n");
			validate();
		}
   }
   
   
   
   /*   
	*Case Translate New: from new case token get case info
	 */
	 protected boolean onCaseTranslateNew() 
	 {
		 String labId = "";
		 
		  m_log.append("Get info of a new created case from DDX site\r\n");
		  validate();

		  m_caseFileNameResponse = DDXTools.createCasePath("NewCase.xml");
		  int sc = m_DDXServices.getCaseTokenTranslate(m_caseToken, m_caseFileNameResponse); 
		  if (sc != 200)
		  {
		 	m_log.append("FAILED. HTTP response code="+ sc + ".\r\n");
		 	validate();
		 	return false; //case not translated
		  }

		  	//Check response code
		  	InputSource source = new InputSource(m_caseFileNameResponse);
			//error: xml error message code
			String error = DDXTools.evaluateFirstValue("//response/error", source);
			if (error.isEmpty())
			{
				m_bCaseCreated = true;  //to stop Thread running looking new case
				labId = DDXTools.evaluateFirstValue("//response/lab_id", source);
				if (!labId.isEmpty())
				{
					m_log.append("OK. New case handled.\r\n");
					//Clear Web case token
					m_caseToken = null;
				}
				else
				{
					m_log.append("ERROR. No response error but LAB_ID is empty!\r\n");
					m_caseToken = null;
				}
				if (m_caseWaitDialog != null)
				{
					  m_caseWaitDialog.dispose();  
					  m_caseWaitDialog = null;
				}
				validate();
				//Delete backup file for token
				File fTkn = new File(m_tokenBackupFile);
				if (!fTkn.delete())
				{
					m_log.append("(Warning) Failed to delete backup token file: " + m_tokenBackupFile +"\r\n");
					validate();
				}
		  	  return true;    //new case successfully created
			}
			
			//error msg
			 String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
			 m_log.append("Error message: "+ error_message + "\r\n");
			 validate();
			 
			 return false;
	 }//onCaseTranslateNew()
	 
   
	 /*
	 * Export the CAD/CAM data to files of the selected type
	 */
	 private void exportCADCAMFiles()
	 {
	        String folder_tmp = m_DDXServices.getExportFolderName();
	        // mkdirs creates the folder and any missing parents, and it simply returns false if
	        // the folder already exists.
	        new File(folder_tmp).mkdirs();  //not there before the first export
	        int nImages = 0 , nStartIndex;
	        String[] fileNames = null;
	        String  name, zipFileName, noWhites;
	        byte[]  data = null;
	        if (m_sendCadcamCase.isSelected())  //take case as is
	    	{
	    		try
	    		{
	            	data = m_ImagingProxy.getOrigImageData(m_surf3D);
	            }
	    		catch (Exception ex)
	    		{
	    			m_log.append("Could not read Cad/Cam case file \r\n");
	                ex.printStackTrace(System.out);
	    		}
	            name = m_surf3D.getStringAttrib(1103);
	            // Whitespace is removed from the stored name, so "Upper Jaw" becomes
	            // "CADCAM_UpperJaw.zip".
	            noWhites = name.replaceAll("\\s","");
	            zipFileName = "CADCAM_" + noWhites + ".zip";
	            String zipFullPath = folder_tmp + zipFileName;
	             nImages = 1;   
	            fileNames = new String[nImages];
	            // Empty or unread data leaves fileNames[0] null, so the upload loop reports the
	            // file as not exported.
	            if (data != null && data.length > 0) 
	            {
	                try 
	                {
	                    FileTools.writeByteArr(zipFullPath, data, false);
	                    fileNames[0] = zipFullPath; //(!)
	                } 
	                catch (Exception ex) 
	                {
	            		m_log.append("Could not write ZIP file: "); //logging
	                	m_log.append(zipFullPath); 
	                	m_log.append("\r\n");
	                }
	            }
	     }//sendCadcamCase
	     else //STL, PLY or 3Shape files
	     {
	
	        // The 3oxz files go into their own subfolder; with three models the array has five
	        // slots: summary.xml, order.3oxz, then STLs from index 2.
	        if (m_sendOnlyCadcam3ShapeFiles.isSelected())   
	        {
	        	final String SUBDIR_3SHAPE = "export_3Shape";
	        	folder_tmp += SUBDIR_3SHAPE;  //subfolder
	        	File ffolder = new File(folder_tmp);
	             nImages = m_surfaceModels.size();
		         final int otherFiles  = 2;  //order.3oxz + summary.xml
		         int totalFiles = otherFiles + nImages;
		         if (m_CadCamServices == null || ffolder == null)
		         {
		        	 m_log.append("(ERROR on exportCADCAMFiles) 'CadCamservices' or 'folder' pointer null.");
		        	 m_log.append("Could not write 3shape files\r\n");
		        	 return;
		         }
		         m_CadCamServices.get3ShapeFiles(m_surf3D, ffolder);
		         fileNames = new String[totalFiles];
				folder_tmp += FileTools.getFileSeparator();
		         set3shapefiles(fileNames, folder_tmp);
		         nStartIndex = otherFiles;
		         exportSTLs(folder_tmp, fileNames, nStartIndex);
	        }//3shape export mode
	
	        else if (m_sendOnlyCadcamSTLs.isSelected())
	        {
	            int index = 0;
	            nStartIndex = index;  //start from the beginning
	            nImages = m_surfaceModels.size();
		   		fileNames = new String[nImages];
	
	            exportSTLs(folder_tmp, fileNames, nStartIndex);
	        
	        }//STL export
	        else
	        {
	        	m_log.append("Get PLY formatted files");
	             nStartIndex = 0;
	             nImages = m_surfaceModels.size();
		   		fileNames = new String[nImages]; //lab file names (.ply)
		   		
		   		exportPLYs(folder_tmp, fileNames, nStartIndex);
	        }
	     }//STL or ZIP
	        // This runs before the send loop sets m_bSendingThreadRunning, so setFileNames does
	        // not refuse these names.
	        setFileNames(fileNames);
	  }//exportCADCAMFiles
	 
	 /*
	  * Export STL files
	  */
	 void exportSTLs(String folder_tmp, String[] fileNames, int nStartIndex)
	 {
	    	// filename_tmp is reset for each model, so a model without a type 3 attribute uses the
	    	// default stem.
	    	String filename_tmp = "image";   //no extension
	    	String path;
	    	LinkedList<ImageAttrib> attribs = null;
	    	boolean cadcamExportDenyMsgShown = false;
	    	for ( CImage cimage  : m_surfaceModels ) 
	    	{
	            attribs = cimage.getAttributes();
	            String fileName = "image";
	            for (int j = 0, nAttribLen = attribs.size(); j < nAttribLen; j++) 
	            {
	                 ImageAttrib imgAtt = attribs.get(j);
	                 if (imgAtt.getAttribType() == 3)
	                 {
	                		if (cimage.getStringAttrib(2) != null)
	                			fileName = cimage.getStringAttrib(2) + "_" + imgAtt.getStringValue();
	                		else
	                			fileName = imgAtt.getStringValue();
	                		filename_tmp = fileName;
	                     break; 	
	                 } 
	             }//(for attribs)
	            filename_tmp = fileName;
		        if (cimage.getArrImage() == null || cimage.getArrImage().length < 2)
		        {   
		            String exportFileName = null;
		            //IMPORTANT: ENSURE THAT ONLY licensed CADCAM/STL STL can be exported if applicable
		            if (m_App.isFeatureLicensed(51) && cimage.isCadCamSTL())
		            {
		            	if (!cadcamExportDenyMsgShown)
		            	{
		            		m_CloudSteward.showCadcamExportDeniedMsg();
		            		cadcamExportDenyMsgShown = true;
		            	}
		            }
		            else
		            {
		            	exportFileName = m_CloudSteward.exportStlOrProfaceToCloudPackage(folder_tmp, cimage, filename_tmp, false); 
		            }
		            if (exportFileName != null && !exportFileName.isEmpty())
		            {
		        		path = folder_tmp + filename_tmp + ".stl";
			        	fileNames[nStartIndex] = path;	
		        		nStartIndex++;
		            }
		            else
		            {
		            	m_log.append("Could not set export STL file name:");        //logging
		            	m_log.append(exportFileName); 
		            	m_log.append("\r\n");
		            	}   
		        }
	    	}//for(...)
	 }//exportSTLs
	 
	 /*
	  * Export PLY files
	  */
	 void exportPLYs(String folder_tmp, String[] fileNames, int nStartIndex)
	 {
	    	String filename_tmp = "image";   //no extension
	    	LinkedList<ImageAttrib> attribs = null;
	         
	    	int nImageOrder = 0;
	    	for ( CImage cimage  : m_surfaceModels )
	    	{
	            attribs = cimage.getAttributes();
	            String fileName = "image";
	            for (int j = 0, nAttribLen = attribs.size(); j < nAttribLen; j++) 
	            {
	                 ImageAttrib imgAtt = attribs.get(j);
	                 if (imgAtt.getAttribType() == 3)
	                 {
	            		 if (cimage.getStringAttrib(2) != null)
	            			 fileName = cimage.getStringAttrib(2) + "_" + imgAtt.getStringValue();
	            		 else
	            			 fileName = imgAtt.getStringValue();
	            		 filename_tmp = folder_tmp + fileName + ".ply";  		                		
	                     break; 	
	                 } 
	             }//(for attribs)
	            filename_tmp = folder_tmp + fileName + ".ply";
		    
	          	if (cimage.getArrImage() == null  || cimage.getArrImage().length < 2) 
	            {
	                 File targetFile = new File(filename_tmp);
	                 byte[] attribFileByteArr = null;
	                 //PLY file of the surface overlay
	                 if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty()) 
	                 {
	                     CSurfaceOverlay sco = cimage.getCSurfaceOverlays().getFirst();
	                     String plyBinaryPath = sco.getSurfaceOverlay().getOriginalFile();
	                     if (plyBinaryPath != null && !plyBinaryPath.isEmpty() && plyBinaryPath.toLowerCase().endsWith(".ply")) 
	                     {
	                        try {
						        attribFileByteArr = m_ImagingProxy.getBinaryFile(plyBinaryPath);
			                }catch (RemoteException re) 
			                {
			                    re.printStackTrace(System.out);
			                } 
	                        catch (Exception e) 
	                        {
					            e.printStackTrace(System.out);
			                }
	                     }
	                 }//overlays
			         //otherwise PLY binary file from image attribute
			         if (attribFileByteArr == null || attribFileByteArr.length < 1) 
			         {
	                     int binaryAttribID = 1121;
	                     try {
	                         attribFileByteArr = m_App.getImagingProxy().getImageSpecificBinaryFile(cimage, binaryAttribID);
	                     }catch (RemoteException re) 
	                     {
	                         re.printStackTrace(System.out);
	                     } 
	                     catch (Exception e) 
	                     {
	                         e.printStackTrace(System.out);
	                     }
			         }
			         if (attribFileByteArr != null) {
			        	try 
			        	{
			                RxLogWriter.writeLogMsg("Exporting .PLY file " + cimage.getImageID() + " to " + targetFile);
			                FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			                fileNames[nImageOrder] = filename_tmp;
			            } catch (IOException e) {
			                e.printStackTrace(System.out);
			            }
			         }
	            }
		    // The index advances for every model, including those skipped or failed.
		    nImageOrder++;
	    
	    	}//for(...)
	 }//exportPLYs
	 
	 /**
	  * Fills the first two slots with the fixed file names in the 3oxz subfolder; they are not
	  * checked here, and onCaseFileReplace skips any that do not exist.
	  */
	 void set3shapefiles(String[] fileNames, String folder_tmp)
	 {
        	fileNames[0] = folder_tmp + "summary.xml";
        	fileNames[1] = folder_tmp + "order.3oxz";
	 }
   
   /*
    *Add case files in a separate thread, one file at a time, showing progress of 'TaskProgDDX'  
    */
   protected void onCaseFileReplace()
   {
	   m_progressBar.setVisible(true);
	   m_sendThread = new Thread(new Runnable() 
	   {
        public void run()
        {
	    try 
	    {
	     int i, numImg = 0;
	     
	     String mimeType = "";
	     boolean bSentOK, bAllSentOK;
	     m_log.append("Adding  file(s) to a new or selected existing case\r\n");
	     validate();
	     
	     if (m_DDXServices == null)
	     {
	   	  m_log.append("DDX services not active. DDXServcices=null.\r\n");
	   	  validate();
	   	  return;
	     }
	     
	         if (m_isCadCamModule)
	         {
	        	 exportCADCAMFiles();
	        	 // Cleared so that a second send of the same dialog does not export again.
	        	 m_isCadCamModule = false;  //reset for next time
	        	 m_isCadCamCaseSelected = false;
	         }
	     
	      int nSize = 0;
	      if (m_fileNames != null)
	      {
	        nSize = m_fileNames.length;
	        if (nSize < 1)
	        {
	       	 try
	       	 {
		       	JOptionPane.showMessageDialog(null, "No files to export?\r\n");   
	       	 }
	       	 catch (Exception ee)
	       	 {
	       		 ee.printStackTrace();
	       	 }
	      	       		return;
	        }
	        // Stops any new-case polling loop still running, since an upload is starting for the
	        // selected case.
	        m_bCaseCreated = true;
	        
	        mimeType = "image/jpeg";
	        m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        validate();	        
	        m_bStopSending = false;  //clear from abort
	       	m_bFilesSent = false;   //reset
	       	
       		bAllSentOK = true;   //assume so
       		bSentOK = false;
    		m_log.append("Sending #" + nSize + " files\r\n");
    		
       		for (i = 0; i < nSize; ++i)
       		{
       			bSentOK = true;   
       			m_bSendingThreadRunning = true;
       			m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
       			
       			// Checked before each file, so a cancel takes effect between files; the running
       			// upload is stopped through the task's cancel request instead.
       			if (m_bStopSending)  //stopped by user cancel
       			{
       				bAllSentOK = false;
       				break;
       			}
       			m_progressBar.setValue(0);
       			m_FileNameTemp = m_fileNames[i];
       			if (m_FileNameTemp == null)
       			{
       				m_log.append("File #" + i + " was not exported\r\n");
       				bAllSentOK = false;
       				continue;
       			}
       			File fexists = new File(m_FileNameTemp);
       			if (!fexists.exists())
       			{
       				m_log.append("File #" + i + " does not exist\r\n");
       				m_log.append("Name: " + m_FileNameTemp + "\r\n");
       				bAllSentOK = false;
       				continue;
       			}
				  // Every file writes the same response file, so it is read before the next upload
				  // starts.
				  final String responseFileName = DDXTools.createExportCasePath("DDX_case_file_replace_response.xml");
					Thread senderLocalThread = new Thread(new Runnable() {
			    		 public void run() {
			    			    m_ResCode = 100;         //initially 100 = continue (HTTP status code)
			    			 	m_taskProg = new TaskProgDDX();
			    				// A new task per file with its cancel flag cleared, since a former
			    				// cancel may have set it; this dialog is added as listener so the
			    				// bar follows the upload.
			    				m_taskProg.setCancelRequest(false);   //previous cancel may have set cancel to TRUE
			    		 		m_taskProg.execute();
			    				addChangeListerTask(m_taskProg);
			    				m_log.append("Sending started...\r\n");
			    				validate();
			    		 		m_ResCode = m_DDXServices.setCaseFileReplaceExt (m_labIDSelected, m_caseIDSelected, m_practiceIDSelected,
					     	 	m_FileNameTemp, "image/jpeg", responseFileName, m_taskProg);
			    		 }
			    	});
						senderLocalThread.start();
						boolean bIsAlive = senderLocalThread.isAlive();
						// Checks isAlive every 2 seconds, so the loop notices the end of each
						// upload up to 2 seconds late.
						while (bIsAlive)
						{
							try
							{
								Thread.sleep(2000);
							}
							catch (InterruptedException secondOnly){}
							
							bIsAlive = senderLocalThread.isAlive();
						}
							
        			// Anything but 200 fails the file, including the starting 100 left by an
        			// upload thread that ended without a result.
        			if (m_ResCode != 200)
        			{
        			   	System.out.println("DDX: Sent FAILED. HTTP response = " + m_ResCode);
        			   	bAllSentOK = false;
        			   	try
        			   	{
        			   		JOptionPane.showMessageDialog(null, "Failed to send. HTTP response code: " + m_ResCode + "\r\n");
        			   	}
        			   	catch (Exception ee)
        			   	{
        			   		ee.printStackTrace();
        			   	}
        			   	bSentOK = false;
        			}
        			if (bSentOK)  //send OK, check more though
        			{
	        			InputSource source = new InputSource(responseFileName);
	        			String value = DDXTools.evaluateFirstValue("//response/okay", source); //no error message
	        			if (value.isEmpty())
	        			{
	        				bAllSentOK = false;
	        				m_log.append("(ERROR) Response empty. Failed to send.\r\n");
	        				validate();
	        				try
	        			   	{
	        					File fresp = new File (responseFileName);
	        			   		JOptionPane.showMessageDialog(null, fresp.toString());
	        			   	}
	        			   	catch (Exception ee)
	        			   	{
	        			   		ee.printStackTrace();
	        			   	}
	        			}
	        			else  //no error message
	        			{
	        				// Log numbers are 1-based: index 0 is reported as file #1.
	        				numImg = i + 1;
	        				m_log.append("File #" + numImg + " sent OK.\r\n");
	        			}//else
        			}//if
        			else
        			{
        				numImg = i + 1;
        				m_log.append("File #" + numImg + " sent FAILED.\r\n");
        			}
        			validate();
       		}// for
       		// The package counts as sent even if some files failed, so onOK and onCancel no longer
       		// offer deletion; the files are deleted below in any case.
       		m_bSendingThreadRunning = false;
       		m_bFilesSent = true;
       		m_progressBar.setVisible(false);
       		m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
       		m_log.append("Get updated case info and update case table ('Upd date' column)...\r\n");
       		onCaseGet();   //update case info in table
       		m_log.append("OK.\r\n");
       		validate();
       		m_caseAddFilesButton.setEnabled(false);
       		
           	deleteImageFiles();  
           	
           	if (!bAllSentOK)
           	{
           		String infoMessage = "Error(s) occurred while your case files were received by DDX server. Please check the Log List!";
           		// UIManager.put changes the default OK label for all option panes created
           		// afterwards in the application, not only this message.
           		UIManager.put("OptionPane.okButtonText", "CONTINUE");
           		JOptionPane.showMessageDialog(null, 
           			    infoMessage, "UPLOAD NOT COMPLETE!", JOptionPane.WARNING_MESSAGE);
           	}
           	else
           	{
           		String infoMessage = "Your case was received by DDX server. Close this window to continue"; 
           		UIManager.put("OptionPane.okButtonText", "CONTINUE");
           		JOptionPane.showMessageDialog(null, 
           			    infoMessage, "UPLOAD COMPLETE", JOptionPane.INFORMATION_MESSAGE);
           	}
	      }
	      else
	      {
	    	  m_log.append("(ERROR) onCaseFileReplace: FileNames object NULL   \r\n");
	    	  validate();
	      }
	    } catch (Exception execp)
	    {
	   	 execp.printStackTrace();
	    }
	    finally 
	     {
	         resetEnvironment();  //reset environment
	         validate();
	         dispose();
	     }
        }//public void run()
       });//m_sendThread = new Thread
       m_sendThread.start();
   }
   
   /* Delete the files in 'm_fileNames' and the backup file of their names.
	*/
	private boolean deleteImageFiles()
	{
		boolean bRet = true;
		if (m_fileNames != null)
		{
	    int nSize = m_fileNames.length;
   	   	for (int i = 0; i < nSize; i++)
   	   	{
   	   		String fileName = m_fileNames[i];
   	   		if (fileName == null)
   	   			continue;
   	   		File f = new File(fileName);
   	   		if (f.exists())
   	   		{
   	   				if (!f.delete())
   	   				{
   	   					m_log.append("(Warning) Failed to delete image file " + fileName +"\r\n");
   	   					validate();
   	   					bRet = false;
   	   				}
   	   		}
   	   		else
   	   		{
   	   			m_log.append("(Warning) File not exists. Could not delete file: " + fileName +"\r\n");
   	   			validate();
   	   			bRet = false;
   	   		}
   	   	}//for (int i = 0; i < nSize; i++)
   	   	
   	   	//Delete image names file
        	File fImgs = new File(m_imageNamesBackupFile);
        	if (fImgs.exists())
        	{
        		if (!fImgs.delete())
        		{
        			m_log.append("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile +"\r\n");
        			validate();
        			bRet = false;
        		}
        	}
        	else
        	{
        		m_log.append("(Warning) Not exists. Failed to delete backup image names file: " + m_imageNamesBackupFile +"\r\n");
    			validate();
    			bRet = false;
        	}
		}//(m_fileNames != null)
		else
		{
			m_log.append("deleteImageFiles: FileNames object NULL.   \r\n");
			validate();
			bRet = false;
		}
   	   	return bRet;
	}
	
	public boolean isSendingThreadRunning()
	{
		return m_bSendingThreadRunning;
	}
   
	/**
	 * Subscribes this dialog to the task's property changes; propertyChange removes it again when
	 * progress reaches 100.
	 */
	public void addChangeListerTask (TaskProgDDX task)
	{
		task.addPropertyChangeListener (this);
	}
	
	/*
	 *Add progress change listener if not already added
	 */
	 public void addProgressChangeListener(IProgressChangeListener ccl) 
	  {
	   	// getListenerList returns class and listener entries in turn; comparing every entry with
	   	// equals finds an existing registration, so a listener is never added twice.
	   	Object[] listeners = m_EventListeners.getListenerList();
	   for (Object o: listeners) 
	   {
	        if(o.equals(ccl)) {
	            System.out.println("IProgressChangeListener:already a listener:" + ccl.getClass().getName());
	            return;
	        }
	    }
	    m_EventListeners.add(IProgressChangeListener.class, ccl);
	   }

	  protected void fireProgressChangeEvent(int type) {
	    try 
	    {
	    	ProgressChangeEvent changeEvent = new ProgressChangeEvent(this, type);
	        Object[] listeners = m_EventListeners.getListenerList();
	        // Walks the pairs from the end in steps of two, so with two listeners the array has
	        // length 4, i runs 2 then 0, and the later-added listener is told first. A throwing
	        // listener ends the walk, because the catch sits outside the loop.
	        for (int i = listeners.length-2; i >= 0; i -= 2) 
	        {
	            if (listeners[i] == IProgressChangeListener.class) {
	                ((IProgressChangeListener) listeners[i + 1]).progressChangeActionPerformed(changeEvent);
	            }
	        }
	    } 
	    catch (Throwable e) {
	        e.printStackTrace(System.out);
	    }
	  }
   
   /*
    *Get accounts
    */
   protected void onGetAccounts() 
   {	    
		m_log.append("Get accounts from DDX site.\r\n");
		validate();
		if (m_DDXServices == null)
		{
			m_log.append("DDX services not active. DDXServcices=null.\r\n");
			validate();
			return;
		}
		
		String fileName = DDXTools.createCasePath("Accounts.xml");
		int sc = m_DDXServices.getAccounts(fileName);
		if (sc != 200)
		{
			System.out.println("Accounts FAILED. HTTP response =" + sc);
			try 
	       	{
		       	JOptionPane.showMessageDialog(null, "HTTP response code: " + sc +"\r\n");   
	       	 }
	       	 catch (Exception ee)
	       	 {
	       		 ee.printStackTrace();
	       	 }
			return;
		}
		
		Serializer serializer;
		File source = null;
		try   //parse accounts from DDX
		{
			serializer = new Persister();
			source = new File(fileName);
			AccountsInfoXML accountInfo = serializer.read(AccountsInfoXML.class, source);
			if (!source.delete())
				System.out.println("Failed to delete file: " +fileName);
			
			String strInfo = "";
			if (accountInfo != null)
			{
				List<AccountXML> accountsList = accountInfo.getAccountList();
				// The previous list is emptied before being replaced, so anything still holding it
				// sees no accounts.
				if (m_accountsToShow != null)
					m_accountsToShow.clear();
				m_accountsToShow = new ArrayList<AccountXML>();
				if (accountsList != null)
					accountsList.listIterator();
				if (accountsList != null)
				{
					strInfo = ""; 
					int nSize = accountsList.size();
					if (nSize > 0)
					{
						AccountXML acc = null;
						for (int i = 0; i < nSize; i++)
						{
							acc = accountsList.get(i);
							m_accountsToShow.add(acc);
						}
						m_Accounts.setAccounts(m_accountsToShow);  //information about LABs
						return;  //success
					}
					else
						strInfo = "No LAB defined for this PRACTICE";
				}
				else
					strInfo = "Could not get account info list! No LAB yet added for this PRACTICE.";
			}
			else
			{
				strInfo = "( ERROR) Could not get account info!";			
			}
			//return info
			try 
	       	{
		      JOptionPane.showMessageDialog(null, strInfo);   
	       	 }
	       	 catch (Exception ee)
	       	 {
	       		 ee.printStackTrace();
	       	 }
		}
		catch (Exception eXML)
		{
			eXML.printStackTrace(); //(!)
			System.out.println("XML file parse error: DDX version conflict?.(TODO: Try to read key account data directly from XML file");
			m_log.append("XML file parse error: DDX version conflict? File not found? \r\n");
			validate();
			if (source != null)
			{
				if (!source.delete())
					System.out.println("Failed to delete file: " + fileName);
			}
		}
   }
   
   void intidlg(Frame owner)
   {
      getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
      setLocationRelativeTo(owner);
   }
   
   /**
    * During an upload the dialog is only hidden, so the send thread keeps running and disposes it
    * when it finishes. Otherwise unsent files trigger a delete question whose No answer keeps the
    * dialog open; then polling stops, state is reset and the dialog closes. Both wait dialogs are
    * released in either case.
    */
   @Override
   protected void onOK() 
   {
		if  (m_bSendingThreadRunning)  //sending thread running, only hide
		{
			this.setVisible(false);
		}
		else   //normal (default) close
		{
			if (m_fileNames != null)
			{
				if (!m_bFilesSent  && (m_fileNames.length > 0))   //add not completed
				{
					int ret = JOptionPane.showConfirmDialog(DDXSenderDlgCAD.this, ResImg.Q_DELETE_DDXSEND, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
					// OK_OPTION and YES_OPTION share the value 0, so this test accepts the Yes
					// answer of the YES_NO dialog.
					if (ret != JOptionPane.OK_OPTION)
						return;
					
					deleteImageFiles();  
				}
				else  //files were sent
				{
					//Delete image names file; token file already deleted if case created
		        	File fImgs = new File(m_imageNamesBackupFile);
		        	if (fImgs.exists())
		        	{
		        		if (!fImgs.delete())
		        		{
		        			m_log.append("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile +"\r\n");
		        			validate();
		        		}
		        	}
				}
			}//(m_fileNames != null)
			else   //no m_fileNames yet
			{
				//Delete image names file; token file already deleted if case created
			    File fImgs = new File(m_imageNamesBackupFile);
			    if (fImgs.exists())
			    {
			        if (!fImgs.delete())
			        {
			           m_log.append("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile +"\r\n");
			           validate();
			        }
			    }
			}
			m_bFilesSent = false;
			m_bCaseCreated = true;  //stops polling for a new case
			resetEnvironment();
			validate();
			dispose();
		}  //not sending thread
		
		if (m_caseWaitDialog != null)
		{
			  m_caseWaitDialog.dispose();  
			  m_caseWaitDialog = null;
		}
		if (m_waitDialog != null)
		{
			  m_waitDialog.dispose();  
			  m_waitDialog = null;
		}
   }

    /**
     * Stops any new-case polling, and during an upload asks for confirmation, requests
     * cancellation and waits 2 seconds on the event thread for the send loop to react. Unsent
     * files are offered for deletion, but unlike onOK a No answer still closes the dialog.
     */
    @Override
    protected void onCancel() 
    {
    	if (!m_bCaseCreated)   //stops polling for a new case
            	m_bCaseCreated = true;
      
    	if (m_bSendingThreadRunning)  //upload thread running
    	{
    		int ret = JOptionPane.showConfirmDialog(DDXSenderDlgCAD.this, ResImg.Q_CANCEL_DDXSEND, "", JOptionPane.YES_NO_OPTION);
    		if (ret != JOptionPane.OK_OPTION)
    			return;
    		m_log.append("Request to cancel  upload/download a file\r\n");
    		if (m_taskProg != null)
    			m_taskProg.setCancelRequest(true);
    		m_bStopSending = true; //stops the sending loop
    		try
    		{
    			Thread.sleep(2000);
    		}
    		catch(InterruptedException secondOnly)
    		{
    			
    		}
    	}
    	
    	if (m_fileNames != null)
		{
			if (!m_bFilesSent && (m_fileNames.length > 0))   //add not completed
			{
				int ret = JOptionPane.showConfirmDialog(DDXSenderDlgCAD.this, ResImg.Q_DELETE_DDXSEND, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.OK_OPTION)
					deleteImageFiles();  
			}
			m_bFilesSent = false;   //reset for next usage
		}
		resetEnvironment();
        validate();
        dispose();
   }
   
   /*
    *Reset sending state and case selection
    */
   protected void resetEnvironment()
   {
	   m_bSendingThreadRunning = false;
       m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
       m_caseAddFilesButton.setEnabled(false);
       
       if (m_progressBar != null)
           m_progressBar.setValue(0);
       
       m_caseIDSelected = m_Cases.getCaseID();
       m_Cases.DeselectCaseSelection();   //remove selection on table
       m_practiceIDSelected = "";
       m_labIDSelected = "";
	   
       m_cadcamSelectionPanel.setVisible(false);
   }

   @Override
   protected int getHelpCode() 
   {
      return 0;
   }
   
   /*
    *Add progress change listener if not already added
    */
   public void addListener(IProgressChangeListener listener) 
   {
	Object[] listeners = m_EventListeners.getListenerList();
	   for (Object o: listeners) 
	   {
	        if(o.equals(listener)) {
	            System.out.println("Accounts:"+"IADChangeListener:already a listener:" + listener.getClass().getName());
	            return;
	        }
	    }
	    m_EventListeners.add(IProgressChangeListener.class, listener);
   }

   /*
    *Case is selected in case table of Cases class
    */
	@Override
	public void ddxChangeActionPerformed(DDXChangeEvent event) {
		
		int id = event.getId();
		// Only Cases.CASE_SELECTED is acted on; Accounts.ACCOUNT_SELECTED and 2 are ignored.
		switch(id)
		{
		case Accounts.ACCOUNT_SELECTED:
			break;
		case 2:
			break;
		case Cases.CASE_SELECTED:  //case selected
			setSendFileButton();
  			break;
		}
		
	}//void ddxChangeActionPerformed(DDXChangeEvent event) 
	
	/**
	 * Loads the selection from Cases and checks it. An empty patient ID stops with an error. An
	 * OPEN status colours the ID field green, other states orange with a note. A different or
	 * "..." case patient ID falls back to names: both first and last name of the current patient
	 * must be contained, ignoring case. Example: case name "ALPHA, BETA" passes for first name
	 * Beta, last name Alpha. A failed check turns the field red, disables sending and clears the
	 * file list.
	 */
	private void setSendFileButton()
	{
		m_caseIDSelected = m_Cases.getCaseID();
		m_practiceIDSelected = m_Cases.getPracticeID();
		validate();
		m_labIDSelected = m_Cases.getLabID();
		m_patientID = m_Cases.getPatientID();
		String patientName = m_Cases.getPatientName();
		String caseStatus = m_Cases.getCaseStatus();
		//Case files can be sent only for the right patient
		String strPID = getPIDString();
		if (strPID.isEmpty())
		{
			m_log.append("(Error)ddxChangeAction,CASE_SELECTED:  Patient ID empty! \r\n");
			validate();
			try
		  	{
		  		JOptionPane.showMessageDialog(null, "ERROR: Patient ID is empty.\r\n");          		
		  	}
		  	catch (Exception ee)
		  	{
		  		ee.printStackTrace();
		  	}
			return;
		}
		boolean bCaseOpen = caseStatus.contains("OPEN");
		if (bCaseOpen)   //green means the DDX wants to get files
		{
			m_PatientIDField.setBackground(Color.GREEN);
		}
		else
		{
			m_PatientIDField.setBackground(Color.ORANGE);
			try
		  	{ 
		  		JOptionPane.showMessageDialog(null, "NOTE! Case is closed!\r\n");          		
		  	}
		  	catch (Exception ee)
		  	{
		  		ee.printStackTrace();
		  	}
		}
		String selCase = "Case# " + m_caseIDSelected + " of patient '" +
		     patientName + "'";
		
		//Check case selected belongs to current patient
		boolean bIsPatientOK = true;
		
		if (!strPID.isEmpty() && !m_patientID.isEmpty() && !m_patientID.equalsIgnoreCase(strPID))
		{
			bIsPatientOK = false;	
		}
		if (m_patientID.contentEquals("..."))
			bIsPatientOK = false;
		if (!bIsPatientOK)  //ID mismatch, check patient name
		{
			String caseFirstName = "";
			StringTokenizer tokenizerS = new StringTokenizer (patientName, ",");
			if (tokenizerS.hasMoreTokens())
				tokenizerS.nextToken();
			if (tokenizerS.hasMoreElements())
				caseFirstName = tokenizerS.nextToken();
			boolean bPatNameFirst = 
				patientName.toUpperCase().contains(m_curPatient.getFirstName().toUpperCase().trim());
			boolean bPatNameFamily = 
				patientName.toUpperCase().contains(m_curPatient.getLastName().toUpperCase().trim());
			
			if (!bPatNameFirst || !bPatNameFamily)
			{
		  		try
		  		{ 
		  			JOptionPane.showMessageDialog(null,                        		
		  				  "Selected case is not for current patient. Patient ID or/and name mismatch.\r\n" +
		  				  " Please, select another case or create a new case\r\n");    
		  		}
		  		catch (Exception ee)
		  		{
		  			ee.printStackTrace();
		  		}
		  		//set PatientID label color as red
		  		m_PatientIDField.setBackground(Color.RED);
		  		m_caseAddFilesButton.setEnabled(false);
		  			
		  		ArrayList<CaseFileXML> caseFiles = null;
		  		m_Cases.setCaseFiles(caseFiles);
		  		validate();
		  		return;                   
			}
		}
		m_PatientIDField.setBackground(Color.GREEN);
	  	
		// The case is re-read from the web before the button state is decided, so the table shows
		// its current dates.
		onCaseGet();  //update case info from web

		{
	    	// Sending is offered only for an unsent package with files or a 3oxz case, on an OPEN
	    	// case, and never while a send is still running.
	    	if (!m_bFilesSent && (m_nFilesNames > 0 || m_b3shapeCase) && bCaseOpen)   
	    	{
	    		if (!m_bSendingThreadRunning)   //not already started sending of files
	    		{
	    			for (int i = 0; i < m_ImageInfos.length; i++)
	    			{
	    				ImageInfo info = m_ImageInfos[i];
	    				if (info != null)
	    				{ 
	    					int size = info.getImageSize();
	    					if (size > 0)
	    						m_caseAddFilesButton.setEnabled(true);
	    				}
	    			}
	    			if (m_b3shapeCase)
	    				m_caseAddFilesButton.setEnabled(true);
	    		}
	    		else
	    		{
	    			m_log.append("Warning: Download/send process still running\r\n" +
	    		               " Wait until process ends, select case again => \r\n Add button is enabled\r\n");
	    			validate();
	    		}
	    	}
		}
     	validate();    	
	}
	
	/*
	 * Update selected row data and the send button state
	 */
	private void enableSendButton()
	{
		m_Cases.setSelectedCaseRowData();
		setSendFileButton();
	}
	
   /*
    *Patient ID given by ROMEXIS
    */
   private String getPIDString()
   {
	   if (m_curPatient == null) 
		   return "";
	   
       int nPID = RxSettings.getGN(52, 0);
       return m_curPatient.getDispID(nPID);
   }
   
  	private void setPIDString()
  	{
  		int nPID = RxSettings.getGN(52, 0);
  		m_strPID = m_curPatient.getDispID(nPID);
  	}
  	
  	/**
  	 * Refreshes the patient field from the current patient after it changed.
  	 */
  	public void setPIDLabel()
  	{
  		setPIDString();
  		m_PatientIDField.setText(m_strPID);
  	}
   
   /**
    * A different person ID resets the sent flag so the new patient's files are treated as unsent;
    * the first call skips the check because no patient is stored yet. The field is updated only
    * once the GUI exists.
    */
   public void setPatient(CPatient p)
   {
	   if (m_curPatient != null && (m_curPatient.getPersonID() != p.getPersonID()) )   
	   {
		   m_bFilesSent = false;  //new patient
	   }
	   m_curPatient = p;
	   if (m_PatientIDField != null)
	       m_PatientIDField.setText(getPIDString());
   } 
  
   /*
    *The worker threads validate too: the layout runs on the event thread, which may hold a text
    *field's lock while it waits for the tree lock that an outside validate holds
    */
   @Override
   public void validate()
   {
      // Off the event thread the layout is queued and this call returns at once, so layout changes
      // from workers are applied later.
      if (SwingUtilities.isEventDispatchThread())
         super.validate();
      else
         SwingUtilities.invokeLater(() -> super.validate());
   }

   /**
    * Each display clears the notes area, if present, and hides the log in small-Y mode.
    */
   @Override
   public void setVisible(boolean flag)
   {
      super.setVisible(flag);
      if (m_NotesTextArea != null)
		  m_NotesTextArea.setText("");
		  
      if (m_App != null && m_App.isInSmallYMode())
         setLogPanVisible(false);
   }
   
   /**
    * Shows or hides the log label and panel together; pack resizes the dialog to the new content.
    */
   private void setLogPanVisible(boolean visible)
   {
	   if (visible)
	   {
		   m_LoggingLabel.setVisible(true);
		   m_LogGBPanel.setVisible(true);
		   pack();
	   }
	   else
	   {
		   m_LoggingLabel.setVisible(false);
		   m_LogGBPanel.setVisible(false);
		   pack();
	   }
   }
   
   /*
    *Updates progress bar when bytes sent
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
	   if ("progress" == evt.getPropertyName())
	   {
		   int progress = (Integer) evt.getNewValue();
		   TaskProgDDX task = (TaskProgDDX) evt.getSource();
		   if (progress == 100)
		   {
			   task.removePropertyChangeListener(this);
		   }
		   else
		   {
			   m_progressBar.setValue(progress);
		   }
	   }
	   
   }
   
   /*
    * When advanced option button pressed
    */
   private void setAccountPanVisible(boolean visible)
   {
	   if (visible)
	   {
		   m_AdvOptExpButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
		   m_accountsGBPanel.setVisible(true);
		   pack();
	   }
	   else
	   {
		   m_AdvOptExpButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
		   m_accountsGBPanel.setVisible(false);
		   pack();
	   }
   }
   
   /**
    * Reads the new case from the NewCase.xml named by m_caseFileNameResponse, makes it the
    * selection and appends it to the stored list. The table is rebuilt sorted by add date, except
    * when the sort column is 0, and row 0 is selected so enableSendButton evaluates it. The
    * response file is deleted afterwards, and attached files are not sent automatically.
    */
   void updateTableModel()
   {
	   StringBuffer errMsg = new StringBuffer();
	   CCase cc = DDXTools.parseNewCase (m_caseFileNameResponse, errMsg);
	   if (cc == null) 
	   {
		   String msg = errMsg.toString();
		   m_log.append(msg);
		   validate();
		   return;
	   }
	   
	   m_caseIDSelected = cc.getCase_id();
	   m_labIDSelected = cc.getLab_id();
	   m_practiceIDSelected = cc.getPractice_id();
	   addCaseXML (cc);
	   
		if (m_caseXMLFile != null)
		{
			ArrayList<CaseXML> casesToShow = new ArrayList<CaseXML>();
			if (m_listCaseXML != null)
			{
				int nSize = m_listCaseXML.size();
				if (nSize > 0)
				{
					CaseXML caseXML = null;
					for (int i = 0; i < nSize; i++)
					{
						caseXML = m_listCaseXML.get(i);
						casesToShow.add(caseXML);
					}
					//(!)IMPORTANT: Set column where sorting to be done
				    int nSortCol = m_Cases.getTableModel().getSortCol(); 

			    	if (nSortCol == 0)
			    	{
			    		m_log.append("(PROBLEM on UpdateTableModel) Sort column = 0. Should be Add_date -1\r\n");
						validate(); 
			    	}
			    	else 
			    	{
		    			m_Cases.setSortColumn(m_Cases.getTableModel().getAddDate_ColNum());
			    	}
					m_Cases.setCases(casesToShow);
					m_Cases.setRowSelected(0);  //select first row
					enableSendButton();
					m_log.append("New Case #" + m_caseIDSelected + " updated on table model.\r\n");
					validate(); 
				}
				else
				{
					m_log.append("(ERROR on UpdateTableModel) No case in XML list.\r\n");
					validate(); 
				}
			}
			else
			{
				m_log.append("(ERROR on onCaseTranslateNew) No case list!?\r\n");
				validate();
			}
		}
		//delete temporary file 'm_caseFileNameResponse'
		File ff = new File (m_caseFileNameResponse);
		if (!ff.delete())
		{
			m_log.append("Could not delete file: " + m_caseFileNameResponse +"\r\n");
			validate();
		}
		
		m_log.append("************* NEW CASE => Files*********\r\n");
		if (m_fileNames != null)
		{
		    int nSize = m_fileNames.length;
		    if (nSize > 0)
			   m_log.append("Files attached, but they are NOT send automatically!\r\n");
		}
   }
   
   /**
    * Stand-alone harness: arguments give host, two keys and optionally proxy host and port; a port
    * that does not parse exits at once. The null application puts the dialog into test mode before
    * setTestEnv reads accounts and cases.
    */
   public static void main(String args[])
   {
	  String name = "[123 456 789. 0123";
	  name = name.replaceAll("\\s","");
	   
 	  DDXSenderDlgCAD dlg = new DDXSenderDlgCAD(null, null, null, null, "TEST", true, null);
      int nLen = args.length;
      if (nLen > 0)
      {
      	dlg.setTestHost(args[0]);
      	dlg.setTestKey1(args[1]);
      	dlg.setTestKey2(args[2]);
      	
      	//Proxy attributes ONLY if using PROXY
      	if (nLen > 3)
      	{
      		dlg.setTestProxy(args[3]);
      		try
      		{
      	        int nPort = Integer.parseInt(args[4]);
      			//parameter 5
      			dlg.setTestProxyPort(nPort);
      		}
      		catch (NumberFormatException ex)
      		{
      			System.out.println("Format error: argument 5  'proxy port' =" + args[4]);
      			System.exit(0);
      		}
      	}
      }
      
      dlg.setTestEnv();  //read accounts & cases
      
      Dimension dim = new Dimension(1024, 768);
      dlg.setMinimumSize(dim);
      dlg.setSize(dim);
      dlg.setVisible(true);
   }

}
