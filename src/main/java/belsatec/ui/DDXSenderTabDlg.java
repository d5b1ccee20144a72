/*
 * Lets the user pick or create a case for the current patient on a remote case service and upload
 * the patient's exported image files to it. When the dialog is shown with an application, a worker
 * thread reads accounts (onGetAccounts) and then up to ten pages of OPEN cases (readCasesFromWeb)
 * into m_Cases. Selecting a row raises a DDX change event, and setSendFileButton checks the
 * patient, refreshes the case (onCaseGet) and may enable SEND CASE. onCaseFileReplace then uploads
 * each file, refreshes the case, deletes the local files and disposes the dialog. Worker threads
 * and the event thread coordinate through the selected-ID fields and the m_bCaseCreated,
 * m_bSendingThreadRunning, m_bStopSending and m_bFilesSent flags.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;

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
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import romexis_laf.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

/**
 * dialog class for DDX interface
 *
 */
public class DDXSenderTabDlg extends RxDialog implements DDXChangeListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static String encPwd = "ENC_PASSWORD_PLACEHOLDER";

	/**
	 * Holds IProgressChangeListener registrations as class/listener pairs; addListener and
	 * addProgressChangeListener add to it and fireProgressChangeEvent walks it.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	private Frame m_Frame;
	private IRxApplication m_App;
	private JPanel m_BasePanel;
	/**
	 * Owns the accounts table on the Additional tab; this dialog is registered as its change
	 * listener.
	 */
	private Accounts m_Accounts;
	/**
	 * Null until onGetAccounts succeeds; readCasesFromWeb hands it to m_Cases, so accounts have to
	 * be read before cases.
	 */
	private ArrayList<AccountXML> m_accountsToShow = null;
	/**
	 * Pending-cases table model and panels; its selection (case, lab, practice, patient IDs) is
	 * what setSendFileButton copies into the selected-ID fields.
	 */
	private Cases m_Cases;
	private IDDXServices m_DDXServices;
	/**
	 * Preferred size of the log, notes and account text areas; also passed to the Accounts and
	 * Cases constructors.
	 */
	private Dimension m_TextAreaSize = new Dimension(100, 80);
	/**
	 * Preferred viewport size shared by the image table, its scroll pane and the Accounts and
	 * Cases tables.
	 */
	private Dimension m_TableSize = new Dimension(100, 100);

	private JButton m_AdvOptExpButton;
	private JPanel m_LogGBPanel;
	private JPanel m_accountsGBPanel;
	private JPanel m_caseNotesPan;
	private JPanel m_pendingCasesPanel;
	/** Log information panel - first collapsed */
	JTextArea m_log;
	private JLabel m_LoggingLabel;
	/**
	 * Notes of the selected case, filled by DDXTools.setNotesData in onCaseGet and cleared
	 * whenever a case is rejected or the state is reset.
	 */
	JTextArea m_notes;
	private JPanel m_selectedCasePanel;
	private JPanel m_filesOfCasePanel;
	private JTabbedPane m_tabPane;
	private JPanel m_panelSelection;
	static final int TAB_NEW_CASE = 0;
	static final int TAB_CASE_INFO = 1;
	static final int TAB_ADDITIONAL = 2;

	JButton m_btnTest;
	JButton m_btnUpdateSize;
	JButton m_DeleteButton;
	JButton m_ResentButton;

	JButton m_caseNewButton;
	JButton m_caseAddFilesButton;

	// Selected case information, Editable= disable
	RxTextField m_SelectCaseField = null;

	// Patient information, Editable= disable
	RxTextField m_PatientNameField = null; // Name of Patient
	RxTextField m_PatientIDField = null; // ID of Patient
	/**
	 * Patient ID string computed by setPIDString; when it is empty, case creation, case selection
	 * and the file backup in setFileNames stop early.
	 */
	private String m_strPID = "";

	/**
	 * Background thread that runs one whole upload in onCaseFileReplace.
	 */
	private Thread m_sendThread;
	private RxTextField m_reqLabID = null;

	/**
	 * Test connection settings, set from main's arguments and only used by setTestEnv to build a
	 * DDXServices directly.
	 */
	private String m_testHost;
	private String m_testProxy;
	private int m_testProxyPort;
	private String m_appTestKey;
	private String m_appTestPrvKey;

	/**
	 * True when the dialog was built without an application; then no service provider is looked up
	 * and nothing is read automatically when the dialog is shown.
	 */
	private boolean m_bUseAsTestApp = false;

	/**
	 * Shown only during uploads; values come from the task's "progress" events in propertyChange.
	 */
	JProgressBar m_progressBar;

	// Image preview panel
	JPanel m_ImagesPanel = null;
	JTextArea m_NotesTextArea = null;
	/**
	 * Five-column model matching m_NewCaseTableHeaders; setImageData replaces its rows in one
	 * call.
	 */
	private DefaultTableModel m_NewCaseTableModel;
	private String[] m_NewCaseTableHeaders = { RxText.L_IMAGE_TYPE, ResBase.L_SIZE + " (" + ResBase.L_KB + ")",
			ResBase.L_EXPOSURE_DATE, ResBase.L_UPDATED_DATE, ResBase.L_COMMENT };
	private JTable m_ImageTable;

	/**
	 * deleteImageFiles and setSendFileButton index this array with the same index as m_fileNames,
	 * so the two arrays are expected to be parallel.
	 */
	ImageInfo[] m_ImageInfos; // Array of images to be sent
	String[] m_fileNames;
	String m_strUserName;
	CPatient m_curPatient;
	boolean m_bLogged;

	/**
	 * Created lazily by readCasesFromWeb or addCaseXML and wraps m_listCaseXML as its case list.
	 */
	CaseInfoXML m_caseXMLFile = null;
	/**
	 * Every case known to the dialog: cleared before each web read, changed in place by
	 * replaceCaseXML and appended to by addCaseXML; the table is rebuilt from it.
	 */
	List<CaseXML> m_listCaseXML = null;

	String m_subDomainLAB;

	/**
	 * Random UUID for one new-case request; onCaseTranslateNew exchanges it for the created case
	 * and then sets it to null.
	 */
	String m_caseToken = null;
	/**
	 * The case, practice and lab IDs must all be non-empty before the SEND CASE handler starts an
	 * upload; resetEnvironment empties practice and lab to block sending.
	 */
	String m_caseIDSelected = ""; // Enabled for sending
	String m_FileNameTemp = "";
	String m_practiceIDSelected = ""; // Enabled for sending
	String m_patientNameSelected = "";
	String m_labIDSelected = ""; // Sending selected
	/**
	 * Written by the per-file upload thread and read by the sending thread after that thread ends;
	 * it is preset to 100, so any value other than 200 counts as a failure.
	 */
	int m_ResCode;
	/**
	 * Patient ID stored on the selected case; used in onCaseGet's response file name and compared
	 * with m_strPID in setSendFileButton.
	 */
	String m_patientID = "";
	// Numbers of files received from user
	int m_nFilesNames = 0;

	// Case token backup file
	String m_tokenBackupFile = "Backup";
	// File holding the paths of the images to be sent
	String m_imageNamesBackupFile = "";

	/**
	 * Path of the last response file; onCaseTranslateNew writes it, updateTableModel parses and
	 * deletes it, and onCaseGet reuses the field for its own file.
	 */
	String m_caseFileNameResponse = "";

	/**
	 * Loop condition of the new-case polling thread; set true by a successful token translation,
	 * by onOK, onCancel and onCaseFileReplace, which all stop the polling.
	 */
	volatile boolean m_bCaseCreated = false;
	boolean m_bFilesSent = false; // Become true when sending files has finished

	// For stopping/cancelling sending process
	boolean m_bSendingThreadRunning = false;
	/**
	 * Checked before each file in the upload loop; onCancel sets it, so the loop stops at the next
	 * file rather than mid-file.
	 */
	volatile boolean m_bStopSending = false;
	/**
	 * Progress task of the file currently being uploaded; onCancel sets its cancel request so the
	 * running upload call can stop.
	 */
	TaskProgDDX m_taskProg = null;

	/**
	 * Panel holding the SEND CASE button, built by createSendPanel.
	 */
	JPanel m_SendPanel = null;

	// Shown while waiting for a new case created in the web browser
	private JDialog m_caseWaitDialog = null;
	// Shown while reading the case list
	private JDialog m_waitDialog = null;

	/**
	 * Constructor
	 *
	 * @param app
	 *            application, null when used as test application
	 * @param frameOwner
	 *            owner frame
	 * @param title
	 *            dialog title
	 * @param modal
	 *            modality of the dialog
	 */
	public DDXSenderTabDlg(IRxApplication app, Frame frameOwner, String title, boolean modal) {
		super(frameOwner, title, modal);

		m_Frame = frameOwner;
		// The window's close control does not dispose the dialog by itself; closing goes through
		// the dialog's OK and Cancel handling.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		m_App = app;
		m_caseWaitDialog = null;
		m_waitDialog = null;

		// With an application, the current patient comes from it; without one, a fixed test
		// patient is built so the dialog can run standalone.
		if (m_App != null) {
			m_curPatient = m_App.getCurrentPatient();
		} else {
			Person tempPerson = new Person();
			tempPerson.setFirstName("FirstName");
			tempPerson.setLastName("DDXTest");
			tempPerson.setPersonID(98765);
			tempPerson.setExternalID("98765");
			Address addr = new Address();
			addr.setCity("Helsinki");
			m_curPatient = new CPatient(tempPerson, addr);
		}

		// Needs m_curPatient set first; it must also run before createGUI, because
		// createCaseImagesPanel shows m_strPID in the patient field.
		setPIDString(); // Patient ID to be used, selected from configuration
						// file

		m_Accounts = new Accounts(m_TableSize, m_TextAreaSize);
		// Events from both models reach ddxChangeActionPerformed; only Cases.CASE_SELECTED is
		// acted on.
		m_Accounts.addDDXChangeListener(this);

		m_Cases = new Cases(m_TableSize, m_TextAreaSize);
		m_Cases.addDDXChangeListener(this);

		if (app != null) {
			// The remote service comes from the application's service provider; in test mode it
			// stays null until setTestEnv creates one.
			m_DDXServices = (IDDXServices) app.getServiceProvider(IDDXServices.class);
		} else {
			// used as test application
			m_bUseAsTestApp = true;
		}

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		// Builds every panel; the fields used by the event handlers (m_log, m_caseAddFilesButton,
		// m_SelectCaseField, m_notes) exist only after this call.
		createGUI();

		if (!m_bUseAsTestApp) {
			// Runs on every show, so each time the dialog becomes visible the accounts and OPEN
			// cases are read again.
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					// Accounts and cases are read from web when the dialog is
					// shown; a non-modal wait dialog is displayed meanwhile
					SwingUtilities.invokeLater(() -> {
						setAlwaysOnTop(false);
						JOptionPane caseWaitOption = new JOptionPane("... Please wait, reading cases ...",
								JOptionPane.PLAIN_MESSAGE);
						// The wait dialog is non-modal and has its buttons hidden, so it cannot be
						// dismissed by the user and code closes it when reading ends.
						m_waitDialog = caseWaitOption.createDialog(DDXSenderTabDlg.this, "Read OPEN web case list");
						m_waitDialog.setModal(false);
						m_waitDialog.setFocusable(false);
						hideButtons(m_waitDialog.getContentPane());
						m_waitDialog.setVisible(true);
						m_waitDialog.setAlwaysOnTop(false);
						// Network reads run off the event thread; accounts come first because
						// readCasesFromWeb passes m_accountsToShow to m_Cases.
						final Thread getCasesThr = new Thread() {
							public void run() {
								onGetAccounts(); // Information for lab 'short
													// name' now available
								if (!readCasesFromWeb()) {
									SwingUtilities.invokeLater(() -> {
										appendToLog("FAILED to read Web cases!\r\n");
										JOptionPane errorOption = new JOptionPane(
												"FAILED to read Web cases. Use local cases.",
												JOptionPane.INFORMATION_MESSAGE);
										JDialog errorDialog = errorOption.createDialog(DDXSenderTabDlg.this,
												"Web Cases");
										errorDialog.setModal(true);
										errorDialog.setVisible(true);
									});
								}
								// Closes the wait dialog on the event thread whether the case read
								// succeeded or failed.
								SwingUtilities.invokeLater(() -> {
									if (m_waitDialog != null) {
										m_waitDialog.setVisible(false);
										m_waitDialog = null;
									}
								});
							}
						};
						getCasesThr.start();
					});
				}
			});
		}
		setLocationRelativeTo(DDXSenderTabDlg.this);
	}

	private void appendToLog(String msg) {
		// Posts to the event thread, so worker threads can log through it; several methods append
		// to m_log directly instead.
		SwingUtilities.invokeLater(() -> {
			m_log.append(msg);
			validate();
		});
	}

	/**
	 * Read cases from Web
	 */
	private boolean readCasesFromWeb() {

		// Result flag: true once any page parses or any case is collected; stays false on a
		// first-page HTTP failure.
		boolean bRet = false;

		// Cases are linked to the account list before they are loaded; without accounts only a log
		// line is written and reading continues.
		if (m_accountsToShow != null) {
			m_Cases.setAccounts(m_accountsToShow);
		} else {
			appendToLog("No accounts. Accounts should be read before cases? Or no accounts set?\r\n");
		}
		// Three states: no case file yet (create file and empty list), a file without a list (log
		// only), or an existing list that is emptied so the pages rebuild it.
		if (m_caseXMLFile == null) {
			m_caseXMLFile = new CaseInfoXML();

			m_listCaseXML = new ArrayList<>();
			m_caseXMLFile.setCaseList(m_listCaseXML);
		} else if (m_listCaseXML == null) {
			appendToLog("(PROBLEM) No XML case list (listCaseXML)\r\n");
		} else {
			try {
				m_listCaseXML.clear();
			} catch (UnsupportedOperationException ex) {
				appendToLog("(PROBLEM UnsupportedOperationException) Could not reset all object in List<XML>\r\n");
			}
		}

		appendToLog("Read DDX cases having OPEN status.\r\n");

		// Every page is written to the same response file, overwriting the previous page.
		final String responseFileName = DDXTools.createCasePath("BulkCasesWeb.xml");

		String statusText = "OPEN";
		String strPage;
		int page = 1;
		int sc = 0;

		// Cases are read page by page
		ArrayList<CaseXML> casesToShow = new ArrayList<>();
		boolean bCaseFound = true;

		// Repeats while the request returns 200 and the last page held cases. A first-page failure
		// returns false at once; a later failure ends the loop and keeps the pages already read,
		// e.g. pages 1 and 2 OK and page 3 returning 500 shows the cases of pages 1 and 2.
		do {
			strPage = Integer.toString(page);
			sc = m_DDXServices.getCasesGetPractice(statusText, strPage, responseFileName);

			if (sc != 200) {
				appendToLog("FAILED. HTTP response code=" + sc + ". Page= " + page + "\r\n");
				if (page == 1) {
					setCursor(Cursor.getDefaultCursor());
					return false;
				}
			} else {
				InputSource source = new InputSource(responseFileName);

				// Only the first matching value is read, which is enough to tell an error reply
				// from an empty or non-empty page.
				String error = DDXTools.evaluateFirstValue("//response/error", source);
				String firstcaseID = DDXTools.evaluateFirstValue("//response/cases/case/id", source);

				if (!error.isEmpty()) {
					System.out.println("Error: " + error);
					String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
					appendToLog("Error_message: " + error_message);
					bCaseFound = false;
				} else if (firstcaseID.isEmpty()) {
					bCaseFound = false;
				} else {
					StringBuffer errMsg = new StringBuffer();
					// Both lists are passed to the parser; a false result only logs errMsg and the
					// next page is still requested.
					bRet = DDXTools.parseCasesBulkXMLFile(responseFileName, casesToShow, m_listCaseXML, errMsg);
					if (!bRet) {
						String errMessage = errMsg.toString();
						appendToLog(errMessage);
					}
				}

				// The page number only advances after a 200 reply, so at most ten pages are read:
				// after page 10 is handled, page becomes 11 and the loop stops.
				if (++page > 10) {
					// Limit number of pages to read
					bCaseFound = false;
				}
			}
		} while (sc == 200 && bCaseFound);

		// The table update runs on the event thread; selecting row 0 and calling enableSendButton
		// runs the same patient checks as a user selection.
		if (!casesToShow.isEmpty()) {
			SwingUtilities.invokeLater(() -> {
				m_Cases.clearTable();
				m_Cases.setCases(casesToShow);
				m_Cases.setRowSelected(0);
				enableSendButton(); // enable 'send to DDX' button for case
									// selected
			});
			bRet = true;
		} else {
			// no OPEN cases found
			SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(DDXSenderTabDlg.this, "No OPEN case(s) found", "DDX Note",
						JOptionPane.ERROR_MESSAGE);
			});
		}

		return bRet;
	}

	/**
	 * Finds the position for a case among the cases by its add date
	 *
	 * @param casesToShow
	 * @param ddxcase
	 * @return index found, -1 if past the end of the list
	 */
	@SuppressWarnings("unused")
	private int FindCaseSlot(ArrayList<CaseXML> casesToShow, CaseXML ddxcase) {

		// indexFound ends as the 1-based position of the last entry whose add date sorts after the
		// new case's date, or 0 if there is none. Comparison is by string, so dates must be in a
		// text form that sorts in date order.
		int indexFound = 0;
		int index = 0;

		String caseAddDate = ddxcase.getAdd_date().trim();

		// Example with list dates "C","B","A": new "B" beats only "C" and gives 1; new "A" gives
		// 2; new "0" gives 3, which fails the size check below and becomes -1.
		for (CaseXML caseInList : casesToShow) {
			index++;
			String caseAddDateInList = caseInList.getAdd_date().trim();
			if (caseAddDate.compareTo(caseAddDateInList) < 0) {
				indexFound = index;
			}
		}
		if (indexFound + 1 > casesToShow.size()) {
			indexFound = -1;
		}

		return indexFound;
	}

	/**
	 * Compares the case ID against the CaseXML items in the list. If the case
	 * ID is found, update date and cancelled date are compared. If the DDX case
	 * has been modified, then the item in the XML list is changed.
	 *
	 * @param cc
	 *            DDX case
	 * @param IDCheck
	 *            do check about ID only => case ID should not exist in case
	 *            table
	 */
	private boolean replaceCaseXML(CCase cc, boolean IDCheck) {
		boolean bUpdate = false;

		// The list is searched linearly; IDs are matched case-insensitively and only the first
		// match is handled.
		int nCases = m_listCaseXML.size();

		// An empty list is only logged; the loop then does nothing and the method returns false.
		if (nCases < 1) {
			m_log.append("(ERROR) No cases in list!\r\n");
			validate();
		}

		CaseXML caseXML = null;
		for (int i = 0; i < nCases; i++) {
			caseXML = m_listCaseXML.get(i);
			String xmlCaseID = caseXML.getCase_id();

			if (xmlCaseID.compareToIgnoreCase(cc.getCase_id()) == 0) {
				// In ID-only mode a match means the case is already known, and true is returned
				// without changing anything.
				if (IDCheck) {
					// Case already handled
					m_log.append("Case # " + xmlCaseID + " already exists.\r\n");
					validate();
					return true;
				}

				// A changed update date or cancelled date marks the entry for update.
				String xmlDate = caseXML.getUpdate_date();
				if (xmlDate.compareToIgnoreCase(cc.getUpdate_date()) != 0) {
					bUpdate = true;
				}

				xmlDate = caseXML.getCancelled_date();
				if (xmlDate.compareToIgnoreCase(cc.getCancelled_date()) != 0) {
					bUpdate = true;
				}
				String xmlExtID = caseXML.getPatient_external_id();

				// A "..." external ID is only logged and does not by itself force an update.
				if (xmlExtID.contains("...")) {
					m_log.append("(ERROR) PatientID/Chart ID in DDX cloud is empty/unknown "
							+ "in case XML file!\r\n");
				}
				// A missing, empty or "..." patient name forces an update so the name from the
				// service replaces it.
				String xmlPatName = caseXML.getPatient_name();
				if (xmlPatName == null) {
					m_log.append("(WARNING) Patient name not found in case XML file. "
							+ "Update file and table!\r\n");
					validate();
					bUpdate = true;
				} else {
					if (xmlPatName.isEmpty()) {
						m_log.append("(WARNING) Patient name is unknown in case XML file. "
								+ "Update file and table!\r\n");
						validate();
						bUpdate = true;
					} else if (xmlPatName.contains("...")) {
						m_log.append("(WARNING) Patient name is unknown in case XML file. "
								+ "Update file and table!\r\n");
						validate();
						bUpdate = true;
					}
				}

				// On update every field is copied from cc, so the list entry then mirrors the
				// service's view of the case.
				if (bUpdate) {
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
				// Returns true only when a matching entry was rewritten (or, in ID-only mode,
				// found); no match returns false.
				break; // The case handled above
			}
		}

		return bUpdate;
	}

	/**
	 * Add Case to XML (table Cases)
	 *
	 * @param cc
	 *            case to be added
	 * @return true
	 */
	private boolean addCaseXML(CCase cc) {
		// Returns true in every path; the case is appended with no duplicate check, so callers
		// decide whether it is new.
		boolean bRet = true;

		if (m_caseXMLFile == null) {
			m_caseXMLFile = new CaseInfoXML();

			m_listCaseXML = new ArrayList<>();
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

		// Appended at the end; updateTableModel orders the table afterwards by sorting on the
		// add-date column.
		m_listCaseXML.add(caseXML); // The case to XML list; add to table later

		return bRet;
	}

	private void createGUI() {
		// Vertical panel that holds the tab pane and fills the content pane.
		m_panelSelection = PanelFactory.createEmptyPanel(1);
		m_panelSelection.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_panelSelection.setEnabled(true);

		m_tabPane = new JTabbedPane();

		// First page of tab
		createBasePanel();
		m_tabPane.add(m_BasePanel, "Send Case");
		m_tabPane.setEnabledAt(0, true);

		// Must be built after createBasePanel, because it adds m_selectedCasePanel; AWT removes a
		// component from its old parent when added to a new one, so that panel ends up on the
		// Additional tab.
		JPanel additionalTabPan = createAdditionalTabPanel();
		m_tabPane.add(additionalTabPan, "Additional");

		m_panelSelection.add(m_tabPane);

		getContentPane().add(m_panelSelection);

		// m_ButtonOK and m_ButtonCancel are used right after this call, so it has to come first.
		addOkCancelPanel();
		m_ButtonOK.setVisible(true);
		// OK acts as Close; onOK decides whether that hides the dialog or disposes it.
		m_ButtonOK.setText(ResImg.L_CLOSE);
		m_ButtonCancel.setText(ResImg.L_CANCEL);

		// Cancel is shown only while sending
		m_ButtonCancel.setVisible(false);

		// Set standard size
		Dimension dim = new Dimension();
		// 1024x768 is set as both minimum and preferred size before pack, so pack never makes the
		// dialog smaller than this.
		dim.setSize(1024, 768);
		getContentPane().setMinimumSize(dim);
		getContentPane().setPreferredSize(dim);
		this.pack();
		this.validate();
	}

	/**
	 * Used by main application to set window title
	 *
	 * @param title
	 *            to set
	 */
	public void setWindowTitle(String title) {
		setTitle(title);
	}

	/**
	 * Create panel with the 'SEND CASE' button
	 *
	 * @return
	 */
	private JPanel createSendPanel() {
		final JPanel basePanel = PanelFactory.createEmptyPanel(0);

		JPanel sendPanel = PanelFactory.createEmptyPanel(1);
		m_caseAddFilesButton = new JButton("SEND CASE");
		// Checks run in order: a complete case selection first, then at least one file from
		// setFileNames; only then does the upload start.
		m_caseAddFilesButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_practiceIDSelected.isEmpty() || m_caseIDSelected.isEmpty() || m_labIDSelected.isEmpty()) {
					appendToLog("No case selected!\r\n Practice ID, case ID or lab ID empty!");
					return;
				}

				// m_nFilesNames is the length of the last array accepted by setFileNames, so 0
				// means no files were ever given.
				if (m_nFilesNames < 1) {
					appendToLog("No Romexis files to be added!\r\n");
					try {
						JOptionPane.showMessageDialog(DDXSenderTabDlg.this, "No files to export?\r\n");
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					return;
				}

				onCaseFileReplace();
			}
		});

		// Starts disabled; setSendFileButton enables it only for an open case of the current
		// patient with at least one image of non-zero size.
		m_caseAddFilesButton.setEnabled(false);

		sendPanel.add(PanelFactory.createFillerY(30));
		sendPanel.add(m_caseAddFilesButton);

		basePanel.add(PanelFactory.createFillerX(120));

		basePanel.add(sendPanel);

		return basePanel;
	}

	/**
	 * Create base panel - only visible component without "Advanced Options panel"
	 */
	private void createBasePanel() {
		// Icon of the collapsed Advanced Options button.
		final Icon expandIcon = ResUI.loadImageIcon("i_arrow_down_primary.png", true);
		m_BasePanel = PanelFactory.createEmptyPanel(1);
		m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));

		JPanel createNewCasePanel = createNewCasePanel();
		m_BasePanel.add(PanelFactory.createFillerY(30));
		m_BasePanel.add(createNewCasePanel);

		m_BasePanel.add(PanelFactory.createSeparatorY());

		JPanel imagesPanel = createCaseImagesPanel();
		m_BasePanel.add(imagesPanel);

		m_BasePanel.add(PanelFactory.createSeparatorY());

		JPanel infoPanel = PanelFactory.createEmptyPanel(1);
		JLabel mess1 = new JLabel();
		mess1.setText("After completing the DDX prescription on the DDX portal, select the case for the patient below in Pending Cases.");

		JLabel mess2 = new JLabel();
		mess2.setText("If CAD/CAM case choose first the file type to send, finally select Send Case.");
		infoPanel.add(mess1);
		infoPanel.add(mess2);

		m_BasePanel.add(infoPanel);
		m_BasePanel.add(PanelFactory.createFillerY(20));

		JLabel casesLabel = new JLabel(ResImg.L_DDXCasesLabel);

		casesLabel.setOpaque(false);
		casesLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));

		m_BasePanel.add(casesLabel);

		// Table of pending cases; its selection raises the CASE_SELECTED event handled by
		// ddxChangeActionPerformed.
		m_pendingCasesPanel = createPendingCasesPanel();
		m_BasePanel.add(m_pendingCasesPanel);

		// Selected case
		m_BasePanel.add(PanelFactory.createFillerY(10));
		m_selectedCasePanel = PanelFactory.createEmptyPanel(0);

		JLabel selectLabel = new JLabel(ResBase.L_DDX_SELECTED_CASE);

		// 60 = length of name
		m_SelectCaseField = new RxTextField(60, 0);
		m_SelectCaseField.setMaxLength(59);
		m_SelectCaseField.setEditable(false);

		m_selectedCasePanel.add(selectLabel);
		m_selectedCasePanel.add(PanelFactory.createFillerX(10));
		m_selectedCasePanel.add(m_SelectCaseField);

		m_selectedCasePanel.setVisible(true);
		m_BasePanel.add(m_selectedCasePanel);

		m_BasePanel.add(PanelFactory.createFillerY(10));
		m_SendPanel = createSendPanel();
		m_BasePanel.add(m_SendPanel);

		m_SendPanel.setVisible(true);

		// Advanced options of log
		m_AdvOptExpButton = new JButton(expandIcon);
		m_AdvOptExpButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE);
		m_AdvOptExpButton.setOpaque(false);

		JLabel advLabel = new JLabel("Advanced Options");
		advLabel.setOpaque(false);
		advLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));

		JPanel expAdvOptPanel = PanelFactory.createEmptyPanel(0);
		expAdvOptPanel.setOpaque(false);

		expAdvOptPanel.add(advLabel);
		expAdvOptPanel.add(m_AdvOptExpButton);
		m_BasePanel.add(expAdvOptPanel);

		// The log starts hidden; messages are still appended while hidden and show once the panel
		// is expanded.
		m_LogGBPanel = createLogPanel();
		m_LogGBPanel.setVisible(false);

		m_LoggingLabel = new JLabel("Logging");
		m_LoggingLabel.setOpaque(false);
		m_LoggingLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		m_LoggingLabel.setVisible(false);
		m_BasePanel.add(m_LoggingLabel);
		m_BasePanel.add(m_LogGBPanel);

		// Events
		m_AdvOptExpButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles based on the panel's current visibility, so repeated clicks alternate
				// open and closed.
				if (m_LogGBPanel.isVisible()) {
					setLogPanVisible(false);
				} else {
					setLogPanVisible(true);
				}
			}
		});
	} // BasePanel

	private void setAccountPanVisible(boolean visible) {
		// Swaps the arrow icon and re-packs so the dialog resizes to the shown or hidden accounts
		// panel.
		if (visible) {
			m_AdvOptExpButton.setIcon(ResImg.loadIcon("i_expand_up.png"));
			m_accountsGBPanel.setVisible(true);
			this.pack();
		} else {
			m_AdvOptExpButton.setIcon(ResImg.loadIcon("i_expand_down.png"));
			m_accountsGBPanel.setVisible(false);
			this.pack();
		}
	}

	/**
	 * Create New Case panel
	 *
	 * @return
	 */
	private JPanel createNewCasePanel() {
		final JPanel basePanel = PanelFactory.createEmptyPanel(0);

		JPanel buttPanel = PanelFactory.createEmptyPanel(1);
		m_caseNewButton = new JButton(ResBase.L_DDX_NEW_CASE_BUT);
		buttPanel.add(m_caseNewButton);

		m_caseNewButton.addActionListener(new ActionListener() {

			// Clearing the flag first is what lets the polling loop in onCreateNewCase run; a
			// leftover true value would end it at once.
			@Override
			public void actionPerformed(ActionEvent e) {
				m_bCaseCreated = false;
				onCreateNewCase();
			}
		});

		JPanel notePanel = PanelFactory.createEmptyPanel(1);
		JLabel mess1 = new JLabel();
		mess1.setText("After selecting CREATE DDX RX a new window will open. Complete the DDX prescription form for the chosen Lab.  ");

		JLabel mess2 = new JLabel();
		mess2.setText("Return to this window to send the case files to DDX.");
		notePanel.add(mess1);
		notePanel.add(mess2);

		basePanel.add(buttPanel);

		basePanel.add(PanelFactory.createFillerX(50));
		basePanel.add(notePanel);

		return basePanel;
	}

	private JPanel createCaseImagesPanel() {
		final JPanel basePanel = PanelFactory.createEmptyPanel(1);

		// Patient
		JPanel patientPanel = PanelFactory.createEmptyPanel(0);
		JLabel patientLabel = new JLabel(ResBase.L_PATIENT);
		patientPanel.add(patientLabel);
		patientPanel.add(PanelFactory.createFillerX(20));

		m_PatientIDField = new RxTextField(40, 0);
		m_PatientIDField.setEditable(false);

		// Shows m_strPID as computed by setPIDString in the constructor; setPIDLabel refreshes it
		// later.
		String strPatientID = getPIDString();
		m_PatientIDField.setText(strPatientID);

		patientPanel.add(m_PatientIDField);

		basePanel.add(patientPanel);

		basePanel.add(PanelFactory.createFillerY(10));

		JLabel casesLabel = new JLabel(ResImg.L_DDXCaseFiles);
		casesLabel.setOpaque(false);
		casesLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		basePanel.add(casesLabel);

		m_ImagesPanel = PanelFactory.createEmptyPanel(1);
		m_ImagesPanel.setCursor(null);

		// The table starts with no rows; setImageData supplies them.
		String[][] data = new String[0][5];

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

		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				System.out.println("Image selected ");
			}
		};

		m_ImageTable.addMouseListener(mouseListener);
		basePanel.add(m_ImagesPanel);
		basePanel.add(PanelFactory.createSeparatorY());

		// Range 0 to 100 matches the percentage reported by the upload task's "progress" property.
		m_progressBar = new JProgressBar(0, 100);
		m_progressBar.setValue(0);
		m_progressBar.setStringPainted(true);
		m_progressBar.setForeground(Color.RED);
		m_progressBar.setAlignmentX(Component.LEFT_ALIGNMENT); // horizontal:
																// left
		m_progressBar.setAlignmentY(Component.TOP_ALIGNMENT);
		basePanel.add(m_progressBar);
		// Hidden until onCaseFileReplace starts an upload.
		m_progressBar.setVisible(false);
		return basePanel;
	}

	private JPanel createLogPanel() {
		final JPanel logGBPanel = PanelFactory.createEmptyPanel(1);

		// Log text area, 15 rows by 40 columns, inside a scroll pane with the shared text-area
		// size.
		m_log = new JTextArea(15, 40);
		m_log.setEditable(false);
		JScrollPane js = new JScrollPane();
		js.getViewport().add(m_log);

		js.setPreferredSize(m_TextAreaSize);
		logGBPanel.add(js);

		return logGBPanel;
	}

	private JPanel createAdditionalTabPanel() {
		final JPanel additionalPanel = PanelFactory.createEmptyPanel(1);
		additionalPanel.setBorder(PanelFactory.createFillerBorder(5));
		additionalPanel.add(m_selectedCasePanel);

		additionalPanel.add(PanelFactory.createFillerY(10));

		m_caseNotesPan = createCaseNotesPanel();
		m_caseNotesPan.setVisible(true);
		additionalPanel.add(m_caseNotesPan);

		additionalPanel.add(PanelFactory.createFillerY(30));

		m_filesOfCasePanel = createCaseFileInfoPanel();
		m_filesOfCasePanel.setVisible(true);
		additionalPanel.add(m_filesOfCasePanel);

		additionalPanel.add(PanelFactory.createFillerY(30));

		// The accounts panel is built by m_Accounts itself, which also fills it in onGetAccounts.
		m_accountsGBPanel = createAccountsPanel();
		m_accountsGBPanel.setVisible(true);
		additionalPanel.add(m_accountsGBPanel);

		return additionalPanel;
	}

	private JPanel createCaseNotesPanel() {
		final JPanel notesPanel = PanelFactory.createEmptyPanel(1);
		JLabel caseInfoLabel = new JLabel("Selected Case Notes");
		caseInfoLabel.setOpaque(false);
		caseInfoLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
		notesPanel.add(caseInfoLabel);

		m_notes = new JTextArea(15, 40);
		// Notes start hidden; onCaseGet and resetEnvironment hide them again.
		m_notes.setVisible(false);
		m_notes.setEditable(false);

		JScrollPane js = new JScrollPane();
		js.getViewport().add(m_notes);
		js.setPreferredSize(m_TextAreaSize);
		notesPanel.add(js);

		return notesPanel;
	}

	/**
	 * Accounts panel, as in class Accounts
	 *
	 * @return
	 */
	private JPanel createAccountsPanel() {
		// Delegates to the Accounts model, which keeps its own table and panel.
		return m_Accounts.createAccountsPanel();
	}

	private JPanel createPendingCasesPanel() {
		return m_Cases.createCasesPanel();
	}

	/**
	 * Files of the selected case
	 *
	 * @return
	 */
	private JPanel createCaseFileInfoPanel() {
		// Shows the files of the selected case; setSendFileButton clears it with null on a patient
		// mismatch.
		return m_Cases.createCaseInfoPanel();
	}

	/**
	 *
	 * @param host
	 */
	public void setTestHost(String host) {
		m_testHost = host;
	}

	/**
	 *
	 * @param key
	 */
	public void setTestKey1(String key) {
		m_appTestKey = key;
	}

	/**
	 *
	 * @param key
	 */
	public void setTestKey2(String key) {
		m_appTestPrvKey = key;
	}

	public void setTestProxy(String host) {
		m_testProxy = host;
	}

	public void setTestProxyPort(int port) {
		m_testProxyPort = port;
	}

	/**
	 * To be called by test application
	 */
	public void setTestEnv() {
		// Builds the service from the test settings, then reads accounts and cases synchronously
		// on the calling thread, in the same order as the on-show reader.
		m_DDXServices = new DDXServices(m_testHost, m_appTestKey, m_appTestPrvKey, m_testProxy, m_testProxyPort);
		onGetAccounts();
		readCasesFromWeb();
	}

	/**
	 * Set images to be uploaded to DDX cloud
	 *
	 * @param fileNames
	 *            to upload
	 */
	public void setFileNames(String[] fileNames) {
		// A null array is only logged; earlier file names stay in place.
		if (fileNames == null) {
			m_log.append("(ERROR) setFileNames() - 'fileNames' = null \r\n");
			validate();
			return;
		}

		// While a send runs, the new names are not taken and the backup file is left as it is.
		if( m_bSendingThreadRunning ) {
			m_log.append("(WARNING) Adding/downloading file(s) still running!\r\n");
            validate();
            return;
		}

		// Keeps the caller's array; m_nFilesNames is what the SEND CASE handler and
		// setSendFileButton check.
		m_fileNames = fileNames;
		m_nFilesNames = m_fileNames.length;

		for (int i = 0; i < m_nFilesNames; i++) {
			m_log.append(m_fileNames[i] + "\r\n");
			validate();
		}
		
		// A new file set counts as not yet sent, so onOK asks for confirmation and
		// setSendFileButton may enable sending again.
		m_bFilesSent = false; // Sending still impossible, case selection
								// needed
		m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		String strPID = getPIDString();

		// With no patient ID the names are kept but no backup file is written.
		if (strPID.isEmpty()) {
			m_log.append("(Error) Patient ID empty! \r\n");
			validate();
			return;
		}

		// Removes the backup file of the previous file set before a new path is chosen.
		if (!m_imageNamesBackupFile.isEmpty()) {
			File fImgs = new File(m_imageNamesBackupFile);
			if (fImgs.exists()) {
				if (!fImgs.delete()) {
					m_log.append("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile
							+ "\r\n");
					validate();
				}
			}
		}

		// The backup path depends on the patient ID, so each patient has its own names file.
		m_imageNamesBackupFile = DDXTools.createNamesOfImagesFilePath(strPID);
		File fToken = new File(m_imageNamesBackupFile);

		if (fToken != null) {
			FileWriter fw = null;
			try {
				// Names are written joined by ';' with a trailing separator, e.g. "a.jpg;b.dcm;".
				fw = new FileWriter(fToken);
				for (int i = 0; i < m_nFilesNames; i++) {
					fw.write(m_fileNames[i] + ";");
				}

				fw.close();
			} catch (IOException iox) {
				iox.printStackTrace();
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Set all image attributes and selected fields for displaying
	 *
	 * @param imageInfos
	 *            image file information fields (location, creation date etc)
	 * @param imageAttribs
	 *            information fields embedded into images
	 */
	public void setImageData(ImageInfo[] imageInfos, LinkedList[] imageAttribs) {
		// A null array leaves the table as it was; imageAttribs must have at least as many entries
		// as imageInfos.
		if (imageInfos == null) {
			return;
		}

		m_ImageInfos = imageInfos;

		// One row per image with the five columns of m_NewCaseTableHeaders.
		String data[][] = new String[m_ImageInfos.length][5];
		double size = 0;

		for (int i = 0; i < m_ImageInfos.length; i++) {
			ImageInfo info = m_ImageInfos[i];

			LinkedList attribList = imageAttribs[i];
			String comment = null;
			int imType;

			// The first attribute with type 2 supplies the comment; later ones are ignored.
			if (attribList != null) {
				for (int i_att = 0; i_att < attribList.size(); i_att++) {
					ImageAttrib att = (ImageAttrib) attribList.get(i_att);
					// attribute type 2 holds the comment
					if (att.getAttribType() == 2) {
						comment = att.getStringValue();
						break;
					}
				}
			}

			// A null entry is shown with type code 5, the CBCT label.
			if (info != null) {
				imType = info.getImageType();
				// Division is done in int before widening, so 2,560 bytes gives 2 and shows "2.0";
				// anything under 1,024 bytes gives 0 and shows the "calculating" text.
				size = info.getImageSize() / 1024;
			} else {
				imType = 5;
			}

			String type;

			// image type codes of ImageInfo
			if (imType == 1) {
				type = RxText.L_PANORAMIC;
			} else if (imType == 2) {
				type = RxText.L_CEPHALOMETRIC;
			} else if (imType == 3) {
				type = RxText.L_INTRAORAL;
			} else if (imType == 4) {
				type = RxText.L_PHOTO;
			} else if (imType == 8) {
				type = RxText.L_SURF;
			} else if (imType == 5) {
				type = RxText.L_CBCT;
			} else if (imType == 9) {
				int imageSubType = info.getImageSubType();
				if (imageSubType == 130) {
					type = RxText.L_SURF;
				} else {
					type = RxText.L_OTHER;
				}
			} else {
				type = RxText.L_CBCT;
			}

			String d[] = new String[5];
			d[0] = type;

			// Size not yet known
			if (size == 0) {
				d[1] = ResBase.L_CALCULATES;
			} else {
				d[1] = "" + size;
			}

			// The exposure date is always formatted when info exists; the updated date only when
			// it is positive, otherwise the cell stays empty.
			d[2] = info != null ? RxTimeTools.formatDate(info.getImageDate()) : "";

			int date = info != null ? info.getUpdatedDate() : 0;
			String dateStr = "";
			if (date > 0) {
				dateStr = RxTimeTools.formatDate(date);
			}
			d[3] = dateStr;
			if (comment == null) {
				comment = "";
			}
			d[4] = comment;
			data[i] = d;
		}

		// Replaces every row at once, so earlier rows do not have to be removed first.
		m_NewCaseTableModel.setDataVector(data, m_NewCaseTableHeaders);
		m_ImageTable.validate();
		m_ImagesPanel.validate();
	}

	/**
	 * Remove image data rows prior to set new rows of data
	 */
	public void removeImageDataRows() {
		// The row count is read once before removing, because removing row 0 shifts the rest up
		// and changes the count.
		int nRows = m_NewCaseTableModel.getRowCount();
		// removeRow removes the row and shifts the following rows up
		for (int i = 0; i < nRows; i++) {
			m_NewCaseTableModel.removeRow(0);
		}
		m_ImageTable.validate();
	}

	/**
	 * hide buttons in container
	 *
	 * @param container
	 *            Container panel which might contain a button
	 */
	private void hideButtons(Container container) {
		// Recurses into every nested container and hides each JButton at any depth; used to strip
		// the OK button from JOptionPane wait dialogs so only code can close them.
		int c = container.getComponentCount();

		for (int i = 0; i < c; i++) {
			Component com = container.getComponent(i);

			if (com instanceof JButton) {
				com.setVisible(false);
			}

			if (com instanceof Container) {
				hideButtons((Container) com);
			}
		}
	}

	/**
	 * Opens the DDX web page for defining a new case and polls the DDX site
	 * for the created case
	 */
	protected void onCreateNewCase() {
		// A new case starts as not sent, so sending is re-checked after the new case is selected.
		m_bFilesSent = false;

		appendToLog(" \r\n");
		appendToLog("***************************************************\r\n");
		appendToLog("Create new case using Web Browser on DDX site...\r\n");

		// Without a service nothing is sent and no token or polling thread is created.
		if (m_DDXServices == null) {
			appendToLog("DDX services are not active. DDXServices=null\r\n");
			return;
		}

		Map<String, String> reqParams = new HashMap<String, String>();

		reqParams.put("provider", "TODO: Practice Provider from settings");

		// Names are trimmed before sending; gender is added only when it is present and non-empty.
		reqParams.put("first_name", m_curPatient.getFirstName().trim());
		reqParams.put("last_name", m_curPatient.getLastName().trim());
		String gender = m_curPatient.getGender();
		if (gender != null && !gender.isEmpty()) {
			reqParams.put("gender", m_curPatient.getGender());
		}

		// The patient ID is required as external_id; without it no token or backup file is made.
		String strPID = getPIDString();
		if (strPID.isEmpty()) {
			appendToLog("(Error)onCreateNewCase():  Patient ID empty! \r\n");
			return;
		}
		reqParams.put("external_id", strPID);

		Person pers = m_curPatient.getPerson();

		// When the patient has attribute 160, its string value is sent as pm_id.
		PersonAttrib attr = m_curPatient.getAttrib(160);
		if (attr != null) {
			String GUID = attr.getStringValue();
			reqParams.put("pm_id", GUID);
		}

		// Date of birth is sent in ISO 8601 form.
		int nDOB = pers.getDateOfBirth();
		String dob = RxTimeTools.formatISO8601Date(nDOB);
		reqParams.put("dob", dob);

		// The random token ties the browser session to this request; onCaseTranslateNew later
		// exchanges it for the new case.
		m_caseToken = UUID.randomUUID().toString();

		// Token backup file for patient
		m_tokenBackupFile = DDXTools.createTokenFilePath(strPID);

		File fToken = new File(m_tokenBackupFile);

		if (fToken != null) {
			FileWriter fw = null;
			try {
				fw = new FileWriter(fToken);
				fw.write(m_caseToken);
				fw.close();
			} catch (IOException iox) {
				appendToLog("(ERROR) Writing token into backup file: " + m_tokenBackupFile + "\r\n");
				iox.printStackTrace();
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			appendToLog("(Warning) Could not create a backup file: " + m_tokenBackupFile + " for token!\r\n");
		}

		// Opens the web form with the token; on failure a modal error is shown and no polling
		// starts.
		boolean bRet = m_DDXServices.setCaseNewWB(m_caseToken, reqParams); // Web
																			// browser

		if (!bRet) {
			appendToLog("FAILED to start WEB Browser for new case!\r\n");
			JOptionPane errorOption = new JOptionPane("FAILED to start a Web Browser",
					JOptionPane.INFORMATION_MESSAGE);
			JDialog errorDialog = errorOption.createDialog(DDXSenderTabDlg.this, "New Case Creation");
			errorDialog.setModal(true);
			errorDialog.setVisible(true);
			return;
		}

		// The wait dialog is created here on the calling thread; the polling thread shows it and
		// closes it.
		JOptionPane caseWaitOption = new JOptionPane(
				"Waiting for the new case (10 seconds period).\r\n" + " Dialog will be deleted automatically when message received.",
				JOptionPane.INFORMATION_MESSAGE);
		m_caseWaitDialog = caseWaitOption.createDialog(DDXSenderTabDlg.this, "New Case Creation");

		// Cleared so only the new case appears once updateTableModel adds it to the table.
		m_Cases.clearTable(); // Table does not show previous
		// informations

		// Poll the DDX site until the new case has been created
		Thread newCaseTranslate = new Thread() {
			public void run() {
				m_caseWaitDialog.setModal(false);
				m_caseWaitDialog.setFocusable(false);
				hideButtons(m_caseWaitDialog.getContentPane());
				m_caseWaitDialog.setVisible(true);
				m_caseWaitDialog.setAlwaysOnTop(false);
				boolean exceptionOccurred = false;

				appendToLog("Tries to get info about the new case (10 second period) from DDX site when created \r\n");
				// Each round calls onCaseTranslateNew then sleeps 10 s; HTTP failures just repeat.
				// If the third call succeeds, it runs about 20 s in and the loop ends after the
				// following 10 s sleep, about 30 s in total. An exception ends polling at once.
				while (!m_bCaseCreated && !exceptionOccurred) {
					try {
						onCaseTranslateNew(); // Sets m_bCaseCreated

						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}

					} catch (Exception e) {
						e.printStackTrace(System.out);
						exceptionOccurred = true;
						appendToLog("(ERROR) Exception on 'onCaseTranslatenew()'!\r\n");
					}
				}

				// Only the flag is checked, so a close or cancel that set it also takes this path.
				if (m_bCaseCreated) {
					appendToLog("New case info got from DDX site.\r\n");
				} else {
					JOptionPane errorOption = new JOptionPane(
							"An error while trying to read the new case from DDX site.\n Check log text fields under Advanced Option",
							JOptionPane.INFORMATION_MESSAGE);
					JDialog errorDialog = errorOption.createDialog(DDXSenderTabDlg.this, "New Case Creation");
					errorDialog.setModal(true);
					errorDialog.setVisible(true);
				}
				// Runs on the event thread; it parses the response file left by
				// onCaseTranslateNew.
				SwingUtilities.invokeLater(() -> updateTableModel());

				// close dialogue waiting the case
				if (m_caseWaitDialog != null) {
					m_caseWaitDialog.setVisible(false);
					m_caseWaitDialog = null;
				}
			}
		};

		newCaseTranslate.start();
	}

	/**
	 * Get information about the selected existing case from DDX, update the
	 * case list and show the case notes. The response file is deleted
	 * afterwards.
	 */
	protected void onCaseGet() {

		// Refreshing a case resets the sent state; the case files and notes are cleared before the
		// request so stale data is not shown on failure.
		m_bFilesSent = false; // Sending still impossible, case selection
								// needed

		m_Cases.setCaseFiles(null); // Nothing shown
		m_notes.setVisible(false);
		m_notes.setText("");

		m_log.append("Get info of an existing case from DDX site\r\n");

		// The response file name includes patient and case ID, e.g. patient 1234 and case 567 give
		// "Case_1234_567.xml" in the case directory.
		m_caseFileNameResponse = DDXTools.createCasePath("Case_" + m_patientID + "_" + m_caseIDSelected + ".xml");
		// The request is synchronous on the calling thread; the wait cursor covers only the HTTP
		// call.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		int sc = m_DDXServices.getCaseGet(m_labIDSelected, m_caseIDSelected, m_practiceIDSelected,
				m_caseFileNameResponse);

		setCursor(Cursor.getDefaultCursor());

		if (sc != 200) {
			m_log.append("FAILED. HTTP response code=" + sc + ".\r\n");
			validate();
			return;
		}

		StringBuffer errMsg = new StringBuffer();
		// Parses the response into a CCase; null means errMsg explains why and nothing else
		// changes.
		CCase cc = DDXTools.getCase(m_caseFileNameResponse, m_Cases, m_labIDSelected, m_strPID, errMsg);

		if (cc == null) {
			String msg = errMsg.toString();
			m_log.append(msg);
			validate();
			return;
		}

		// Compares with the stored entry; the table is rebuilt only when something changed.
		boolean bRet = replaceCaseXML(cc, false);

		if (bRet && m_caseXMLFile != null) {

			ArrayList<CaseXML> casesToShow = new ArrayList<>();
			if ((m_listCaseXML == null)) {
				m_log.append("(ERROR) No case list!?\r\n");
				validate();
			} else {
				int nSize = m_listCaseXML.size();
				if (nSize > 0) {
					CaseXML caseXML = null;
					for (int i = 0; i < nSize; i++) {
						caseXML = m_listCaseXML.get(i);
						casesToShow.add(caseXML);
					}
					// The table is rebuilt from the whole list and the previously selected row is
					// selected again.
					m_Cases.clearTable();
					m_Cases.setCases(casesToShow);
					m_Cases.setRowSelected(m_Cases.getSelectedRow());
					m_log.append("Cases updated on table model.\r\n");
					validate();
				} else {
					m_log.append("(ERROR) No case in XML list.\r\n");
					validate();
				}
			}
		}

		// Notes are filled before the response file is deleted below, since they are read from it.
		DDXTools.setNotesData(m_caseFileNameResponse, m_notes);

		validate();
		File ff = new File(m_caseFileNameResponse);

		if (!ff.delete()) {
			m_log.append("Could not delete file: " + m_caseFileNameResponse + "\r\n");
			validate();
		}
	}

	/**
	 * Get information about the new case created on the DDX site, using the
	 * case token
	 *
	 * @return true if case info has been handled
	 */
	protected boolean onCaseTranslateNew() {
		String labId = "";

		m_log.append("Get info of a new created case from DDX site\r\n");
		validate(); // Immediately

		// Every poll writes the same NewCase.xml, which updateTableModel later parses.
		m_caseFileNameResponse = DDXTools.createCasePath("NewCase.xml");

		// A non-200 reply returns false and the polling loop tries again after its sleep.
		int sc = m_DDXServices.getCaseTokenTranslate(m_caseToken, m_caseFileNameResponse);

		if (sc != 200) {
			m_log.append("FAILED. HTTP response code=" + sc + ".\r\n");
			validate();
			return false;
		}

		InputSource source = new InputSource(m_caseFileNameResponse);

		String error = DDXTools.evaluateFirstValue("//response/error", source);

		// Any reply without an error element ends polling, even when lab_id is empty, and the
		// token is cleared either way.
		if (error.isEmpty()) {
			labId = DDXTools.evaluateFirstValue("//response/lab_id", source);
			m_bCaseCreated = true; // read completed

			if (!labId.isEmpty()) {
				// new case got from DDX
				m_log.append("OK. New case handled.\r\n");

				m_caseToken = null; // Token not used again, case found

			} else {
				m_log.append("ERROR. No response error but LAB_ID is empty!\r\n");
				m_caseToken = null;
			}

			// The token backup file is no longer needed once the token has been answered.
			File fTkn = new File(m_tokenBackupFile);

			if (!fTkn.delete()) {
				m_log.append("(Warning) Failed to delete backup token file: " + m_tokenBackupFile + "\r\n");
				validate();
			}

			// The response file is kept for updateTableModel, which deletes it.
			return true;
		}
		// An error reply is logged and false is returned, so polling continues.
		String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
		m_log.append("Error message: " + error_message + "\r\n");
		validate();
		return false;
	}

	/**
	 * Add the information of a newly created case to the table and select it.
	 * Error messages are sent to the log.
	 */
	void updateTableModel() {

		StringBuffer errMsg = new StringBuffer();

		// Parses NewCase.xml written by the last successful onCaseTranslateNew.
		CCase cc = DDXTools.parseNewCase(m_caseFileNameResponse, errMsg);

		if (cc == null) {
			String msg = errMsg.toString();
			m_log.append(msg);
			validate();
			return;
		}

		// Selected case = new case
		m_caseIDSelected = cc.getCase_id();
		m_labIDSelected = cc.getLab_id();
		m_practiceIDSelected = cc.getPractice_id();

		// Appended without a duplicate check, because a new case is not in the list yet.
		addCaseXML(cc);

		if (m_caseXMLFile != null) {
			ArrayList<CaseXML> casesToShow = new ArrayList<>();
			if ((m_listCaseXML == null)) {
				m_log.append("(ERROR on onCaseTranslateNew) No case list!?\r\n");
				validate();
			} else {
				int nSize = m_listCaseXML.size();
				if (nSize > 0) {
					CaseXML caseXML = null;
					for (int i = 0; i < nSize; i++) {
						caseXML = m_listCaseXML.get(i);
						casesToShow.add(caseXML);
					}

					// Sorting by add date puts the newest case in row 0, which is then selected; a
					// sort column of 0 is only logged and no sort is set.
					int nSortCol = m_Cases.getTableModel().getSortCol();
					if (nSortCol == 0) {
						m_log.append("(PROBLEM on UpdateTableModel) Sort column = 0. Should be Add_date -1\r\n");
						validate();
						System.out.println("*****(PROBLEM on UpdateTableModel) Sort column = 0\r\n");
					} else {
						// Sort by add date so that the newest case is first
						m_Cases.setSortColumn(m_Cases.getTableModel().getAddDate_ColNum());
					}

					m_Cases.setCases(casesToShow);

					// row 0 => Newest case is set selected for user convenience
					m_Cases.setRowSelected(0);
					// Runs the patient and status checks for the new case and may enable SEND
					// CASE.
					enableSendButton(); // enable 'send to DDX' button for case
										// newly
										// selected
					m_log.append("New Case #" + m_caseIDSelected + " updated on table model.\r\n");
					validate();
				} else {
					m_log.append("(ERROR on UpdateTableModel) No case in XML list.\r\n");
					validate();
				}
			}
		}

		// The response file is removed only here, after its data has been used.
		File ff = new File(m_caseFileNameResponse);

		if (!ff.delete()) {
			m_log.append("Could not delete file: " + m_caseFileNameResponse + "\r\n");
			validate();
		}

		// Attached files are only listed; the user still has to press SEND CASE.
		m_log.append("************* NEW CASE => Files*********\r\n");
		if (m_fileNames != null) {
			int nSize = m_fileNames.length;
			if (nSize > 0) {
				m_log.append("Files attached, but they are NOT send automatically!\r\n");
			}
		}
	}

	/**
	 * Add the current files to the selected case in a separate thread
	 */
	protected void onCaseFileReplace() {

		// Progress bar and Cancel are shown on the calling thread before the worker starts.
		m_progressBar.setVisible(true);
		m_ButtonCancel.setVisible(true);

		m_sendThread = new Thread(new Runnable() {

			@Override
			public void run() {

				String value;

				try {
					appendToLog("Adding  file(s) to a new or selected existing case\r\n");

					// Every early return still reaches the finally block, which resets the state
					// and disposes the dialog.
					if (m_DDXServices == null) {
						appendToLog("DDX services not active. DDXServcices=null.\r\n");
						return;
					}

					int nSize = 0;

					if (m_fileNames != null) {
						nSize = m_fileNames.length;
						if (nSize < 1) {
							try {
								JOptionPane.showMessageDialog(DDXSenderTabDlg.this, "No files to export?\r\n");
							} catch (Exception ee) {
								ee.printStackTrace();
							}
							return;
						}
					} else {
						appendToLog("(ERROR) onCaseFileReplace: FileNames object NULL   \r\n");
						return;

					}

					// Setting this stops a new-case polling loop that may still be running.
					m_bCaseCreated = true;
					String type = "image/jpeg";

					m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					m_ButtonOK.setText(ResImg.L_HIDE);
					validate();
					// Cleared for this run so an earlier cancel does not stop it.
					m_bStopSending = false;

					m_bFilesSent = false;
					boolean bSentOK = false;
					boolean bAllSentOK = true;

					appendToLog("Sending #" + nSize + " files\r\n");

					for (int i = 0; i < nSize; i++) {
						bSentOK = true;
						// While this is true, setFileNames refuses new names and onOK only hides
						// the dialog.
						m_bSendingThreadRunning = true;

						m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

						// The stop flag is only checked between files; a running upload stops only
						// through the task's cancel request.
						if (m_bStopSending) {
							bAllSentOK = false;
							break;
						} else {

							m_progressBar.setValue(0);

							// The per-file thread reads the file name from this shared field.
							m_FileNameTemp = m_fileNames[i];

							File fexists = new File(m_FileNameTemp);

							// A missing file counts as a failure but the loop goes on to the next
							// file.
							if (!fexists.exists()) {
								appendToLog("File #" + i + " does not exist\r\n");
								appendToLog("Name: " + m_FileNameTemp + "\r\n");
								bAllSentOK = false;
							} else {

								// The same response file is reused for each file and read after
								// each upload.
								String responseFileName = DDXTools
										.createExportCasePath("DDX_case_file_replace_response.xml");

								// Send the file in its own thread
								Thread senderLocalThread = new Thread(new Runnable() {

									@Override
									public void run() {

										m_ResCode = 100;
										m_taskProg = new TaskProgDDX();
										m_taskProg.setCancelRequest(false);
										m_taskProg.execute();

										addChangeListerTask(m_taskProg);
										System.out.println("Sending started...\r\n");
										appendToLog("Sending started...\r\n");

										m_ResCode = m_DDXServices.setCaseFileReplaceExt(m_labIDSelected, m_caseIDSelected,
												m_practiceIDSelected, m_FileNameTemp, "image/jpeg",
												responseFileName, m_taskProg);

									}
								});

								senderLocalThread.start();

								// The sending thread checks every 2 s until the upload thread
								// ends; an upload taking 5 s is noticed after about 6 s.
								boolean bIsAlive = senderLocalThread.isAlive();

								while (bIsAlive) {

									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
									}

									bIsAlive = senderLocalThread.isAlive();
								}

								// A non-200 code marks this file and the whole run as failed and
								// shows a modal message.
								if (m_ResCode != 200) {

									bAllSentOK = false;
									appendToLog("HTTP error - FAILED");

									try {
										JOptionPane.showMessageDialog(DDXSenderTabDlg.this,
												"Failed to send. HTTP response code: " + m_ResCode + "\r\n");
									} catch (Exception ee) {
										ee.printStackTrace();
									}

									bSentOK = false;
								}

								// A 200 reply still needs a non-empty okay element to count as
								// sent.
								if (bSentOK) {
									InputSource source = new InputSource(responseFileName);
									value = DDXTools.evaluateFirstValue("//response/okay", source);

									if (value.isEmpty()) {
										bAllSentOK = false;
										appendToLog("(ERROR) Response empty. Failed to send.\r\n");
										try {
											File fresp = new File(responseFileName);
											JOptionPane.showMessageDialog(DDXSenderTabDlg.this, fresp.toString());
										} catch (Exception ee) {
											ee.printStackTrace();
										}
									} else {
										int numImg = i + 1;
										m_log.append("File #" + numImg + " sent OK.\r\n");
									}
								} else { // Unsuccessful transfer
									int numImg = i + 1;
									m_log.append("File #" + numImg + " sent FAILED.\r\n");
								}

								validate();
							}
						}
					} // for(i=0..)

					// The running flag is cleared before onCaseGet and the final dialogs so
					// closing works normally again.
					m_bSendingThreadRunning = false;
					m_bFilesSent = true;
					m_ButtonOK.setText(ResImg.L_CLOSE);

					m_progressBar.setVisible(false);
					m_ButtonCancel.setVisible(false);
					m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					// Get updated case from DDX to set also 'modified date'
					// column
					appendToLog("Get updated case info and update table ('Upd date' column...\r\n");
					// Re-reading the case brings the table and notes up to date after the uploads.
					onCaseGet();
					appendToLog("OK.\r\n");

					m_caseAddFilesButton.setEnabled(false);

					// Local files and the names backup are deleted whether or not every upload
					// succeeded.
					deleteImageFiles();

					if (!bAllSentOK) {

						String infoMessage = "Error(s) occurred while your case files were received by DDX server. "
								+ "Please check the Log List!";

						// JOptionPane's OK label is changed to CONTINUE through UIManager for this
						// one dialog and restored after it closes.
						Object old = UIManager.get("OptionPane.okButtonText");
						UIManager.put("OptionPane.okButtonText", "CONTINUE");
						JOptionPane.showMessageDialog(DDXSenderTabDlg.this, infoMessage, "UPLOAD NOT COMPLETE!",
								JOptionPane.WARNING_MESSAGE);
						UIManager.put("OptionPane.okButtonText", old);
						return;
					}

					String infoMessage = "Your case was received by DDX server. Close this window to continue";
					Object old = UIManager.get("OptionPane.okButtonText");
					UIManager.put("OptionPane.okButtonText", "CONTINUE");
					JOptionPane.showMessageDialog(DDXSenderTabDlg.this, infoMessage, "UPLOAD COMPLETE",
							JOptionPane.INFORMATION_MESSAGE);
					UIManager.put("OptionPane.okButtonText", old);

				} catch (Exception execp) {
					execp.printStackTrace();
				} finally {
					resetEnvironment();
					validate();
					dispose();
				}
			} // run()
		});// runnable

		m_sendThread.start();
	}

	/**
	 * delete all image files that have been sent to cloud
	 *
	 * Also backup file providing names of images is deleted.
	 *
	 */
	private boolean deleteImageFiles() {
		// Returns false when the names are null, a file is missing or a delete fails; a failed XML
		// companion delete is only logged.
		boolean bRet = true;

		if (m_fileNames != null) {
			int nSize = m_fileNames.length;

			for (int i = 0; i < nSize; i++) {
				String fileName = m_fileNames[i];
				File f = new File(fileName);

				// Read by the same index as the file name, so m_ImageInfos needs an entry for
				// every file.
				ImageInfo info = m_ImageInfos[i];
				int imgType = info.getImageType();

				if (f.exists()) {
					if (!f.delete()) {
						appendToLog("(Warning) Failed to delete image file " + fileName + "\r\n");
						bRet = false;
					}

					// For 3D (CBCT) images a corresponding XML file is deleted
					if (imgType == 5) {
						int nLen = fileName.length();
						fileName = fileName.substring(0, nLen - 4);
						fileName += ".xml";

						f = new File(fileName);
						if (f.exists()) {
							if (!f.delete()) {
								appendToLog("(Warning) Failed to delete image file " + fileName + "\r\n");
							}
						}
					}
				} else {
					appendToLog("(Warning) File does not exist. Could not delete file: " + fileName + "\r\n");
					bRet = false;
				}
			}
		} else {
			appendToLog("deleteImageFiles: FileNames object NULL.   \r\n");
			bRet = false;
		}

		// The names backup is removed even when the image list was null.
		File fImgs = new File(m_imageNamesBackupFile);
		if (fImgs.exists()) {
			if (!fImgs.delete()) {
				appendToLog("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile + "\r\n");
				bRet = false;
			}
		} else {
			appendToLog("(Warning) Not exists. Failed to delete backup image names file: " + m_imageNamesBackupFile
					+ "\r\n");
			bRet = false;
		}
		return bRet;
	}

	public boolean isSendingThreadRunning() {
		return m_bSendingThreadRunning;
	}

	public void addChangeListerTask(TaskProgDDX task) {
		task.addPropertyChangeListener(this);
	}

	public void addProgressChangeListener(IProgressChangeListener ccl) {
		// The listener list alternates class and listener, so comparing each element finds an
		// earlier registration and skips the duplicate.
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object o : listeners) {
			if (o.equals(ccl)) {
				System.out.println("IProgressChangeListener:already a listener:" + ccl.getClass().getName());
				return;
			}
		}

		m_EventListeners.add(IProgressChangeListener.class, ccl);
	}

	/**
	 * Fire a progress change event to all registered listeners
	 *
	 * @param type
	 *            of event
	 */
	protected void fireProgressChangeEvent(int type) {
		try {
			ProgressChangeEvent changeEvent = new ProgressChangeEvent(this, type);

			Object[] listeners = m_EventListeners.getListenerList();

			int nLen = listeners.length;

			// Walks the pairs from last to first and notifies only IProgressChangeListener
			// entries; a throwing listener ends the loop and is printed.
			for (int i = nLen - 2; i >= 0; i -= 2) {
				if (listeners[i] == IProgressChangeListener.class) {
					((IProgressChangeListener) listeners[i + 1]).progressChangeActionPerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * get information about accounts defined for sender; the accounts table
	 * is filled if accounts exist in DDX cloud
	 *
	 */
	protected synchronized void onGetAccounts() {

		// Synchronized on the dialog, so overlapping reads (a re-show or a test call) run one
		// after the other.
		appendToLog("Get accounts  from DDX site.\r\n");
		if (m_DDXServices == null) {
			appendToLog("DDX services not active. DDXServcices=null.\r\n");
			return;
		}

		String fileName = DDXTools.createCasePath("Accounts.xml");

		int sc = m_DDXServices.getAccounts(fileName);

		// On a non-200 reply the message is shown on the event thread and the previous account
		// list is left as it was.
		if (sc != 200) {
			System.out.println("FAILED");
			try {
				SwingUtilities
						.invokeLater(() -> JOptionPane.showMessageDialog(DDXSenderTabDlg.this, "HTTP response code: " + sc + "\r\n"));
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return;
		}

		File source = null;

		try {

			// The Simple XML Persister maps Accounts.xml onto AccountsInfoXML; any parse error
			// goes to the catch below.
			Serializer serializer = new Persister();

			source = new File(fileName);
			AccountsInfoXML accountInfo = serializer.read(AccountsInfoXML.class, source);

			// The file is deleted right after parsing, whether or not accounts are found.
			if (!source.delete()) {
				appendToLog("onGetAccounts(): Failed to delete file: " + fileName + "\r\n");
			}

			String strInfo = "";
			if (accountInfo == null) {
				strInfo = "( ERROR) Could not get account info!";
			} else {
				List<AccountXML> accountsList = accountInfo.getAccountList();

				if (m_accountsToShow != null) {
					m_accountsToShow.clear();
				}

				// A new list replaces the old one, so m_accountsToShow is non-null from here even
				// when no accounts follow.
				m_accountsToShow = new ArrayList<AccountXML>();

				if (accountsList == null) {
					strInfo = "Could not get account info list! No LAB yet added for this PRACTICE.";
				} else {
					strInfo = "";
					int nSize = accountsList.size();
					// Only a non-empty list fills the accounts table and returns; a null or empty
					// list falls through to the information message.
					if (nSize > 0) {
						AccountXML acc = null;
						for (int i = 0; i < nSize; i++) {
							acc = accountsList.get(i);
							m_accountsToShow.add(acc);
						}
						m_Accounts.setAccounts(m_accountsToShow);
						return; // SUCCESS
					} else {
						strInfo = "No LAB defined for this PRACTICE";
					}
				}
			}

			try {
				String fstrInfo = strInfo;
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(DDXSenderTabDlg.this, fstrInfo));
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		} catch (Exception eXML) {
			// On a parse error the file is deleted, and checked again for existence, so a bad file
			// is not left behind.
			eXML.printStackTrace();
			appendToLog("XML file parse error: DDX version conflict? File not found? \r\n");

			if (source != null) {
				if (!source.delete()) {
					System.out.println("Failed to delete file: " + fileName);
				}
			}
			if (source != null && source.exists() && !source.delete()) {
				appendToLog("Failed to delete Accounts.xml file \r\n");
			}
		}
	}

	void intidlg(Frame owner) {
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		setLocationRelativeTo(owner);
	}

	@Override
	protected void onOK() {
		// Wait dialogs are closed first so none stays open after the main dialog goes away.
		if (m_caseWaitDialog != null) {
			m_caseWaitDialog.setVisible(false);
			m_caseWaitDialog = null;
		}
		if (m_waitDialog != null) {
			m_waitDialog.setVisible(false);
			m_waitDialog = null;
		}

		// During an upload Close only hides the dialog; the sending thread keeps running and
		// disposes it itself.
		if (m_bSendingThreadRunning) {

			// Sending continues; Close = hide
			setVisible(false);

		} else {

			if (m_bFilesSent == false) {

				int ret = JOptionPane.showConfirmDialog(this, "Case files not send!\n"
						+ "Do you want to close dialog anyway", "Close confirmation", JOptionPane.YES_NO_OPTION);

				// showConfirmDialog returns 1 for NO, which keeps the dialog open.
				if (ret == 1) {
					return;
				}
			}

			// Unsent files are deleted when the user closes anyway; otherwise only the names
			// backup file is removed.
			if (m_fileNames != null) {
				if ((m_bFilesSent == false) && (m_fileNames.length > 0)) {
					// Files not sent, user chose to close anyway
					deleteImageFiles();
				} else {
					File fImgs = new File(m_imageNamesBackupFile);
					if (fImgs.exists()) {
						if (!fImgs.delete()) {
							appendToLog("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile
									+ "\r\n");
						}
					}
				}
			} else {
				File fImgs = new File(m_imageNamesBackupFile);
				if (fImgs.exists()) {
					if (!fImgs.delete()) {
						appendToLog("(Warning) Failed to delete backup image names file: " + m_imageNamesBackupFile
								+ "\r\n");
					}
				}
			}

			m_bFilesSent = false;
			// Stops a new-case polling thread before the dialog is disposed.
			m_bCaseCreated = true; // Stops waiting for a new case
			resetEnvironment(); // reset flags for re-entry

			this.validate();
			this.dispose();
		}
	}

	/**
	 * set selected tab
	 *
	 * @param index
	 *            tab index
	 */
	public void setTabIndex(int index) {
		m_tabPane.setSelectedIndex(index);
	}

	@Override
	protected void onCancel() {

		// Cancelling also ends any new-case polling.
		if (m_bCaseCreated == false) {
			m_bCaseCreated = true; // Stops waiting for a new case
		}

		// Only during an upload does Cancel ask for confirmation; YES requests the task's cancel,
		// sets the stop flag and blocks the caller for 2 s.
		if (m_bSendingThreadRunning) {
			{
				int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_CANCEL_DDXSEND, "", JOptionPane.YES_NO_OPTION);
				// ret=0 (YES), =1 (NO)
				if (ret != 0) {
					return;
				}
				appendToLog("Request to cancel  upload/download a file\r\n");
				if (m_taskProg != null) {
					m_taskProg.setCancelRequest(true);
				}
				m_bStopSending = true;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		}
		// Runs after every cancel, also when no upload was running.
		resetEnvironment();
		this.validate();
	}

	protected void resetEnvironment() {
		// Clears the running flag and disables SEND CASE, so a new selection has to pass
		// setSendFileButton again.
		m_bSendingThreadRunning = false;

		m_caseAddFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		m_caseAddFilesButton.setEnabled(false);

		m_ButtonOK.setText(ResImg.L_CLOSE);

		if (m_progressBar != null) {
			m_progressBar.setValue(0);
		}
		
		m_SelectCaseField.setText("");
		m_SelectCaseField.setBackground(Color.WHITE);
		// The case ID is read from the table before its selection is cleared; emptying practice
		// and lab IDs makes the SEND CASE handler refuse to send.
		m_caseIDSelected = m_Cases.getCaseID();
		m_Cases.DeselectCaseSelection();
		m_notes.setVisible(false);

		// Disable sending images
		m_practiceIDSelected = "";
		m_labIDSelected = "";
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * add a IProgressChangeListener listener for the dialog
	 *
	 * @param listener
	 *            to add
	 */
	public void addListener(IProgressChangeListener listener) {
		Object[] listeners = m_EventListeners.getListenerList();
		for (Object o : listeners) {
			if (o.equals(listener)) {
				System.out.println("Accounts:IADChangeListener:already a listener:" + listener.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(IProgressChangeListener.class, listener);
	}

	/**
	 * Local DDXChangeListener method
	 *
	 * @param event
	 *            DDX change event to be handled
	 */
	@Override
	public void ddxChangeActionPerformed(DDXChangeEvent event) {
		// Only case selection matters here; other event IDs are ignored.
		int id = event.getId();

		// Cases.CASE_SELECTED: case selected in pending cases
		if (id == Cases.CASE_SELECTED) {
			setSendFileButton();
		}
	}

	private void setSendFileButton() {
		// Copies the selected row's values from m_Cases, which later checks and requests rely on.
		m_caseIDSelected = m_Cases.getCaseID();
		m_practiceIDSelected = m_Cases.getPracticeID();
		m_labIDSelected = m_Cases.getLabID();
		m_patientID = m_Cases.getPatientID();
		String patientName = m_Cases.getPatientName();
		String caseStatus = m_Cases.getCaseStatus();

		String strPID = getPIDString();

		// Without a patient ID nothing is checked or enabled.
		if (strPID.isEmpty()) {
			appendToLog("(Error)ddxChangeAction,CASE_SELECTED:  Patient ID empty! \r\n");
			try {
				JOptionPane.showMessageDialog(this, "ERROR: Patient ID is empty.\r\n");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return;
		}

		// Status containing "OPEN" marks the patient field green; any other status turns it orange
		// and shows a note, and sending stays disabled further below.
		boolean bCaseOpen = caseStatus.contains("OPEN");
		if (bCaseOpen) {
			m_PatientIDField.setBackground(Color.GREEN);
		} else {
			m_PatientIDField.setBackground(Color.ORANGE);
			try {
				JOptionPane.showMessageDialog(this, "NOTE! Case is closed!\r\n");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		String selCase = "Case# " + m_caseIDSelected + " of patient '" + patientName + "'";
		m_SelectCaseField.setText(selCase);

		// The patient is rejected when the case's patient ID is non-empty and differs ignoring
		// case, or when it is exactly "...".
		boolean bIsPatientOK = true;

		if (!strPID.isEmpty()) {
			if (!m_patientID.isEmpty()) {
				if (!m_patientID.equalsIgnoreCase(strPID)) {
					bIsPatientOK = false;
				}
			}
		}
		if (m_patientID.contentEquals("...")) {
			bIsPatientOK = false;
		}
		// On an ID mismatch the names decide: both the current first and last name, upper-cased
		// and trimmed, must appear in the case's patient name, e.g. "Abc, Def" matches first "def"
		// and last "ABC ".
		if (bIsPatientOK == false) {
			// patient ID does not match; compare names
			String caseFirstName = "";
			StringTokenizer tokenizerS = new StringTokenizer(patientName, ",");
			// skip family name and comma
			if (tokenizerS.hasMoreTokens()) {
				tokenizerS.nextToken();
			}
			if (tokenizerS.hasMoreElements()) {
				caseFirstName = tokenizerS.nextToken();
			}

			boolean bPatNameFirst = patientName.toUpperCase().contains(m_curPatient.getFirstName().toUpperCase().trim());
			boolean bPatNameFamily = patientName.toUpperCase().contains(m_curPatient.getLastName().toUpperCase().trim());

			if (bPatNameFirst == false || bPatNameFamily == false) {

				try {
					JOptionPane.showMessageDialog(this,
							"Selected case is not for current patient. Patient ID or/and name mismatch.\r\n" +
									" Please, select another case or create a new case\r\n");
				} catch (Exception ee) {
					ee.printStackTrace();
				}

				// A rejected case is marked red, sending is disabled, notes and case files are
				// cleared and onCaseGet is not called.
				m_SelectCaseField.setBackground(Color.RED);
				m_PatientIDField.setBackground(Color.RED);
				m_caseAddFilesButton.setEnabled(false);
				m_notes.setText("");
				ArrayList<CaseFileXML> caseFiles = null;
				m_Cases.setCaseFiles(caseFiles);
				validate();
				return;
			}
		}

		// Patient is OK; patient ID or name matches
		onCaseGet();

		// Sending is enabled only when files are not yet sent, names exist, the case is open, no
		// upload runs and at least one image has a positive size.
		if ((m_bFilesSent == false) && (m_nFilesNames > 0) && (bCaseOpen)) {

			if (!m_bSendingThreadRunning) {
				// Enable sending if any image has a size
				for (int i = 0; i < m_ImageInfos.length; i++) {
					ImageInfo info = m_ImageInfos[i];

					if (info != null) {

						int size = info.getImageSize();

						if (size > 0) {
							m_caseAddFilesButton.setEnabled(true);
						}
					}
				}

			} else {
				appendToLog(
						"Warning: Download/send process still running\r\n Wait until process ends, select case again => \r\n Add button is enabled\r\n");
			}
		}

	}

	private void enableSendButton() {
		// Loads the selected row's values into m_Cases before the same checks as a user selection.
		m_Cases.setSelectedCaseRowData(); // Get values of the selected row
		setSendFileButton();
	}

	private void setPIDString() {

		// Patient ID type from settings, default 0
		int nPID = RxSettings.getGN(52, 0);

		m_strPID = m_curPatient.getDispID(nPID);
	}

	public void setPIDLabel() {
		// setPatient only swaps the patient; this must be called afterwards to recompute and show
		// the ID.
		setPIDString();
		m_PatientIDField.setText(m_strPID);
	}

	private String getPIDString() {
		return m_strPID;
	}

	/**
	 * Set current patient
	 *
	 * @param patient
	 *            current patient
	 */
	public void setPatient(CPatient patient) {
		m_curPatient = patient;
	}

	private void setLogPanVisible(boolean visible) {
		if (visible) {
			m_LoggingLabel.setVisible(true);
			m_LogGBPanel.setVisible(true);
			this.pack();
		} else {
			m_LoggingLabel.setVisible(false);
			m_LogGBPanel.setVisible(false);
			this.pack();
		}
	}

	/**
	 * Progress of the sending task
	 *
	 * @param evt
	 *            property change event of the task
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			TaskProgDDX task = (TaskProgDDX) evt.getSource();

			// At 100 the dialog stops listening to that task and the bar keeps its last value;
			// below 100 the bar shows the percentage.
			if (progress == 100) {
				task.removePropertyChangeListener(this);
			} else {
				m_progressBar.setValue(progress);
			}
		}
	}

	public static void main(String[] args) {
		String name = "[123 456 789. 0123";
		name.replaceAll("\\s", "");

		// A null application puts the dialog in test mode with the built-in test patient.
		DDXSenderTabDlg dlg = new DDXSenderTabDlg(null, null, null, true);

		// args: host, key 1, key 2, [proxy host, proxy port]
		int nLen = args.length;
		// With any arguments, host and both keys are required; a fourth and fifth give proxy host
		// and port, and a bad port exits.
		if (nLen > 0) {
			dlg.setTestHost(args[0]);
			dlg.setTestKey1(args[1]);
			dlg.setTestKey2(args[2]);

			if (nLen > 3) {
				dlg.setTestProxy(args[3]);
				try {
					int nPort = Integer.parseInt(args[4]);
					dlg.setTestProxyPort(nPort);
				} catch (NumberFormatException ex) {
					System.out.println("Format error: argument 5  'proxy port' =" + args[4]);
					System.exit(0);
				}
			}
		}

		// Accounts and cases are read synchronously before the dialog is shown.
		dlg.setTestEnv();
		// Test window size, set as both minimum and current size.
		Dimension dim = new Dimension(1280, 900);
		dlg.setMinimumSize(dim);
		dlg.setSize(dim);
		dlg.setVisible(true);
	}
}
