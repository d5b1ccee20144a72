/*
 * Starts an external CAD/CAM application as a child process for one patient, waits for it in a
 * SwingWorker, and then saves the case folder it wrote back to the imaging database. The public
 * entry points set m_runningMode and build the command line in prepareProcessParams, which also
 * creates the patient cache folder and runs CleanAndRescue to offer unsaved cache folders for
 * saving and delete old ones. runProcess records the existing cache folders before launch, so
 * getCurrentPatientPathAndScanId can later find the folder the session created. The Worker then
 * calls importContents, which imports, copies, zips and uploads the case across several threads
 * while progressPhase moves through the CASE_* values. The owning module is told through
 * endLauncherProcess when a launch is refused or a session ends, and done() also releases
 * licences.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.CadCamImporter;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.TxtEncrypter;
import ralradex.tools.zip4jWrapper;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import sellemex.cadcam.ExistingStlFile;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * One launcher serves one external session: the entry points fill shared fields (running mode,
 * scan id, patient paths, original STL map) that the later background steps read. It extends
 * CadCamImporter, whose static import, zip and case-info helpers it calls and whose progress
 * monitor fields importContents drives.
 */
public class CadCamLauncher extends CadCamImporter  {
	Frame                     m_parentFrame;
	JDialog                   wait;
	JDialog                   m_waitOpening;
	JDialog                   waitImport;
	JDialog                   optionalWaitImport;

	ImgCadCamModule m_CadCamModule;

	/**
	 * Name of the case folder under restorations. It comes from the case image for an opened case,
	 * or is found after the process exits for a new one, and is sent as -casetimestamp when
	 * already known at launch.
	 */
	String                    m_ScanId;
	CPatient                  m_cpatient;
	CImage                    m_caseCimage;
	/**
	 * Patient id folder in the local cache, built as the cache path plus the person id plus a
	 * separator; the patient-name folder and its restorations folder lie beneath it.
	 */
	String                    m_patientIdPath;
	/**
	 * Patient-name folder under m_patientIdPath; it starts as the generated base name and is
	 * replaced when getCurrentPatientPathAndScanId adopts a newer folder whose name starts with
	 * that base name.
	 */
	String                    m_patientName;
	/**
	 * Cleared when no launch target is configured or no licence string applies; runProcess refuses
	 * to start while it is false.
	 */
	boolean                   ableTolaunch = true;
	/**
	 * Session mode: 1 new case, 4 open existing case, 5 settings, 6 direct milling. Modes 5 and 6
	 * skip the import after the process ends, and the duplicate-folder merge and prep/opposing
	 * re-import act only in mode 1.
	 */
	int                       m_runningMode = 0;
	/**
	 * Keys are lower-case file names, so a file from the unpacked case matches its record
	 * regardless of case.
	 */
	HashMap<String, ExistingStlFile> m_origStlFiles; //original STLs of an opened existing case

	/**
	 * These two flags choose which licence string is encrypted into the -license argument; with
	 * neither set only modes 5 and 6 can launch.
	 */
	boolean                   m_designLicensed = false;
	boolean                   m_scanLicensed = false;
	/**
	 * Model paths kept from onRunCadCam for the prep and opposing import that follows the session.
	 */
	private String 			  m_modelPrepSTL;
	private String 			  m_modelOpposingSTL;
	private String 			  m_crownStlPath;
	private String 			  m_crownPtsPath;
	private String 			  m_copingStlPath;
	private String 			  m_copingPtsPath;
	private String            m_millModelStlPath;

	/**
	 * Set when the launch command line contains -originals=true; the prep and opposing models are
	 * then imported again after the session, and the later STL folder re-check is skipped.
	 */
	boolean                   m_importOrigPrepAndOpposing = false;

	/**
	 * Milliseconds when an existing case was unpacked and opened; in mode 4, only files modified
	 * after it count as changes worth saving.
	 */
	long                      m_timeOfCaseOpening = 0;
	/**
	 * Set by -removescans=true. CleanAndRescue, created in prepareProcessParams after the command
	 * line is parsed, reads it to delete the current patient's other saved scans.
	 */
	boolean                   m_removeOtherScans = false;
	/**
	 * Set through setIsReopened; when true at the upload step, the case zip is not uploaded and
	 * only the module's case list is updated.
	 */
	boolean                   m_isReOpened = false;

	//flags for determining phase of opening PlanCAD during a ScanID session
	//Applies only to the last PlanCAD launch so far (no support for designation of this state for individual ScanIDs)
	static final int          CASE_INITIATE = 0;
	static final int          CASE_OPEN = 1;
	static final int          CASE_WAITING_MOVE = 2;
	static final int          CASE_SAVING = 3;
	static final int          CASE_MOVING = 4;
	static final int          CASE_IMPORTING_STLS = 5;
	static final int          CASE_IMPORTING_CASE_FILE = 6;
	/**
	 * Written by the Worker, importContents and the import threads and read through the
	 * isIn...Phase accessors, so other code can see which step this launcher is in.
	 */
	int                       progressPhase = CASE_INITIATE;

	private static int        PID_USAGE = 2;
	/**
	 * When false, no STL images are created: the STL directory imports and the prep/opposing
	 * import are skipped, and the flag is passed on to importCadcamContents.
	 */
	boolean                   isStlTransactionEnabled = true;
	private IRxApplication    m_App;
	/**
	 * Static, so shared by all launchers in the running application; cleared once the dialog about
	 * other patients' unsaved cases has been shown.
	 */
	private static boolean    m_showDialogTellingAboutOtherPatientsUnsavedCases = true;

	/**
	 * Creates the launcher. STL transactions are disabled when the CAD/CAM feature is licensed
	 * but both of its scan and design features have expired.
	 */
	public CadCamLauncher(Frame parentFrame, ImgCadCamModule imgCadCamModule, IRxApplication app, CPatient cpatient, boolean designLicensed, boolean scanLicensed) {
		super(imgCadCamModule.getWorklistEntry());
		m_parentFrame = parentFrame;
		m_CadCamModule = imgCadCamModule;
		m_App = app;
		m_cpatient = cpatient;
		m_designLicensed = designLicensed;
		m_scanLicensed = scanLicensed;

		// Without feature 57 the expiry checks are skipped and STL transactions stay enabled.
		if(!m_App.isFeatureLicensed(57)) {
			return;
		}

		boolean planScanExpired = m_App.hasFeatureExpired(31);
		boolean planCadExpired = m_App.hasFeatureExpired(32);

		// Only both features expired together disable STL transactions; one expired feature leaves
		// them on.
		if(planScanExpired && planCadExpired) {
			isStlTransactionEnabled = false;
		}
	}

	@Deprecated
	public void setLicenses(boolean designLicensed, boolean scanLicensed) {
		m_designLicensed = designLicensed;
		m_scanLicensed = scanLicensed;
	}

	/** Run CADCAM without doing anything with the existing workitem
	 */
	public void onRunCadCam() {
		onRunCadCam(null, null);
	}

	/**
	 * Starts a new case in mode 1. The two paths are kept for importOrigPrepAndOpposing and are
	 * forwarded as -prepSTL and -opposingSTL only when both name existing files.
	 */
	public void onRunCadCam(String prepSTL, String opposingSTL) {
		m_runningMode = 1;
		m_modelPrepSTL = prepSTL;
		m_modelOpposingSTL = opposingSTL;

		ProcessBuilder pb = prepareProcessParams(prepSTL, opposingSTL);
		runProcess(pb);
	}

	/**
	 * Mode 1 launch for milling a coping: each of the four paths that names an existing file is
	 * forwarded and switches the startup mode to mill_coping.
	 */
	public void onRunCadCam(String crownSTL, String crownPTS, String copingSTL, String copingPTS) {
		m_runningMode = 1;
		m_crownStlPath = crownSTL;
		m_crownPtsPath = crownPTS;
		m_copingStlPath = copingSTL;
		m_copingPtsPath = copingPTS;

		ProcessBuilder pb = prepareProcessParams(null, null, false, crownSTL, crownPTS, copingSTL, copingPTS, null);
		runProcess(pb);
	}

	/**
	 * Mill stl directly as master
	 */
	public void onRunCadCam(String millModelSTL) {
		// Mode 6 may launch without design or scan licences and, like settings mode, skips the
		// import when the process ends.
		m_runningMode = 6;
		m_millModelStlPath = millModelSTL;

		ProcessBuilder pb = prepareProcessParams(null, null, false, null, null, null, null, millModelSTL);
		runProcess(pb);
	}

	/**
	 * New-case session whose startup mode becomes import_3m; the prep and opposing fields stay
	 * null, so importOrigPrepAndOpposing does nothing afterwards.
	 */
	public void onRunCadCamImport3M() {
		m_runningMode = 1;

		ProcessBuilder pb = prepareProcessParams(null, null, true);
		runProcess(pb);
	}

	/** Run PlanCAD in settings mode
	 */
	public void onRunSettings() {
		// Settings mode launches even without licences, and nothing is imported when the process
		// ends.
		m_runningMode = 5;
		ProcessBuilder pb = prepareProcessParams(null, null);
		runProcess(pb);
	}

	/**
	 * Opens existing restoration from worklist by searching existing scan_id
	 *
	 * @param caseCImage
	 * @param stlCimages
	 */
	public void onOpenRestoration(CImage caseCImage, ArrayList<CImage> stlCimages) {
		// Mode 4 flow: record the case's original STL images, find the scan id, refuse a second
		// launcher for the same scan, fetch or reuse the local copy, refresh the STL records from
		// the unpacked files, then launch.
		m_runningMode = 4;
		m_caseCimage = caseCImage;
		setOriginalStlImages(stlCimages);

		RxLogWriter.writeLogMsg("Opening existing restoration...");

		// The scan id names the case folder under restorations; it comes from attribute 1103 or,
		// failing that, from the stored zip file name.
		m_ScanId = parseScanIdFromCadCamCase(caseCImage);
		RxLogWriter.writeLogMsg("Existing scan_id: " + m_ScanId);

		// When another launcher already works on this scan id, this one shows a message,
		// deregisters and releases its licences without starting anything.
		boolean isAlreadyInProcess = m_CadCamModule.isLauncherInProcess(m_ScanId, true);
		if(isAlreadyInProcess) {
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_CADCAM_IMPORT_UNFINISHED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
			m_CadCamModule.endLauncherProcess(this);
			m_CadCamModule.releaseLicenses();
			return;
		}

		// immediately register this as a new process to prevent further Launchers from the same scanId
		progressPhase = CASE_OPEN;
		// m_ScanId is already set here, so the CleanAndRescue run inside prepareProcessParams
		// leaves this scan folder out of both delete rules.
		ProcessBuilder pb = prepareProcessParams(null, null);

		try {
			// Returns the local scan folder and the time it was opened, reusing the cached copy
			// when its case info timestamp is not older than the server's; null means the download
			// or unpacking failed.
			AbstractMap.SimpleEntry<String, Long> ret = fetchCadCamCaseDataFromServerToLocalCache(caseCImage, m_cpatient, m_App.getImagingProxy(), getCadCamLaunchTarget(m_App.getBaseProxy()));

			if(ret == null || ret.getKey() == null) {
				JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_FAILED_TO_OPEN_CASE, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				m_CadCamModule.endLauncherProcess(this);
				m_CadCamModule.releaseLicenses();
				RxLogWriter.writeLogMsg("Failed to open scan " + m_ScanId);
				return;
			}

			// In mode 4 this only checks that the patient and scan folders exist and changes no
			// fields.
			getCurrentPatientPathAndScanId();

			String scanPath = ret.getKey();
			m_timeOfCaseOpening = ret.getValue(); //store timestamp for change detection

			// Create possible STL import records for editable STLs
			File stlFolder = new File(scanPath + FileTools.getFileSeparator() + "stl");

			// STL and PLY files unpacked from the case are matched to the records from
			// setOriginalStlImages by lower-case file name; files without a record are ignored
			// here.
			if(stlFolder.isDirectory()) {
				List<File> stlFiles = FileTools.findFilesFromFolder(stlFolder, "stl");
				stlFiles.addAll(FileTools.findFilesFromFolder(stlFolder, "ply"));

				// Update original filepaths for STL record
				for(File stlFile : stlFiles) {
					ExistingStlFile extStlFile = m_origStlFiles.get(stlFile.getName().toLowerCase());

					if(extStlFile == null) {
						continue;
					}
					RxLogWriter.writeLogMsg("ExistingStlFile entry found, updating file path and checksum");

					extStlFile.setStlFilePath(stlFile.getAbsolutePath());

					// Update MD5 checksum of original STL file

					String md5 = getMd5ForFile(stlFile);
					extStlFile.setOrigStlMd5(md5);
				}
			}

			runProcess(pb);
		} catch(Exception e) {
			RxLogWriter.writeLogMsg("FAILED to open existing CAD/CAM case or run the process: " + e.getMessage());
			e.printStackTrace(System.out);
			m_CadCamModule.endLauncherProcess(this);
			m_CadCamModule.releaseLicenses();
			return;
		} finally {
			// The opening wait dialog is hidden on every exit from the try block, including the
			// early return.
			if(m_waitOpening != null && m_waitOpening.isVisible()) {
				m_waitOpening.setVisible(false);
			}
		}
	}

	public void setOriginalStlImages(ArrayList<CImage> stlCimages) {
		// The map is rebuilt on each call, so a null list leaves it empty instead of keeping an
		// earlier case's records.
		m_origStlFiles = new HashMap<>();
		if(stlCimages == null) return;
		String stlName;

		for(CImage cimage : stlCimages) {
			if(cimage != null) {
				try {
					// Each image is reloaded from the imaging proxy; if that throws, the passed-in
					// object is used as it is.
					cimage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), false, false);
				} catch(Exception e) {
					e.printStackTrace(System.out);
				}
			}
			if(cimage == null) {
				continue;
			}

			// The string in attribute 1000 serves as the STL name; when it contains a directory
			// only the file name is kept, e.g. a value ending in /stl/Prep.stl gives the key
			// prep.stl.
			stlName = cimage.getStringAttrib(1000);

			if(stlName != null && (stlName.contains("/") || stlName.contains("\\"))) {
				try {
					File stlFile = new File(stlName);
					stlName = stlFile.getName() != null ? stlFile.getName() : stlName;
				} catch(Exception e) {
					RxLogWriter.writeLogMsg("FAILED to parse original stl name for '" + stlName + "' : " + e.getMessage());
				}
			}

			// Empty names get no entry; two images whose names differ only in case share one key
			// and the later one wins.
			if(stlName != null && !stlName.isEmpty()) {
				String expectedStlName = stlName.toLowerCase();
				ExistingStlFile extStlFile = new ExistingStlFile(cimage, stlName);
				m_origStlFiles.put(expectedStlName, extStlFile);
			}
		}
	}

	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL) {
		return prepareProcessParams(prepSTL, opposingSTL, false);
	}

	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL, boolean import3mTtLaunch) {
		return prepareProcessParams(prepSTL, opposingSTL, import3mTtLaunch, null, null, null, null, null);
	}

	/**
	 * Builds the full argument list for the external application and, as side effects, creates the
	 * patient cache folder, maximises the parent frame and runs cache rescue and cleanup. Returns
	 * null when no launch target is configured, no licence string applies or the patient path
	 * cannot be derived; the first two cases also clear ableTolaunch.
	 */
	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL, boolean import3mTtLaunch,
			String crownSTL, String crownPTS, String copingSTL, String copingPTS,
			String millModelSTL) {

		ProcessBuilder pb = null;
		LinkedList<String> args = new LinkedList<String>();

		// A null launch target skips everything below; the else branch deregisters the launcher
		// and warns that the launch application is not configured.
		LaunchTarget launchTarget = getCadCamLaunchTarget(m_App.getBaseProxy());

		if(launchTarget != null) {
			String fileName = null;
			LinkedList<String> altFiles = null;
			final String PASS_PHRASE = "CHANGE_ME_16BYTE";

			// Day and month are plain numbers that are zero-padded below, so day 5 of month 3
			// yields 0503, followed by the four-digit year.
			Calendar today = Calendar.getInstance();
			String currentDayOfMonth = "" + today.get(Calendar.DAY_OF_MONTH);
			String currentMonth = "" + (today.get(Calendar.MONTH)+1); //january (month idx 0) as 1
			String currentYear = "" + today.get(Calendar.YEAR);

			String licenseString = "";

			// Design and scan together, or neither in modes 5 and 6, select the combined licence
			// string; one licence alone selects its own string; otherwise the string stays empty
			// and the launch is refused.
			if(m_designLicensed) {
				if(m_scanLicensed) {
					licenseString = "ROMESCDE";
				} else {
					licenseString = "ROMEDSGN";
				}
			} else if(m_scanLicensed) {
				licenseString = "ROMESCAN";
			} else if(m_runningMode == 5 || m_runningMode == 6) {
				licenseString = "ROMESCDE";
			}

			if(licenseString.isEmpty() || licenseString.length()<2) {
				RxLogWriter.writeLogMsg("CAD/CAM module was not licensed (or all licenses in use)");
				ableTolaunch = false;
				return null;
			}

			// The plain text is day, month and year digits followed by the licence string; it is
			// AES-encrypted with the constant pass phrase and sent as -license. If encryption
			// throws, the trace is printed and an empty -license value is sent.
			String currDateDateString = "";
			currDateDateString = currDateDateString+(currentDayOfMonth.length()<2 ? "0"+currentDayOfMonth : currentDayOfMonth);
			currDateDateString = currDateDateString+(currentMonth.length()<2 ? "0"+currentMonth : currentMonth);
			currDateDateString = currDateDateString+currentYear;
			currDateDateString = currDateDateString+licenseString;

			String encryptedPw = "";

			try {
				encryptedPw = TxtEncrypter.encryptUsingAES(PASS_PHRASE.getBytes("UTF-8"), currDateDateString.getBytes("UTF-8"));
			} catch(UnsupportedEncodingException e2) {
				e2.printStackTrace(System.out);
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}

			// Surrounding quotes are stripped from the executable path so File can resolve it; its
			// parent folder becomes the working directory.
			String cmdLine = launchTarget.getCommandLine();
			String path = launchTarget.getPath();
			if(path.startsWith("\"")) path = path.substring(1,path.length());
			if(path.endsWith("\"")) path = path.substring(0,path.length()-1);

			File exef = new File(path);
			File directory = exef.getParentFile();
			args.add(exef.getAbsolutePath());
			RxLogWriter.writeLogMsg("Launching!!: "+cmdLine);
			// A token is either a double-quoted run, quotes included, or a run of non-space
			// characters. Tokens containing -patientname, -rect=full, -originals=true or
			// -removescans=true (checked case-insensitively, in that order) are consumed here, the
			// last three setting flags, and %O in any case is dropped; every other token is
			// forwarded unchanged. E.g. -x "-rect=full" %o forwards only -x and turns off the
			// -rect argument.
			Scanner sc        = new Scanner(cmdLine);
			Pattern  pattern  = Pattern.compile("\"([^\"]*)\"|(\\S+)");


			String       token;
			boolean      waspath = false;
			boolean      useRect = true;

			while((token = sc.findInLine(pattern))!=null) {
				if(token. toLowerCase().contains("-patientname")) {
					System.out.println("Setting \"-patientname\" in command line params NOT supported");
				} else if(token.toLowerCase().contains("-rect=full")) {
					System.out.println("Setting \"-rect=full\" detected -> disabling -rect settings from process commands");
					useRect = false;
				} else if(token.toLowerCase().contains("-originals=true")) {
					System.out.println("-originals: Importing original prep and opposing in case of '3D Model Import' case");
					m_importOrigPrepAndOpposing = true;
				} else if(token.toLowerCase().contains("-removescans=true")) {
					System.out.println("-m_removeOtherScans: Remove scans");
					m_removeOtherScans = true;
				} else if (!token.toUpperCase().equals("%O")){
					args.add(token);
				}
			}

			// Null means the cache path of the launch target could not be determined; the user is
			// told to set the data path and no process is started.
			m_patientIdPath = generatePatientIdPath(m_cpatient, launchTarget);

			if(m_patientIdPath == null) {
				JOptionPane.showMessageDialog(m_parentFrame, "Edit PRESET_PLANCAD settings in Local Settings - External Applications", "Set -datapath Parameter In Scan Command", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// original full names may contain whitespaces -- Placing the entire added object in single
			// quotes will allow whitespaces but removes the possible quotes around the argument.
			// (Hence the context -datapath=PATH -> -datapath='PATH')
			m_patientName =  generateBasePatientName(m_cpatient);

			args.add("\"-patientname='"+m_patientName+"'\"");


			// The patient id folder is created before launch so the external application can write
			// into it.
			File newCasePath = new File(m_patientIdPath);
			if(!newCasePath.exists()) {
				newCasePath.mkdirs();
			}

			args.add("\"-datapath='"+m_patientIdPath+"'\"");
			RxLogWriter.writeLogMsg("Using case folder: "+m_patientIdPath);

			args.add("\"-license='"+encryptedPw+"'\"");

			// Later checks override earlier ones: import_3m replaces the mode value, any existing
			// crown or coping file gives mill_coping, and an existing mill model file gives
			// mill_direct last, so it wins over all of them.
			String startupMode = "";
			switch(m_runningMode) {
			case 4:
				startupMode = "open";
				break;
			case 5:
				startupMode = "settings";
				break;
			case 1:
			default:
				startupMode = "new";
				break;
			}

			if(import3mTtLaunch) {
				startupMode = "import_3m";
			}

			if(crownSTL != null && !crownSTL.isEmpty() && new File(crownSTL).isFile()) {
				startupMode = "mill_coping";
				args.add("\"-crownSTL='"+crownSTL+"'\"");
			}

			if(crownPTS != null && !crownPTS.isEmpty() && new File(crownPTS).isFile()) {
				startupMode = "mill_coping";
				args.add("\"-crownMarginPTS='"+crownPTS+"'\"");
			}

			if(copingSTL != null && !copingSTL.isEmpty() && new File(copingSTL).isFile()) {
				startupMode = "mill_coping";
				args.add("\"-copingSTL='"+copingSTL+"'\"");
			}

			if(copingPTS != null && !copingPTS.isEmpty() && new File(copingPTS).isFile()) {
				startupMode = "mill_coping";
				args.add("\"-copingMarginPTS='"+copingPTS+"'\"");
			}

			if(millModelSTL != null && !millModelSTL.isEmpty() && new File(millModelSTL).isFile()) {
				startupMode = "mill_direct";
				args.add("\"-millModelSTL='"+millModelSTL+"'\"");
			}

			args.add("\"-startupmode='"+startupMode+"'\"");
			args.add("\"-mode='planmeca'\"");
			// -casetimestamp is sent only when a scan id is already known, as in mode 4; a new
			// case gets its scan id from the folder found after the session.
			if(m_ScanId!=null && !m_ScanId.isEmpty()){
				args.add("\"-casetimestamp='"+m_ScanId+"'\"");
			}

			if(prepSTL!=null && !prepSTL.isEmpty() && opposingSTL!=null && !opposingSTL.isEmpty() && new File(opposingSTL).isFile() && new File(prepSTL).isFile()) {
				args.add("\"-prepSTL='"+prepSTL+"'\"");
				args.add("\"-opposingSTL='"+opposingSTL+"'\"");
			}


			// the main frame is maximized and the launched application is placed below its title area
			int yDiff = 71; //window title and control box height


			// -rect=full in the command line disables the -rect parameter

			m_parentFrame.setExtendedState(m_parentFrame.MAXIMIZED_BOTH);
			int windowX = 0;
			int windowY = 0;

			// The rectangle starts at x 0, y 71 and covers the screen below that, but never less
			// than 1920 by 1000: a 1366x768 screen gives -rect='0,71,1920,1000', a 2560x1440
			// screen gives -rect='0,71,2560,1369'.
			if(useRect) {
				Dimension scrd = UITools.getScreenSize(m_parentFrame);
				int finalY         = windowY + yDiff;
				int width          = (int) scrd.getWidth();
				int height         = (int) scrd.getHeight();
				int finalHeight    = height - yDiff;
				finalHeight        = finalHeight < 1000 ? 1000 : finalHeight;
				width              = width < 1920 ? 1920 : width;
				String rectString  = "\"-rect='" + windowX + "," + finalY + "," + width + "," + finalHeight + "'\"";
				RxLogWriter.writeLogMsg("Using rect setting: '" + rectString + "'");
				args.add(rectString);
			}

			// Default tooth numbering system to use in UI
			int defaultToothNumbering = RxSettings.getGN(100, 0);
			// Setting 100 equal to 1 selects ada numbering; any other value, including the default
			// 0, selects fdi.
			String toothNumberSystem = defaultToothNumbering == 1 ? "ada" : "fdi";
			args.add("\"-toothnumbersystem='" + toothNumberSystem + "'\"");

			// The command port is forwarded only when the module reports a positive port.
			if(m_CadCamModule.getPlanScanCmdPort() > 0) {
				args.add("\"-cmdport='" + m_CadCamModule.getPlanScanCmdPort() + "'\"");
			}

			// Local settings 421 and 422 each equal to 1 enable one export target; both together
			// send a single -export value listing the two.
			boolean exportPremiumData = CLocalSettings.getIntVal(421) == 1;
			boolean export3ShapeData = CLocalSettings.getIntVal(422) == 1;

			if(exportPremiumData && export3ShapeData) {
				args.add("\"-export='<plancad_premium|3shape>'\"");
			} else if(exportPremiumData)  {
				args.add("\"-export='<plancad_premium>'\"");
			} else if(export3ShapeData) {
				args.add("\"-export='<3shape>'\"");
			}

			RxLogWriter.writeLogMsg("new process builder:"+directory);
			pb = new ProcessBuilder(args);
			ableTolaunch = true;
			File logFile = new File("log");

			// Error output is merged into standard output so the Worker's single drain thread
			// consumes all of it.
			pb.redirectErrorStream(true);

			pb.directory(directory); //set workdirectory

			// Cleanup runs before launch on this thread: CleanAndRescue walks the whole local
			// cache, unsaved folders are offered for saving, which may show dialogs and upload
			// data, and old folders are deleted on a background thread. The application's current
			// patient, not m_cpatient, decides which id folder counts as the current patient's.
			String localCacheFolderPath = getLocalCacheFolderPath(launchTarget);

			// collect unsaved case folders to rescue and old case folders to delete from the local cache
			CleanAndRescue cleanAndRescue = new CleanAndRescue(localCacheFolderPath, m_ScanId, Integer.toString(m_App.getCurrentPatient().getPersonID()));
			cleanAndRescue.fillCleanAndRescueLists();
			
			ArrayList<UnsavedCaseObj> rescuableCaseFolders = cleanAndRescue.getRescuableCases();

			rescueUnsavedCaseFolders(rescuableCaseFolders);

			ArrayList<File> deletableCaseFolders = cleanAndRescue.getDeletableCases();

			removeUnusedCasefoldersFromLocal(deletableCaseFolders);
		} else {
			ableTolaunch = false;
			m_CadCamModule.endLauncherProcess(this);
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
		}

		return pb;
	}

	/**
	 * Snapshot taken just before launch: each patient-name folder in the patient id folder mapped
	 * to the scan folders under its restorations folder. getCurrentPatientPathAndScanId treats
	 * folders missing from it as created by the session.
	 */
	private HashMap<File, LinkedList<File>> m_initialFolderData;

	private void listInitialFolderContents(String baseCasePath, String patientName) {
		// The map is replaced on every call; a missing base folder leaves it empty, so every scan
		// folder found later counts as new.
		m_initialFolderData = new HashMap<>();

		File baseCaseDir = new File(baseCasePath);
		//record the existing case folders of each patient dir for comparison after the session

		if(baseCaseDir != null && baseCaseDir.isDirectory()) {
			File[] patiendDirs = baseCaseDir.listFiles();

			for(File patientDir : patiendDirs) {
				if(patientDir.isDirectory()) {
					File             patientRestorations  = new File(patientDir.getAbsolutePath() +
							FileTools.getFileSeparator() + "restorations" +
							FileTools.getFileSeparator());
					LinkedList<File> caseTimestampDirs    = new LinkedList<File>();

					// A patient folder without a restorations folder is still recorded, with an
					// empty list, so it is recognised as already existing.
					if(patientRestorations != null && patientRestorations.isDirectory()) {
						File[] subDirs = patientRestorations.listFiles();

						for(File subDir : subDirs) {
							if(subDir.isDirectory()) {
								caseTimestampDirs.add(subDir);
							}
						}
					}
					m_initialFolderData.put(patientDir, caseTimestampDirs);
				}
			}
		}
	}


	/**
	 * Sorts the candidate folders into five groups, offers to save those of the current patient in
	 * one yes/no dialog, and lists the others in an information dialog. New cases are matched by
	 * their patient id folder name, existing ones by a database search. On Yes, new cases are
	 * imported in mode 1 and modified ones in mode 4 against their original case image, each
	 * through a temporary zip.
	 */
	private void rescueUnsavedCaseFolders(ArrayList<UnsavedCaseObj> rescuableCaseFolders) {
		if(rescuableCaseFolders==null || rescuableCaseFolders.size()<=0) {
			return;
		}

		ArrayList<UnsavedCaseObj> newCasesOfCurrentPatient = new ArrayList<>();
		ArrayList<UnsavedCaseObj> newCasesOfOtherPatients = new ArrayList<>();
		ArrayList<UnsavedCaseObj> existingCasesOfCurrentPatient = new ArrayList<>();
		ArrayList<UnsavedCaseObj> existingCasesOfOtherPatients = new ArrayList<>();
		ArrayList<UnsavedCaseObj> casesThatMayBelongToMultiplePatients = new ArrayList<>();

		RxLogWriter.writeLogMsg("Possibly unsaved case folders found: "+rescuableCaseFolders.size());

		// Temporary zips for rescued cases go to an importing subfolder of the CAD/CAM base
		// directory.
		String zipFolderStr  = getWinBaseDirCADCAM() + "importing";
		File zipFolder       = new File(zipFolderStr);
		if(!zipFolder.isDirectory()) {
			zipFolder.mkdirs();
		}

		final CPatient currentPatient = m_App.getCurrentPatient();
		// Compared case-insensitively with the id folder name parsed from each new case's path.
		String dispId_current = Integer.toString(currentPatient.getPersonID());

		for(UnsavedCaseObj scanFolderObj : rescuableCaseFolders) {
			if(scanFolderObj.isNewCase) {
				if(scanFolderObj.parsePatientId()!=null && scanFolderObj.parsePatientId().equalsIgnoreCase(dispId_current)) {
					newCasesOfCurrentPatient.add(scanFolderObj);
				} else {
					newCasesOfOtherPatients.add(scanFolderObj);
				}
			} else {
				// Search the patient by name and person id, then by external id, then by other id

				Person dbPerson = new Person();
				// The database is searched three times with the same id string, each only if the
				// previous search found nothing: as person id with both names, then as external
				// id, then as other id, with the names kept set. A non-numeric id makes the first
				// step fail with a log message, leading straight to the external id search.
				ArrayList<CPatient> patSearchResult = new ArrayList<CPatient>();
				try {

					dbPerson.setFirstName(scanFolderObj.getPatientFirstName());
					dbPerson.setLastName(scanFolderObj.getPatientLastName());
					dbPerson.setPersonID(Integer.parseInt(scanFolderObj.getPatientPersonId()));
					patSearchResult = m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
				} catch(RemoteException e) {
					e.printStackTrace(System.out);
				} catch(Exception e) {
					RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Failed to parse patient id from scan folder path data '" + scanFolderObj.getPatientPersonId() + "': " + e.getMessage());
				}

				try {
					if(patSearchResult.isEmpty()){
						dbPerson.setPersonID(0); //search with external ID instead
						dbPerson.setExternalID(scanFolderObj.getPatientPersonId());
						patSearchResult = m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
						if(!patSearchResult.isEmpty()) {
							RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Patient search results found with ext id '" + scanFolderObj.getPatientPersonId() + "'");
						}
					}

					if(patSearchResult.isEmpty()){
						dbPerson.setExternalID(""); //search with other ID instead
						dbPerson.setOtherID(scanFolderObj.getPatientPersonId());
						patSearchResult = m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
						if(!patSearchResult.isEmpty()) {
							RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Patient search results found with other id '" + scanFolderObj.getPatientPersonId() + "'");
						}
					}
				} catch(RemoteException e) {
					e.printStackTrace(System.out);
				} catch(Exception e) {
					e.printStackTrace(System.out);
				}

				// Exactly one match is decided by isSamePatient; no match counts as another
				// patient's case; several matches that include the current patient are set aside
				// as ambiguous and only listed, never imported.
				if(patSearchResult.size()==1) {
					CPatient patToImport = patSearchResult.get(0);
					if(isSamePatient(currentPatient, patToImport)) {
						existingCasesOfCurrentPatient.add(scanFolderObj);
					} else {
						existingCasesOfOtherPatients.add(scanFolderObj);
					}
				} else {
					//Check if the current patient is among the results
					boolean currentPatientInList = false;
					for(CPatient pat : patSearchResult) {
						if(isSamePatient(currentPatient, pat)) {
							currentPatientInList = true;
							break;
						}
					}

					if(currentPatientInList) {
						casesThatMayBelongToMultiplePatients.add(scanFolderObj);
					} else {
						existingCasesOfOtherPatients.add(scanFolderObj);
					}
				}
			}
		}

		StringBuilder sb = new StringBuilder(512);
		boolean promptMessage = false; //default

		// A prompt is built only when the current patient has new or modified cases; the three
		// branches differ only in wording and in listing new, modified or both groups.
		if(!newCasesOfCurrentPatient.isEmpty() && existingCasesOfCurrentPatient.isEmpty()) {
			//new case folders for current patient found
			promptMessage = true;

			sb.append("<html>").append("The following unsaved case folder(s) for current patient were found: ").append("<br>");
			buildMessage(sb, newCasesOfCurrentPatient);

			sb.append("<br><br>").append("Select Yes to save the case(s) for the current patient.").append("<br>")
			.append("To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case.").append("</html>");
		} else if(newCasesOfCurrentPatient.isEmpty() && !existingCasesOfCurrentPatient.isEmpty()) {
			//modified existing case folders for current patient found
			promptMessage = true;

			sb.append("<html>").append("The following modified but unsaved case folder(s) for current patient were found: ").append("<br>");
			buildMessage(sb, existingCasesOfCurrentPatient);

			sb.append("<br><br>").append("Select Yes to save the case(s) for the current patient.").append("<br>")
			.append("To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case.").append("</html>");
		} else if(!newCasesOfCurrentPatient.isEmpty() && !existingCasesOfCurrentPatient.isEmpty()) {
			promptMessage = true;

			sb.append("<html>")
			.append("The following new unsaved and modified case folder(s) for current patient were found: ").append("<br>");

			sb.append("<br>").append(" New unsaved case folder(s)");
			buildMessage(sb, newCasesOfCurrentPatient);

			sb.append("<br>").append(" Modified case folder(s)");
			buildMessage(sb, existingCasesOfCurrentPatient);

			sb.append("<br><br>").append("Select Yes to save the case(s) for the current patient.").append("<br>")
			.append("To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case.").append("</html>");
		}

		ArrayList<CImage> importedCaseImages = new ArrayList<>();
		LinkedList<CImage> imported3dModels = new LinkedList<>();

		// On Yes only the current patient's new and modified groups are imported; other and
		// ambiguous groups appear only in the later information dialog.
		if(promptMessage && askForImport(sb.toString())) {

			//Import NEW UNSAVED cases
			newCasesOfCurrentPatient.forEach((unsavedCase) -> {
				CImage caseCImage = null;
				LinkedList<CImage> importedSTLs = new LinkedList<>();
				// The server time taken here is passed both to the import and to the case info
				// update of this case.
				long serverTimestamp = CadCamImporter.getServerTime(m_App);

				String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + unsavedCase.scanIdPath.getName() + ".zip";

				caseCImage = importCadcamContents(m_App, caseCImage, currentPatient, importedSTLs,
						unsavedCase.fpathpar(), unsavedCase.parseBaseDirAbsolutePath(), unsavedCase.parsePatientNameFromScanPath(),
						unsavedCase.getScanID(), zipFileStr, 1, null, serverTimestamp, true, isStlTransactionEnabled);
				// A null case image means this case's import failed; the lambda returns, skipping
				// the case info update, folder merge and zip deletion for it only.
				if(caseCImage == null) return;

				importedCaseImages.add(caseCImage);
				imported3dModels.addAll(importedSTLs);

				updateCaseInfoFile(unsavedCase.fpathpar(), unsavedCase.scanIdPath.getName(), caseCImage.getImageID(), serverTimestamp, 0, currentPatient);

				// Mode 1 with moveScanDir true lets a suffixed duplicate patient folder holding
				// this scan be merged into the base patient folder.
				removeExtraPatientDirs(unsavedCase.parseBaseDirAbsolutePath(), unsavedCase.parsePatientNameFromScanPath(),
						generateBasePatientName(m_cpatient), 1, unsavedCase.getScanID(), true);

				File zipFileToDelete = new File(zipFileStr);
				if(zipFileToDelete.isFile()) {
					if(!zipFileToDelete.delete()) {
						RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
					}
				}
			});


			//Import MODIFIED cases for same patient
			existingCasesOfCurrentPatient.forEach((unsavedCase) -> {
				ImageInfo getImageInfo = new ImageInfo();
				// A modified case is imported onto its original case image, loaded by the image id
				// read from its case info file; if loading fails the import receives null.
				getImageInfo.setImageID(unsavedCase.getOrigImageId());

				CImage caseCImage = null;
				try {
					caseCImage = m_App.getImagingProxy().getCImage(getImageInfo, false, false);
				} catch(RemoteException e1) {
					e1.printStackTrace(System.out);
				} catch(Exception e1) {
					e1.printStackTrace(System.out);
				}

				CImage importCImage = caseCImage;

				LinkedList<CImage> importedSTLs = new LinkedList<>();
				long serverTimestamp = CadCamImporter.getServerTime(m_App);
				// Supplies the STL images already attached to the original case image, keyed by
				// lower-case file name, to the import.
				HashMap<String, ExistingStlFile> origStlFiles = getOrigStlsOfCase(importCImage, unsavedCase.fpathpar());
				String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + unsavedCase.scanIdPath.getName() + ".zip";

				caseCImage = importCadcamContents(m_App, importCImage, currentPatient, importedSTLs,
						unsavedCase.fpathpar(), unsavedCase.parseBaseDirAbsolutePath(), unsavedCase.parsePatientNameFromScanPath(),
						unsavedCase.scanIdPath.getName(), zipFileStr, 4, origStlFiles, serverTimestamp, true, isStlTransactionEnabled);
				if(caseCImage == null) return;

				importedCaseImages.add(caseCImage);
				imported3dModels.addAll(importedSTLs);

				updateCaseInfoFile(unsavedCase.fpathpar(), unsavedCase.scanIdPath.getName(), caseCImage.getImageID(), serverTimestamp, 0, currentPatient);

				File zipFileToDelete = new File(zipFileStr);
				if(zipFileToDelete.isFile()) {
					if(!zipFileToDelete.delete()) {
						RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
					}
				}
			});

		} else {
			RxLogWriter.writeLogMsg("User skipped import of unsaved cad/cam cases");
		}

		// The module's case list is refreshed once for all imported cases, with a null case image
		// and all imported STLs.
		if(!importedCaseImages.isEmpty()) {
			m_CadCamModule.addToCaseList(null, imported3dModels);
			JOptionPane.showMessageDialog(m_parentFrame, "CAD/CAM case folder(s) saved successfully", "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
		}

		// Cases for other patients
		if(m_showDialogTellingAboutOtherPatientsUnsavedCases) {
			promptMessage = false; //default
			sb = new StringBuilder(512);
			//Inform about cases of other patients so the user may import them later manually
			if(!newCasesOfOtherPatients.isEmpty() || !existingCasesOfOtherPatients.isEmpty() || !casesThatMayBelongToMultiplePatients.isEmpty()) {
				promptMessage = true;

				sb.append("<html>").append("The following unsaved case folders were found for patient(s) other than currently open one. ").append("<br>")
				.append("In order to save the case folders to Romexis, open PlanCad for specified patient or import case folder manually (File > Import > Import CAD/CAM Case). ").append("<br>");

				if(!newCasesOfOtherPatients.isEmpty()) {
					buildMessage(sb, newCasesOfOtherPatients, true);
				}

				if(!existingCasesOfOtherPatients.isEmpty()) {
					sb.append("<br><br>");
					buildMessage(sb, existingCasesOfOtherPatients, true);
				}

				if(!casesThatMayBelongToMultiplePatients.isEmpty()) {
					sb.append("<br><br>");
					buildMessage(sb, casesThatMayBelongToMultiplePatients, true);
				}

				sb.append("</html>");
			}
			if(promptMessage) {
				m_showDialogTellingAboutOtherPatientsUnsavedCases = false; // show this only once

				JOptionPane.showMessageDialog(m_parentFrame, sb.toString(), "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	private void buildMessage(StringBuilder sb, List<UnsavedCaseObj> cases) {
		buildMessage(sb, cases, false);
	}

	/**
	 * At most five cases are listed: eight cases show the first five and then 'and 3 more
	 * case(s)'. With patient info each entry shows the patient-name and id folder names parsed
	 * from the path, then the full path.
	 */
	private void buildMessage(StringBuilder sb, List<UnsavedCaseObj> cases, boolean addPatientInfo) {
		final int numberOfCasesToShowInList = 5; //to keep size of popup window in check

		// if there are many unsaved cases, show only n first and show value of rest as number
		int numberOfNotShownCases = 0;

		if(cases.size() > numberOfCasesToShowInList) {
			ArrayList<UnsavedCaseObj> tmpCases = new ArrayList<>();

			for(int i = 0; i < numberOfCasesToShowInList; i++) {
				tmpCases.add(cases.get(i));
			}

			numberOfNotShownCases = cases.size() - tmpCases.size();
			cases = tmpCases;
		}

		if(!addPatientInfo) {
			cases.forEach((unsavedCase) -> {
				sb.append("<br>").append(unsavedCase.scanIdPath.getAbsolutePath());
			});
		} else {
			cases.forEach((unsavedCase) -> {
				sb.append("<br><br>");
				sb.append("Patient name: ");

				if(unsavedCase.parsePatientNameFromScanPath() != null) {
					sb.append(unsavedCase.parsePatientNameFromScanPath());
				}

				sb.append("<br>");
				sb.append("Patient ID: ");

				if(unsavedCase.parsePatientId() != null) {
					sb.append(unsavedCase.parsePatientId());
				}

				sb.append("<br>").append(unsavedCase.scanIdPath.getAbsolutePath());
			});
		}

		if(numberOfNotShownCases > 0) {
			sb.append("<br><br>").append("and ").append(numberOfNotShownCases).append(" more case(s)");
		}
	}

	/**
	 * Collects the STL images whose attribute 625 equals the case image id, keyed by lower-case
	 * file name as in setOriginalStlImages, and marks each record's MD5 with the string update
	 * instead of a checksum. Nothing is collected unless the case folder has an stl subfolder; all
	 * images of type 8, subtype 0 are fetched and filtered one by one. An exception returns what
	 * was collected so far.
	 */
	private HashMap<String, ExistingStlFile> getOrigStlsOfCase(CImage importCImage, String fpathpar) {
		HashMap<String, ExistingStlFile> origStls = new HashMap<>();

		try {
			// Create possible STL import records for editable STLs
			File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + "stl");

			if(stlFolder.isDirectory()) {
				FileTools.findFilesFromFolder(stlFolder, "stl");

				//fetch all the stls belonging to the current case image and save their names for later comparison
				ImageInfo stlImageInfo    = new ImageInfo();

				stlImageInfo.setImageType(8);
				stlImageInfo.setImageSubType(0);

				LinkedList<ImageInfo> stlImageInfos = m_App.getImagingProxy().getImageInfos(stlImageInfo);
				CImage stlIm = null;

				for(ImageInfo stlImInfo : stlImageInfos) {
					stlIm = m_App.getImagingProxy().getCImage(stlImInfo, false, false);

					if(stlIm != null) {
						ImageAttrib parentAttrib = stlIm.getAttrib(625);

						if(parentAttrib != null) {
							int parentImageId = parentAttrib.getIntValue();

							// stl is child of the case image -> save path and image
							if(parentImageId == importCImage.getImageID()) {
								String stlName = stlIm.getStringAttrib(1000);

								if(stlName != null && (stlName.contains("/") || stlName.contains("\\"))) {
									try {
										File stlFile = new File(stlName);

										stlName = stlFile.getName() != null ? stlFile.getName() : stlName;
									} catch(Exception e) {
										RxLogWriter.writeLogMsg("FAILED to parse original stl name for '" + stlName + "' : " + e.getMessage());
									}
								}

								if(stlName != null && !stlName.isEmpty()) {
									String expectedStlName = stlName.toLowerCase();

									ExistingStlFile extStlFile = new ExistingStlFile(stlIm, stlName);
									extStlFile.setOrigStlMd5("update");

									origStls.put(expectedStlName, extStlFile);
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			RxLogWriter.writeLogMsg("Failed to determine original STLs of case: " + e.getMessage());
		}

		return origStls;
	}

	/**
	 * Any answer other than Yes, including closing the dialog, returns false.
	 */
	private boolean askForImport(String message) {
		int     opt     = JOptionPane.showConfirmDialog(m_parentFrame, message, ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION);

		if(opt==JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Person ids, last names and first names must all be equal; names compare case-sensitively,
	 * and a null name on either side means not the same patient.
	 */
	private boolean isSamePatient(CPatient pat1, CPatient pat2) {
		String dispId_pat1 = Integer.toString(pat1.getPersonID());
		String dispId_pat2 = Integer.toString(pat2.getPersonID());

		if(dispId_pat1!=null && dispId_pat2!=null && dispId_pat1.equalsIgnoreCase(dispId_pat2)
				&& pat1.getLastName() != null && pat2.getLastName() != null && pat1.getLastName().equals(pat2.getLastName())
				&& pat1.getFirstName() != null && pat2.getFirstName() != null && pat1.getFirstName().equals(pat2.getFirstName())){
			return true;
		}
		return false;
	}

	/**
	 * Removes the listed characters, collapses whitespace runs to one space and trims, e.g. A/B,
	 * C. becomes AB C; an empty result becomes noname.
	 */
	public static String validateAllowedChars(String nameStr) {
		nameStr = nameStr.replaceAll("[/\\*\\[\\]\\\\\'´‘<>|?\":(),.;]", ""); //remove characters not allowed in folder names
		nameStr = nameStr.replaceAll("\\s+", " ");
		nameStr = nameStr.trim();

		if(nameStr.isEmpty()) {
			nameStr = "noname"; //always return a non empty name
		}

		return nameStr;
	}

	/**
	 * Filled from several threads: the prep/opposing import and the STL directory import both
	 * append here before the list is passed to the module's case list.
	 */
	LinkedList<CImage>    m_importedSTLs = new LinkedList<>(); //STLs imported for the current case image

	/**
	 * Imports the data from the folder & zip
	 */
	private void importContents() {
		// Finds the case folder the session wrote and decides whether anything needs saving. If so
		// it imports the case, copies the folder to a timestamped temporary location, uploads from
		// that copy and cleans up; otherwise it reports that nothing was saved. Both paths end the
		// launcher process on the module.
		boolean importDirsFound = getCurrentPatientPathAndScanId();
		String fpathpar  = null;
		File   caseIdPath = null;

		if(importDirsFound) {
			fpathpar = m_patientIdPath + FileTools.getFileSeparator() + m_patientName +
					FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + m_ScanId;
			RxLogWriter.writeLogMsg("Process finished, looking files from "+fpathpar);
			caseIdPath = new File(fpathpar);
		} else {
			RxLogWriter.writeLogMsg("Import not possible, pat_name:"+m_patientName+ " id:"+m_ScanId);

			// Only an opened case reports the missing folder; a new-case session that created
			// nothing reaches the nothing-saved message without it.
			if(m_runningMode == 4) {
				JOptionPane.showMessageDialog(m_parentFrame, "Patient data folder OR scan timestamp folder was missing, nothing to import." , ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
			}
		}

		boolean caseContentChanged = false;
// The label lets the change scan below leave the whole if statement at the first changed file.
LOOP:
		if(caseIdPath != null && caseIdPath.exists() && caseIdPath.isDirectory()) {
			//use dir of ScanID, that is, /datapath/pat_Name/restorations/scanId/

			if(caseIdPath.listFiles().length<3) {//3 or more entries are needed for import
				// A folder with fewer than three entries is never saved; it is deleted when it has
				// fewer than two entries or contains a pinfopath folder. E.g. pinfopath plus one
				// file is deleted, while two other entries are kept but not saved.
				String pinfoPathTrgt          = fpathpar + FileTools.getFileSeparator() + "pinfopath";
				File   pinfoPathFilDir        = new File(pinfoPathTrgt);

				if(pinfoPathFilDir.isDirectory() || caseIdPath.listFiles().length<2) {
					RxLogWriter.writeLogMsg("Case path '"+caseIdPath+"' did not contain importable files. Deleting folder from temp.");
					if(!FileTools.deleteAllFiles(caseIdPath)) {
						RxLogWriter.writeLogMsg("FAILED to delete case folder contents at " + caseIdPath.getAbsolutePath());
					}
					if(caseIdPath.exists() && !caseIdPath.delete()) {
						RxLogWriter.writeLogMsg("FAILED to delete case folder at " + caseIdPath.getAbsolutePath());
					}
				}
			} else if(m_runningMode != 4){
				caseContentChanged = true;
			} else {
				//opened existing case: content changed if any file was modified after the case was opened
				try {
					// In an opened case only a file modified after m_timeOfCaseOpening counts as a
					// change, and files under pinfopath are ignored; if listing the files fails
					// the case is saved anyway.
					LinkedList<File> filesOfCase = FileTools.findFilesFromFolder(caseIdPath, true);

					if(filesOfCase != null && filesOfCase.size() > 0) {
						for(File fileInCase : filesOfCase) {
							if(fileInCase.isFile()) {
								if(fileInCase.getAbsolutePath().toLowerCase().contains("pinfopath")) {
									continue; //pinfopath files are skipped in change detection
								} else if(fileInCase.lastModified() > m_timeOfCaseOpening) {
									System.out.println("File changed during cad/cam session: " + fileInCase.getAbsolutePath());
									caseContentChanged = true;
									break LOOP;
								}
							}
						}
					}
				} catch(Exception e) {
					caseContentChanged = true;
					RxLogWriter.writeLogMsg("FAILED to get count of Case content files in id path");
				}
			}
		}

		RxLogWriter.writeLogMsg("Case content in id path found for saving: " + caseContentChanged);

		// A new timestamped folder under stemp receives the copy that is zipped and uploaded; the
		// upload works from this copy rather than the case folder itself, and the whole stemp
		// subfolder is deleted at the end.
		String timestamp = "" + new Date().getTime();
		String tempScanBaseFolder = getWinBaseDirCADCAM() + "stemp" + FileTools.getFileSeparator() + timestamp + FileTools.getFileSeparator();
		File tempScanFolder = new File(tempScanBaseFolder + m_ScanId + FileTools.getFileSeparator());


		if(caseContentChanged) {
			RxLogWriter.writeLogMsg("New or updated cad/cam content found, updating case files to db.");

			try {
				progressPhase = CASE_SAVING;
				if(waitImport != null) {
					waitImport.setVisible(false);
				}

				// The monitor is shown from a separate thread, starting at m_progressCounter; the
				// cancel check right after closes it on the Swing thread if it is already
				// cancelled.
				m_saveProgressMonitor = new RxProgressMonitor(m_parentFrame, m_parentFrame, ResApp.T_CADCAM, ResImg3D.MSG_SAVING_CONTENTS + "...", 0, 100, true, false);

				m_saveProgressMonitor.setMillisToPopup(0);
				m_saveProgressMonitor.setMillisToDecideToPopup(0);
				m_saveProgressMonitor.setProgress(m_progressCounter);
				Thread showThread = (new Thread() {
					@Override
					public void run() {
						m_saveProgressMonitor.show();
					}
				});
				showThread.start();


				if(m_saveProgressMonitor != null && m_saveProgressMonitor.isCanceled()) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							if(m_saveProgressMonitor != null) {
								m_saveProgressMonitor.close();
							}
						}
					});
				}

				String zipFolderStr  = getWinBaseDirCADCAM();
				File zipFolder       = new File(zipFolderStr);

				if(!zipFolder.isDirectory()) {
					zipFolder.mkdirs();
				}
				
				// The case zip is named after the scan id and placed in the CAD/CAM base
				// directory.
				String zipFileStr = zipFolderStr + m_ScanId + ".zip";
				long serverTimestamp = CadCamImporter.getServerTime(m_App);

				boolean importFileBytesInMainThread = false; //file bytes are imported later in a separate thread
				// The returned case image replaces m_caseCimage and is what the later threads
				// upload to; a null result skips the upload.
				m_caseCimage = importCadcamContents(m_App, m_caseCimage, m_cpatient, m_importedSTLs, fpathpar, m_patientIdPath, 
						m_patientName, m_ScanId, zipFileStr, m_runningMode, m_origStlFiles, serverTimestamp,
						importFileBytesInMainThread, isStlTransactionEnabled);

				//refresh the image list so that newly imported 2D images are shown
				try {
					IImagingServices imagingServices = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
					imagingServices.refreshImageList(true);
				} catch(Exception e) {
					RxLogWriter.writeLogMsg("Exception on refreshing (2d) image list after attachment import: " + e.getMessage());
				}
				progressPhase = CASE_WAITING_MOVE;
				updateProgressMonitor();

				final String optionalMessage = "<html>Saving CAD/CAM contents on background. Please do not put your computer to sleep mode until the process has finished. <br />You can continue working on this module by closing this dialog.</html>";

				//Instructive dialog thread (not started)
				Thread optionalImportDlgThread = new Thread() {
					@Override
					public void run() {
						ToolTipManager.sharedInstance().setEnabled(false);
						JOptionPane notd = new JOptionPane(optionalMessage, JOptionPane.INFORMATION_MESSAGE);
						optionalWaitImport = notd.createDialog(m_parentFrame, ResApp.T_CADCAM);
						optionalWaitImport.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
						optionalWaitImport.setModal(true);
						optionalWaitImport.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
					}
				};

				// Check whether another launcher for same case is in import phase and wait until it has finished
				boolean anotherLauncherImporting = false;
				int i = 0;
				do {
					System.out.println("Checking other importers: "+i);
					if(anotherLauncherImporting) {
						try {
							Thread.sleep(1000);
						} catch(InterruptedException e) {
							e.printStackTrace(System.out);
						}
					}

					anotherLauncherImporting = m_CadCamModule.isAnotherLauncherForSameCaseInImportPhase(m_ScanId);
					i++;
				} while(anotherLauncherImporting && i < 60);

				progressPhase = CASE_MOVING;
				updateProgressMonitor();
				long starttime = new Date().getTime();
				boolean caseCopied = true;
				try {
					System.out.println("Start moving SCAN dir for saving...");

					// A failed copy clears caseCopied, which skips the upload and keeps the
					// snapshots folder.
					FileTools.copyDirectory(new File(fpathpar), tempScanFolder );
				} catch(IOException e1) {
					caseCopied = false;
					RxLogWriter.writeLogMsg("FAILED to copy case folder for saving: " + e1.getMessage());
					e1.printStackTrace(System.out);
				}
				long endtime  = new Date().getTime();
				starttime = endtime- starttime;
				System.out.println("Moved case content in "+(starttime)+"ms" );

				progressPhase = CASE_IMPORTING_STLS;
				updateProgressMonitor();

				// in 3D Model Import case, import prep and opposing again
				Thread threadImportOrigPrepAndOpposing =
						importOrigPrepAndOpposing(m_cpatient);
				// The prep/opposing thread is joined at once, so its STLs are in m_importedSTLs
				// before the case file import adds the list to the case list.
				try {
					threadImportOrigPrepAndOpposing.join();
				} catch(InterruptedException e) {
					e.printStackTrace(System.out);
				}

				Thread caseFileImportThread = null;
				// The upload needs a case image and a successful copy; a case marked reopened
				// meanwhile only gets its case list entry, and its server zip is left as it was.
				if(m_caseCimage != null && !importFileBytesInMainThread && caseCopied) {
					if(!m_isReOpened) {
						caseFileImportThread = importCaseFileInThread(m_caseCimage, fpathpar, zipFileStr, serverTimestamp, tempScanFolder, m_cpatient);
					} else {
						if(threadImportOrigPrepAndOpposing != null) {
							try {
								threadImportOrigPrepAndOpposing.join();
							} catch(InterruptedException e) {
								e.printStackTrace(System.out);
							}
						}
						m_CadCamModule.addToCaseList(m_caseCimage, m_importedSTLs);
						RxLogWriter.writeLogMsg("Case was reopened while content was being zipped -> aborting zip update to server.");
					}
				}

				updateProgressMonitor();

				// Joining keeps this launcher registered, and the progress monitor open, until the
				// upload thread, including any STL re-check, has finished.
				if(!importFileBytesInMainThread && caseFileImportThread != null) {
					try {
						caseFileImportThread.join();
						System.out.println("Case content zip import DONE");
					} catch(InterruptedException e) {
						e.printStackTrace(System.out);
					}
				}

				if(m_saveProgressMonitor != null) {
					m_saveProgressMonitor.setProgress(99);
				}

				try {
					// Snapshot files are removed from the case folder only after a successful copy
					// and after the upload thread, which reads snapshots from that folder, has
					// been joined.
					File snapshotsFolder = new File(fpathpar + FileTools.getFileSeparator() + "snapshots");

					if(caseCopied && snapshotsFolder.exists() && snapshotsFolder.isDirectory()) {
						if(FileTools.deleteAllFiles(snapshotsFolder)) {
							System.out.println("Deleted snapshot files after import: " + snapshotsFolder.getName());
						} else {
							System.out.println("Failed to delete snapshot files after import: " + snapshotsFolder.getAbsolutePath());
						}
					}
				} catch(Exception e3) {
					e3.printStackTrace(System.out);
				}

				if(m_saveProgressMonitor != null) {
					m_saveProgressMonitor.setProgress(100);
				}
			} finally {
				if(m_saveProgressMonitor != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if(m_saveProgressMonitor != null)
								m_saveProgressMonitor.close();
						}
					});

					m_saveProgressMonitor = null;
				}
				// Deregisters the launcher after the save, also when an exception leaves the try
				// block.
				m_CadCamModule.endLauncherProcess(this);
			}
		} else {
			RxLogWriter.writeLogMsg("CAD/CAM:no session files to import");
			m_CadCamModule.endLauncherProcess(this);

			// An unchanged opened case gets its case info rewritten with -1 and 0 as the two
			// timestamps, where opening passed -1 and the opening time.
			if(m_runningMode == 4 && m_caseCimage != null) {
				updateCaseInfoFile(fpathpar, m_ScanId, m_caseCimage.getImageID(), -1L, 0L, m_cpatient);
			}

			removeExtraPatientDirs(m_patientIdPath, m_patientName, generateBasePatientName(m_cpatient), m_runningMode, m_ScanId, false);

			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_NOTHING_SAVED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
		}
		// Removes the temporary copy and the module's exported STLs once either path has
		// completed.
		FileTools.deleteAllFiles(new File(tempScanBaseFolder));
		m_CadCamModule.deleteTempExportedSTLs();
	}


	//Test for the background saving dialog
	public static void main(String[] argh) {
		// Shows the background-saving message as a modal dialog on its own thread, with no
		// launcher or module involved.
		final String optionalMessage = "<html>Romexis is now saving data on background. Please do not close put your computer to sleep mode until this is finished. <br />You can continue working on this module by closing this dialog.</html>";

		Thread optionalImportDlgThread = new Thread() {
			@Override
			public void run() {
				ToolTipManager.sharedInstance().setEnabled(false);
				JOptionPane notd = new JOptionPane(optionalMessage, JOptionPane.INFORMATION_MESSAGE);
				JDialog optionalWaitImport = notd.createDialog(null, ResApp.T_CADCAM);
				optionalWaitImport.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				optionalWaitImport.setModal(true);
				optionalWaitImport.setVisible(true);
				ToolTipManager.sharedInstance().setEnabled(true);
			}
		};
		optionalImportDlgThread.start();
	}

	/**
	 * Starts and returns a thread that imports the two model files given to onRunCadCam as STL
	 * images of the case and appends them to m_importedSTLs. It does nothing unless the command
	 * line had -originals=true, the mode is 1 and both paths were given; each file is imported
	 * only if it exists and STL transactions are enabled.
	 */
	protected Thread importOrigPrepAndOpposing(CPatient patient) {

		Thread threadImportOrigPrepAndOpposing = new Thread() {
			@Override
			public void run() {
				if(m_importOrigPrepAndOpposing && m_runningMode == 1 && m_modelPrepSTL != null && m_modelOpposingSTL != null) {
					File prepModel = new File(m_modelPrepSTL);
					File opposingModel = new File(m_modelOpposingSTL);

					if(prepModel.isFile() && isStlTransactionEnabled) {
						CImage importedSTL = CadCamImporter.import3DModel(m_App, patient, m_caseCimage, null, null,
								prepModel, "Prep", 6, m_ScanId, m_runningMode);


						if(importedSTL != null) {
							m_importedSTLs.add(importedSTL);
						}

					}

					if(opposingModel.isFile() && isStlTransactionEnabled) {
						CImage importedSTL = CadCamImporter.import3DModel(m_App, patient, m_caseCimage, null, null,
								opposingModel, "Opposing", 4, m_ScanId, m_runningMode);

						if(importedSTL != null) {
							m_importedSTLs.add(importedSTL);
						}

					}
				}
			}
		};
		threadImportOrigPrepAndOpposing.start();

		return threadImportOrigPrepAndOpposing;
	}

	/**
	 * Set by the STL directory import thread; a value below 1 lets the upload thread re-check the
	 * STL folder later.
	 */
	int                   m_amountModelsFound = 0;

	/**
	 * JavaFX wait dialog shown while the process runs; it is created, updated and closed through
	 * Platform.runLater.
	 */
	Dialog<Boolean> m_dialog;


	/**
	 * Runs the save in stages: the STL directory import from the temporary copy runs in parallel
	 * with the snapshot import on this thread and with zipping the copy. The case list is updated
	 * after the STL import joins, the phase moves to case-file import before the zip is awaited,
	 * and the upload then runs in the returned, already started thread.
	 */
	protected Thread importCaseFileInThread(CImage caseCimage, String fpathpar, String zipFileStr, long serverTimestamp, File tempScanFolder, CPatient cpatient) {		

		Thread stlImportThread = new Thread() {
			public void run() {

				if(isStlTransactionEnabled) {
					// The count returned here decides whether the upload thread re-checks the STL
					// folder; a re-check happens only when this first import found no models.
					m_amountModelsFound = importSTLdir(m_App, cpatient, m_caseCimage, m_App.getCurrentUser(), 
							m_importedSTLs, tempScanFolder.getAbsolutePath(), m_ScanId, m_runningMode, m_origStlFiles);
				}
			}
		};
		stlImportThread.start();
		
		importSNAPSHOTSdir(m_App.getImagingProxy(), cpatient, caseCimage, fpathpar, m_App.getCurrentUser(), getClientWsId());
		updateProgressMonitor();

		Thread zipperThread = new Thread() {
			public void run() {
				CadCamImporter.zipDirectoryInFile(tempScanFolder.getAbsolutePath(), zipFileStr);
			}
		};
		zipperThread.start();

		try {
			stlImportThread.join();
			m_CadCamModule.addToCaseList(m_caseCimage, m_importedSTLs);
		} catch(InterruptedException e) {
			e.printStackTrace(System.out);
		}

		progressPhase = CASE_IMPORTING_CASE_FILE;
		try {
			zipperThread.join();
		} catch(InterruptedException e) {
			e.printStackTrace(System.out);
		}
		updateProgressMonitor();

		// The upload thread works on a new CImage built from the case image and changes its size
		// and pixel array on that object, not on m_caseCimage.
		final CImage imporCImage = new CImage(caseCimage);
		final CadCamLauncher thisLauncher = this;

		//1. IMPORTS 2. UPDATES CASE INFO (and sanity check)
		Thread caseFileImportThread = new Thread(new Runnable() {
			@Override
			public void run() {
				RxLogWriter.writeLogMsg("Case file import (thread)...");
				long importStartTime = new Date().getTime();
				byte[] caseFileBytes = null;

				try {
					// If reading the zip fails, the upload continues with a null array and an
					// image size of 0.
					caseFileBytes = FileTools.readAsBytes(zipFileStr);
					RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseFileBytes.length);
				} catch(Exception e) {
					RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + e.getMessage());
					e.printStackTrace(System.out);
				}

				updateProgressMonitor();

				try {
					// Upload happens only when doSanityCheck accepts the image; otherwise the
					// thread only logs, and the temporary zip is left in place.
					boolean isSanityCheckOk = CadCamImporter.doSanityCheck(m_App.getImagingProxy(), imporCImage);
					if(isSanityCheckOk) {
						ImageInfo importImageInfo = imporCImage.getImageInfo();
						importImageInfo.setImageSize(caseFileBytes != null ? caseFileBytes.length : 0);

						String strFileName = imporCImage.getStringAttrib(1);

						// The zip is written straight to the file path in attribute 1 when that
						// folder exists and is writable and the RMI property does not force remote
						// mode; otherwise it is sent through updateExistingImage.
						boolean isLocalSavePath = false;
						boolean isAlwaysRmiMode = RxProperties.getBoolProperty(RxProperties.KEY_B_CADCAM_USE_RMI);
						if(!isAlwaysRmiMode && strFileName != null && strFileName.length()>0) {
							try	{
								File       p          = new File(strFileName);
								File       dir        = p.getParentFile();
								if(dir.exists() && dir.canWrite()) {
									isLocalSavePath = true;
								}
							} catch(Exception e){
								RxLogWriter.writeStackTrace(e);
							}
						}
						CImage importedCimage = null;
						if(isLocalSavePath) {
							FileTools.writeByteArr(strFileName, caseFileBytes, false);
							importedCimage = imporCImage;
						} else {
							// The in-memory array is cleared for the update call and put back on
							// the object afterwards.
							byte[] arrIm = imporCImage.getArrImage();
							imporCImage.setArrImage(null);
							importedCimage = m_App.getImagingProxy().updateExistingImage(imporCImage, caseFileBytes, null);
							imporCImage.setArrImage(arrIm);
						}
						updateProgressMonitor();
						if(importedCimage != null) {
							importedCimage.setArrImage(null);
							m_App.getImagingProxy().updateImage(importedCimage);

							CadCamImporter.updateCaseInfoFile(fpathpar, m_ScanId, imporCImage.getImageID(), serverTimestamp, 0, m_cpatient);

							try {
								
								final int skipExtraStlCheck = RxSettings.getGN(1500, 0);
								// Re-check the STL folder for STLs that appeared after the first import, unless disabled by setting
							 	if(skipExtraStlCheck < 1 && m_amountModelsFound < 1 && !m_isReOpened && isStlTransactionEnabled) {

									// wait only the remaining part of the delay if the import was faster than it
									long importFinishingTime = new Date().getTime();
									long importDuration = importFinishingTime-importStartTime;
									// In mode 1 the re-check waits until 4000 ms after the upload
									// thread started: an upload taking 1500 ms sleeps 2500 ms, one
									// taking 5000 ms does not sleep.
									long stl_check_delay = 4000;
									if(m_runningMode == 1 && importDuration < stl_check_delay) {
										long remainingSleep = stl_check_delay - importDuration;
										System.out.println("Sleep for "+remainingSleep);
										Thread.sleep(remainingSleep);
									}

									File             stlFolder            = new File(tempScanFolder.getAbsolutePath() + FileTools.getFileSeparator() + "stl");
									List<File>       stlFiles              = new LinkedList<>();
									if(stlFolder.isDirectory()) {
										stlFiles = FileTools.findFilesFromFolder(stlFolder, "stl");
									}
									if(stlFiles.size() > 0) {
										RxLogWriter.writeLogMsg("Re-check STL dir...");
										progressPhase = CASE_IMPORTING_STLS;

										// The re-import runs only while the application still
										// shows the same patient and never for an -originals=true
										// session.
										CPatient currentPatient = m_App.getCurrentPatient();
										if(currentPatient != null && currentPatient.getPersonID() == cpatient.getPersonID() ) {
											if(!m_importOrigPrepAndOpposing) {//don't import possible stls in 3D Model Import case

												LinkedList<CImage> importedSTLs = new LinkedList<>();
												importSTLdir(m_App, cpatient, imporCImage, m_App.getCurrentUser(), importedSTLs, tempScanFolder.getAbsolutePath(), m_ScanId, m_runningMode, m_origStlFiles);
												// Only newly imported STLs trigger the re-zip and
												// the second upload, which repeats the sanity check
												// and the local-or-remote choice of the first one.
												if(importedSTLs.size() > 0) {
													RxLogWriter.writeLogMsg("New STLs have appeared in STL folder during delay time. Restart STL import...");
													RxLogWriter.writeLogMsg("RE-pack the case zip...");
													CadCamImporter.zipDirectoryInFile(tempScanFolder.getAbsolutePath(), zipFileStr);

													caseFileBytes = null;
													try {
														caseFileBytes = FileTools.readAsBytes(zipFileStr);
														RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseFileBytes.length);
													} catch(Exception e) {
														RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + e.getMessage());
														e.printStackTrace(System.out);
													}

													boolean isSanityCheckOk2 = CadCamImporter.doSanityCheck(m_App.getImagingProxy(), imporCImage);
													if(isSanityCheckOk2) {
														importImageInfo = imporCImage.getImageInfo();
														importImageInfo.setImageSize(caseFileBytes != null ? caseFileBytes.length : 0);
														RxLogWriter.writeLogMsg("RE-importing the case file zip to server");
														if(isLocalSavePath) {
															strFileName = imporCImage.getStringAttrib(1);
															FileTools.writeByteArr(strFileName, caseFileBytes, false);
															importedCimage = imporCImage;
														} else {
															importedCimage = m_App.getImagingProxy().updateExistingImage(imporCImage, caseFileBytes, null);
														}
														if(importedCimage != null) {
															importedCimage.setArrImage(null);
															m_App.getImagingProxy().updateImage(importedCimage);
															CadCamImporter.updateCaseInfoFile(fpathpar, m_ScanId, imporCImage.getImageID(), serverTimestamp, 0, m_cpatient);
															RxLogWriter.writeLogMsg("RE-importing done.");
														}
													} else {                               
														RxLogWriter.writeLogMsg("UNEXPECTED: Import thread2: Sanity check result " + imporCImage.getImageID() + " not expected... Import as new image");
													}
													m_CadCamModule.addToCaseList(imporCImage, importedSTLs);
												}
											} else {
												RxLogWriter.writeLogMsg("Restarting STL import cancelled due to IMPORT STL launch type...");
											}
										} else {
											RxLogWriter.writeLogMsg("Restarting STL import cancelled due to changed patient ("+cpatient.getPersonID()+" -> "+(currentPatient == null ? "-" : currentPatient.getPersonID())+")");
										}
									} else {
										RxLogWriter.writeLogMsg("No STLs found from: "+stlFolder.getAbsolutePath());
									}
								}
							} catch(Exception ex) {
								RxLogWriter.writeLogMsg("Error occurred during STL folder re-check... "+ex.getMessage());
				
							} finally {
								// The phase returns to case-file import whatever the re-check did.
								progressPhase = CASE_IMPORTING_CASE_FILE;
							}

							RxLogWriter.writeLogMsg("Case file import thread finished!");
							// After a successful upload, a duplicate patient folder from a mode-1
							// session may be merged into the base patient folder.
							removeExtraPatientDirs(m_patientIdPath, m_patientName, generateBasePatientName(m_cpatient), m_runningMode, m_ScanId, true);
							updateProgressMonitor();
						}

						// The temporary zip is deleted only on the path where the sanity check
						// passed.
						File zipFileToDelete = zipFileStr != null ? new File(zipFileStr) : null;
						if(zipFileToDelete != null && zipFileToDelete.isFile()) {
							if(!zipFileToDelete.delete()) {
								RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
							}
						}
					} else {
						RxLogWriter.writeLogMsg("UNEXPECTED: Import thread: Sanity check result " + imporCImage.getImageID() + " not expected... Import as new image");
					}
				} catch(Exception e) {
					e.printStackTrace(System.out);
				}
			}
		});
		caseFileImportThread.start();

		return caseFileImportThread;
	}

	/**
	 * Merges a duplicate patient folder from a new-case session. Among sibling folders whose names
	 * contain, or are contained in, the current patient folder name, the most recently modified
	 * one is handled only if its name contains that name and ends with ')'. Its scanId folder is
	 * copied to the base patient's restorations folder when moveScanDir is set and no such folder
	 * exists there, then deleted; the duplicate itself is deleted when that scan was its only one
	 * or its restorations folder is empty.
	 */
	private static void removeExtraPatientDirs(String baseCasePath, String currentPatientName, String basePatientName, int runningMode, String scanId, boolean moveScanDir) {

		try {
			String currentPatientPath = baseCasePath + FileTools.getFileSeparator() + currentPatientName;
			File patDir = new File(currentPatientPath);
			String basePatientPath = baseCasePath + FileTools.getFileSeparator() + basePatientName;

			if(runningMode == 1 &&
					patDir.isDirectory() && patDir.getParentFile().isDirectory()) {
				File[] patDirs = patDir.getParentFile().listFiles();

				if(patDirs.length > 1) {
					//Find folders that look like duplicates of the current patient dir
					ArrayList<File> patDirsDefined = new ArrayList<File>();
					for(File dir : patDirs) {
						if(dir.isDirectory()) {
							if(currentPatientName.contains(dir.getName()) || dir.getName().contains(currentPatientName)) {
								patDirsDefined.add(dir);
							}
						}
					}
					if(patDirsDefined.size() > 1) {
						File newestDir = patDirsDefined.get(0);
						for(File dir : patDirsDefined) {
							if(dir.lastModified() > newestDir.lastModified()) {
								newestDir = dir;
							}
						}
						// E.g. with siblings NAME and NAME (2) and the session in NAME (2), both
						// match, the newest is NAME (2) and it qualifies; with only one matching
						// folder nothing happens.
						String patDirName = newestDir.getName().trim();
						if(patDirName.contains(currentPatientName) && patDirName.endsWith(")")) { // ")" is not part of the original name, but added automatically
							boolean patDirEmpty = false;

							String scansPath = newestDir.getAbsolutePath() + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
							File scansDir = new File(scansPath);
							if(scansDir.isDirectory()) {
								File[] scanDirs = scansDir.listFiles();
								if(scanDirs.length > 0) {
									for(File scanDir : scanDirs) {
										if(scanDir.getName().equalsIgnoreCase(scanId)) {
											if(scanDirs.length == 1) {
												//only scan dir present in restoration dir -> parent duplicate dir is empty of scans and can be removed
												patDirEmpty = true;
											}
											// The copy depends on moveScanDir; the scan folder in
											// the duplicate is deleted in both cases.
											if(moveScanDir) {
												try { 
													String scanUnderMainPatient = basePatientPath + FileTools.getFileSeparator() + "restorations" +
															FileTools.getFileSeparator() + scanId; 
													File targetScanDir = new File(scanUnderMainPatient);

													if(!targetScanDir.exists()) {
														FileTools.copyDirectory(scanDir, targetScanDir);
														RxLogWriter.writeLogMsg("Scan dir '" + scanId + "' moved to: " + targetScanDir);
													} else {
														RxLogWriter.writeLogMsg("Scan dir '" + scanId + "' was NOT moved because the target existed: " + targetScanDir);
													}
												} catch(Exception e) {
													e.printStackTrace(System.out);
												}
											}

											emptyAndDeleteDir(scanDir);
										}
									}
								} else {
									patDirEmpty = true; //no scans in the duplicate dir
								}
							}
							if(patDirEmpty) {
								emptyAndDeleteDir(newestDir);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			RxLogWriter.writeLogMsg("removeExtraPatientDirs exp: "+e.getMessage());
		}
	}

	/**
	 * Contents are removed first because File.delete removes only empty directories; failures are
	 * printed, not returned.
	 */
	private static void emptyAndDeleteDir(File newestDir) {
		if(newestDir != null && newestDir.isDirectory()) {
			if(!FileTools.deleteAllFiles(newestDir)) {
				System.out.println("Failed to empty dir: " + newestDir.getAbsolutePath());
			}
			if(!newestDir.delete()) {
				System.out.println("Failed to delete dir: " + newestDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Locates the finished session's case folder and reports whether one exists. In mode 4 it only
	 * checks that the known patient and scan folders exist. Otherwise it takes the first scan
	 * folder in the expected patient folder that is not in the pre-launch snapshot; failing that
	 * it adopts the most recently modified patient folder whose name starts with the base patient
	 * name, case-insensitively, if that folder is not in the snapshot, and takes its first scan
	 * folder. It may change m_ScanId and m_patientName.
	 */
	private boolean getCurrentPatientPathAndScanId() {
		String originalPatientPath = m_patientIdPath + FileTools.getFileSeparator() + m_patientName;
		File   originalPatientDir  = new File(originalPatientPath);
		if(m_runningMode == 4) {
			String originalScanPath = originalPatientPath + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + m_ScanId;
			File originalScanDir    = new File(originalScanPath);

			if(originalPatientDir != null && originalPatientDir.isDirectory()) {
				if(originalScanDir != null && originalScanDir.isDirectory()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			if(originalPatientDir.isDirectory()) {
				//a new case dir is one that did not exist before the launch
				LinkedList<File> origScanDirsOfPatient = null;
				if(m_initialFolderData != null && !m_initialFolderData.isEmpty()) {
					origScanDirsOfPatient = m_initialFolderData.get(originalPatientDir);
				}
				String restorationsPath = originalPatientPath + FileTools.getFileSeparator() + "restorations";
				File restorationsDir = new File(restorationsPath);
				if(restorationsDir.isDirectory()) {
					File[] scanDirs = restorationsDir.listFiles();
					for(File scanDir : scanDirs) {
						if(scanDir.isDirectory()) {
							boolean isExistingScanDir = false;

							if(origScanDirsOfPatient != null) {
								for(File origScanDir : origScanDirsOfPatient) {
									try {
										// Canonical paths are compared so that differently written
										// paths to the same folder still match.
										if(scanDir.getCanonicalPath().equals(origScanDir.getCanonicalPath())) {
											isExistingScanDir = true;
										}
									} catch(IOException e) {
										e.printStackTrace(System.out);
									}
								}
							}

							if(!isExistingScanDir) {
								m_ScanId = scanDir.getName();
								System.out.println("New case dir found: " +m_patientName +" : "+m_ScanId);
								return true;
							}
						}
					}
				}
			}

			// Reached when the expected patient folder is missing or holds no scan folder that is
			// new since the launch.
			File casePath = new File(m_patientIdPath);

			if(casePath.isDirectory()) {
				File[] patientDirs = casePath.listFiles();
				if(patientDirs.length!=1) {
					System.out.println("Detected "+patientDirs.length+" files/dirs in CAD/CAM case temp path: "+m_patientIdPath);
				}
				File latestUserDir = null;
				for(File patientDir : patientDirs) { //use the latest modified dir matching the patient name
					if(patientDir.isDirectory() && patientDir.getName().toLowerCase().startsWith(generateBasePatientName(m_cpatient).toLowerCase())) {
						if(latestUserDir == null) {
							latestUserDir = patientDir;
						} else if(patientDir.lastModified() > latestUserDir.lastModified()) {
							latestUserDir = patientDir;
						}
					}
				}

				if(latestUserDir != null && latestUserDir.isDirectory()) {
					// A latest folder that existed before launch means no new patient folder was
					// created.
					if(m_initialFolderData.containsKey(latestUserDir)) {
						RxLogWriter.writeLogMsg("New patient CAD/CAM dir NOT found");
						return false;
					}
					m_patientName = latestUserDir.getName();
					System.out.println("Possible (new) patient CAD/CAM dir found: " +m_patientName);
					//continue to check restorations of the new patient dir
				}

			}

			File patientRestorations = new File(m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator());
			if(patientRestorations.isDirectory()) {
				File[] scanDirs = patientRestorations.listFiles();
				if(scanDirs.length!=1) {
					RxLogWriter.writeLogMsg("Detected "+scanDirs.length+" entrys in CAD/CAM pat restorations path: "+patientRestorations);
				}
				// Listing order is not specified by File.listFiles, so with several scan folders
				// the one taken is whichever is listed first.
				for(File scanDir : scanDirs) {
					if(scanDir.isDirectory()) {
						m_ScanId = scanDir.getName();

						RxLogWriter.writeLogMsg("CAD/CAM scan '"+m_ScanId+"' dir found: "+scanDir.getAbsolutePath());
						return true;
					}
				}
				return false;
			} else {
				//No case for this patient.
				return false;
			}
		}
	}

	/**
	 * Deletes each given case folder on a background thread so the launch does not wait for it;
	 * failures are only logged.
	 */
	private void removeUnusedCasefoldersFromLocal(ArrayList<File> deletables) {
		// deleting may take a long time, so it is done in a separate thread
		Thread cleanerThread = new Thread(new Runnable() {
			@Override
			public void run() {

				for(final File pathToDelete : deletables) {
					RxLogWriter.writeLogMsg("Found a case folder older than one month. Deleting " + pathToDelete.getAbsolutePath());
					if(!FileTools.deleteAllFiles(pathToDelete)) {
						RxLogWriter.writeLogMsg("FAILED to delete cad/cam case folder contents at " + pathToDelete.getAbsolutePath());
					}
					if(pathToDelete.exists() && !pathToDelete.delete()) {
						RxLogWriter.writeLogMsg("FAILED to delete cad/cam case folder at " + pathToDelete.getAbsolutePath());
					}
				}
				RxLogWriter.writeLogMsg("Case path cleaner thread finished");
			}
		});
		cleanerThread.start();
	}

	/**
	 * Walks the local cache laid out as patient id, patient name, restorations, scan id, and fills
	 * two lists: folders to delete and unsaved folders to offer for rescue. Scan folders that a
	 * launcher is working on are skipped, and skipScanId is left out of both delete rules.
	 */
	class CleanAndRescue {

		String                         patientsPath     = "";
		String                         skipScanId       = "";
		ArrayList<File>                deletableTempCases;
		ArrayList<UnsavedCaseObj>      rescuableTempCases;
		String                         dispId_current   = "";

		public CleanAndRescue(String patientsPath, String skipScanId, String dispId_current) {
			this.patientsPath   = patientsPath;
			this.skipScanId     = skipScanId;
			this.dispId_current = dispId_current;
			deletableTempCases  = new ArrayList<File>();
			rescuableTempCases  = new ArrayList<UnsavedCaseObj>();
		}

		public ArrayList<File> getDeletableCases() {
			return deletableTempCases;
		}


		public ArrayList<UnsavedCaseObj> getRescuableCases() {
			return rescuableTempCases;
		}

		public void run() {
			fillCleanAndRescueLists();
		}

		/**
		 * For each scan folder the case info decides: none, with more than two entries, makes a
		 * new rescuable case; the skip flag leaves it alone; an open time of 0 or less with at
		 * least one nonzero timestamp marks a saved, closed case that may be deleted; anything
		 * else is rescuable when a file outside pinfopath is newer than the open time.
		 */
		public void fillCleanAndRescueLists() {

			Calendar monthAgo = Calendar.getInstance();
			long millisNow = monthAgo.getTimeInMillis();

			// One calendar month back from now: a case stamped 40 days ago is older than the
			// limit, one stamped 20 days ago is not.
			monthAgo.add(Calendar.MONTH, -1);
			long millisOneMonthAgo = monthAgo.getTimeInMillis();
			System.out.println("millisNow:" + millisNow + ";millisOneMonthAgo:" + millisOneMonthAgo);

			File[] patientIdPaths = new File(patientsPath).listFiles();

			for(File patientIdPath : patientIdPaths) {
				if(patientIdPath.isDirectory()) {
					File[] patientDuplicates = patientIdPath.listFiles();

					for(File patient : patientDuplicates) {
						if(patient.isDirectory()) {
							File[] patientContents = patient.listFiles();

							for(File restorations : patientContents) {
								if(restorations.isDirectory()) {
									if(restorations.getName().equalsIgnoreCase("restorations")) {
										File[] scanIdPaths = restorations.listFiles();

										for(File scanIdPath : scanIdPaths) {
											if(scanIdPath.isDirectory()) {
												//skip scans that are in process

												if(!m_CadCamModule.isLauncherInProcess(scanIdPath.getName(), false)) {
													CadCamLauncher.CadCamCaseStatusDetector cccsd = new CadCamCaseStatusDetector(scanIdPath);

													// Without a case info file the folder counts as a
													// new, never-saved case, but only with more than two
													// entries.
													if(cccsd.getCaseInfoFile() == null) {
														if(scanIdPath.listFiles().length > 2) {//strictly more than 2
															UnsavedCaseObj newCase = new UnsavedCaseObj(scanIdPath, true);
															rescuableTempCases.add(newCase);
														}
													} else {
														if(cccsd.getCaseInfoFile().skipCrashAndExpiryTest) {
															System.out.println("Skipping CleanAndRescue for scan path " + scanIdPath);
														}
														//case was saved and is not open
														else if(cccsd.getCaseInfoFile().caseOpenTimestamp <= 0 && 
																(cccsd.getCaseInfoFile().caseTimestamp!=0 || cccsd.getCaseInfoFile().caseOpenTimestamp!=0 )) {

															// A case timestamp of 0 or less never counts as old;
															// such a folder can still be deleted by the
															// -removescans rule.
															if(0 < cccsd.getCaseInfoFile().caseTimestamp && cccsd.getCaseInfoFile().caseTimestamp < millisOneMonthAgo) {
																//older than one month: delete, unless it belongs to the current patient or is the skipped scan
																if(!patientIdPath.getName().equalsIgnoreCase(dispId_current) && !scanIdPath.getName().equalsIgnoreCase(skipScanId)) {
																	deletableTempCases.add(scanIdPath);
																}

															} else if(m_removeOtherScans) { //remove other scans of the current patient
																try {
																	if(patientIdPath.getName().equalsIgnoreCase(dispId_current) && !scanIdPath.getName().equalsIgnoreCase(skipScanId)) {
																		deletableTempCases.add(scanIdPath);
																	}
																} catch(Exception e) {
																	System.out.println("Error processing removable scans of current patient: " + e.getMessage());
																}
															}
														} else {

															// Reached when the open time is positive, or both
															// timestamps are 0; in the latter case any file with
															// a modification time after 0 makes the folder a new
															// rescuable case.
															LinkedList<File> filesOfCase = FileTools.findFilesFromFolder(scanIdPath, true);
															if(filesOfCase != null && filesOfCase.size() > 0) {
																for(File fileInCase : filesOfCase) {
																	if(fileInCase.isFile()) {
																		if(fileInCase.getAbsolutePath().toLowerCase().contains("pinfopath")) {
																			continue; //pinfopath files are skipped in change detection
																		} else if(fileInCase.lastModified() > cccsd.getCaseInfoFile().caseOpenTimestamp) {
																			System.out.println("File changed after opening cad/cam case: " +fileInCase.getAbsolutePath());

																			UnsavedCaseObj unsavedCase = null;
																			if(cccsd.getCaseInfoFile().caseTimestamp.longValue() == 0 && cccsd.getCaseInfoFile().caseOpenTimestamp.longValue() == 0) {
																				unsavedCase = new UnsavedCaseObj(scanIdPath, true);
																			} else {
																				unsavedCase = new UnsavedCaseObj(scanIdPath, cccsd.getCaseInfoFile().firstName, cccsd.getCaseInfoFile().lastName, cccsd.getCaseInfoFile().patientId, cccsd.getCaseInfoFile().caseImageId);
																			}
																			if(unsavedCase != null) {
																				rescuableTempCases.add(unsavedCase);
																			}
																			break; //one changed file is enough
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			long millisAfter = new Date().getTime();

			System.out.println("time passed (sec): " + (((double) millisAfter - (double) millisNow) / (double) 1000));
			System.out.println("CleanAndRescue thread finished");
		}
	}

	/**
	 * Case folder in the local cache that was not saved to the database.
	 */
	class UnsavedCaseObj {
		/**
		 * All patient data is derived from this path: parsePatientNameFromScanPath gives the
		 * grandparent folder's name, and parsePatientId and parseBaseDirAbsolutePath give the
		 * great-grandparent's name and path. The five-argument constructor carries database
		 * patient data and the original case image id; the two-argument one marks a new case.
		 */
		final File    scanIdPath;
		String        patientFirstName, patientLastName, patientPersonId;
		int           origImageId;
		boolean       isNewCase; //no attributes from the database, this is a new case

		/**
		 * Names and id are trimmed, so they compare against database values without surrounding
		 * spaces.
		 */
		public UnsavedCaseObj(File scanIdPath, String patientFirstName, String patientLastName, String patientPersonId, int origImageId) {
			this.scanIdPath      = scanIdPath;
			this.patientFirstName = patientFirstName.trim();
			this.patientLastName  = patientLastName.trim();
			this.patientPersonId  = patientPersonId.trim();
			this.origImageId      = origImageId;
			this.isNewCase        = false;
		}

		public UnsavedCaseObj(File scanIdPath, boolean isNewCase) {
			this.scanIdPath      = scanIdPath;
			this.isNewCase        = isNewCase;
		}

		public File getScanIdPath() {
			return scanIdPath;
		}

		public String getPatientFirstName() {
			return patientFirstName;
		}

		public void setPatientFirstName(String patientFirstName) {
			this.patientFirstName = patientFirstName.trim();
		}

		public String getPatientLastName() {
			return patientLastName;
		}

		public void setPatientLastName(String patientLastName) {
			this.patientLastName = patientLastName.trim();
		}

		public String getPatientPersonId() {
			return patientPersonId;
		}

		public void setPatientPersonId(String patientPersonId) {
			this.patientPersonId = patientPersonId.trim();
		}

		public int getOrigImageId() {
			return origImageId;
		}

		public void setOrigImageId(int origImageId) {
			this.origImageId = origImageId;
		}

		/**
		 * Empty string once the folder is no longer a directory.
		 */
		public String getScanID() {
			return scanIdPath != null && scanIdPath.isDirectory() ? scanIdPath.getName() : "";
		}

		public String fpathpar() {
			return scanIdPath.getAbsolutePath();
		}

		private File restorations() {
			return scanIdPath.getParentFile();
		}

		private Optional<File> getPatientIdDirectory() {
			if(restorations() != null && restorations().getParentFile() != null) {
				return Optional.of(restorations().getParentFile().getParentFile());
			} else {
				return Optional.empty();
			}
		}

		public String parsePatientNameFromScanPath() {
			if(restorations() != null && restorations().getParentFile() != null) {
				return restorations().getParentFile().getName();
			}

			return null;
		}

		public String parsePatientId() {
			if(getPatientIdDirectory().isPresent()) {
				return getPatientIdDirectory().get().getName();
			}

			return null;
		}

		/**
		 * This patient id folder path is what the rescue passes to the import and to
		 * removeExtraPatientDirs as the base case path.
		 */
		public String parseBaseDirAbsolutePath() {
			if(getPatientIdDirectory().isPresent()) {
				return getPatientIdDirectory().get().getAbsolutePath();
			}

			return null;
		}
	}

	/**
	 * Marks the case as opened again while this launcher is still saving; the upload step then
	 * skips the zip upload.
	 */
	public void setIsReopened() {
		m_isReOpened = true;
	}

	public String getScanId() {
		return m_ScanId;
	}

	/**
	 * CASE_INITIATE lasts until onOpenRestoration or the Worker sets CASE_OPEN.
	 */
	public boolean isInInitPhase() {
		return progressPhase == CASE_INITIATE;
	}

	public boolean isInOpenPhase() {
		return progressPhase == CASE_OPEN;
	}

	public boolean isInSavingPhase() {
		return progressPhase == CASE_SAVING;
	}

	public boolean isWaitingMovePhase() {
		return progressPhase == CASE_WAITING_MOVE;
	}

	public boolean isInMovingPhase() {
		return progressPhase == CASE_MOVING;
	}

	public boolean isInStlImportPhase() {
		return progressPhase == CASE_IMPORTING_STLS;
	}

	public boolean isInZipImportPhase() {
		return progressPhase == CASE_IMPORTING_CASE_FILE;
	}

	/**
	 * Builds LAST FIRST in upper case, replaces a few accented letters (e.g. Ü becomes U, Å
	 * becomes A), drops remaining non-ASCII characters and removes folder-unsafe characters. A
	 * null patient gives an empty string, and blank names give name_not_found.
	 */
	public static String generateBasePatientName(CPatient patient) {
		if(patient == null)
			return "";

		String name = "";

		if(patient.getLastName() != null) {
			name = patient.getLastName().toUpperCase().trim() + " ";
		}

		if(patient.getFirstName() != null) {
			name = name + patient.getFirstName().toUpperCase().trim();
		}

		if(name.trim().length() < 1) {
			name = "name_not_found";
		}

		name = name.replace("ä", "a").replace("ö", "o").replace("å", "a").replace("ü", "u");
		name = name.replace("Ä", "A").replace("Ö", "O").replace("Å", "A").replace("Ü", "U");
		name = name.replaceAll("[^\\x00-\\x7F]", "");
		name = new String(name.getBytes()).trim();
		name = validateAllowedChars(name);

		return name;
	}

	/**
	 * Appends the person id and a separator directly to the local cache path, e.g. id 42 gives the
	 * cache path followed by 42 and a separator. Returns null when the cache path is unknown; a
	 * null patient throws.
	 */
	public static String generatePatientIdPath(CPatient patient, LaunchTarget launchTarget) {
		if(patient == null)
			throw new NullPointerException();

		String path = getLocalCacheFolderPath(launchTarget);

		if(path != null) {
			path = path + Integer.toString(patient.getPersonID()) + FileTools.getFileSeparator();
		}

		return path;
	}

	public static String generatePatientRestorationsFolderPath(CPatient patient, LaunchTarget launchTarget) {
		String path = generatePatientIdPath(patient, launchTarget);

		if(path != null) {
			path = path + generateBasePatientName(patient) + FileTools.getFileSeparator();
			path = path + "restorations" + FileTools.getFileSeparator();
		}

		return path;
	}

	/**
	 * Restorations path of the patient followed by a bracketed, formatted timestamp, with no
	 * trailing separator.
	 */
	public static String generateNewCadCamDataFolderPath(CPatient patient, LaunchTarget launchTarget, Long timestamp) {
		if(patient == null)
			throw new NullPointerException();

		String path = generatePatientIdPath(patient, launchTarget);
		if(path != null) {
			path = path +
					generateBasePatientName(patient) +
					FileTools.getFileSeparator();	//another folder layer for patient names
			path = path + "restorations" + FileTools.getFileSeparator();
			path = path + "[" + generateCadCamCaseTimeStampInString(timestamp) + "]";
			System.out.println("Generated cadcam folder name: " + path);
		}

		return path;
	}

	/**
	 * Month, day and hour are not zero-padded, the hour runs 0 to 23 and the AM/PM marker is
	 * appended; the default locale applies.
	 */
	public static String generateCadCamCaseTimeStampInString(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("M-d-yyyy H.mm.ss a");
		return format.format(new Date(timestamp));
	}

	/**
	 * 0 when no client workstation is registered.
	 */
	private int getClientWsId() {
		return m_App.getClientWorkstation() != null ? m_App.getClientWorkstation().getDeviceID() : 0;
	}

	/**
	 * Attribute 1103 is used when it has a string value; otherwise the stored zip name without its
	 * extension is used.
	 */
	private static String parseScanIdFromCadCamCase(CImage caseCImage) {
		ImageAttrib scanIdAttrib = caseCImage.getAttrib(1103);

		if(scanIdAttrib != null && scanIdAttrib.getStringValue() != null) {
			return scanIdAttrib.getStringValue();
		} else {
			//try to get from zip file
			return parseZipFileNameFromCadCamCase(caseCImage);
		}
	}

	/**
	 * Separators of either kind are normalised before taking the file name, and the part before
	 * the last dot is returned: dir/case_01.zip gives case_01, a name without a dot gives a dash.
	 * Null when attribute 623 or its value is absent.
	 */
	private static String parseZipFileNameFromCadCamCase(CImage caseCImage) {
		String zipFileName = caseCImage.getAttrib(623) == null ? null : caseCImage.getAttrib(623).getStringValue();

		if(zipFileName == null) {
			return null;
		}

		if(zipFileName.contains("/") || zipFileName.contains("\\")) {
			try {
				File zipFile = new File(zipFileName.replace("/", FileTools.getFileSeparator()).replace("\\", FileTools.getFileSeparator()));
				zipFileName = zipFile.getName();
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}
		}

		int dot = zipFileName.lastIndexOf('.');
		zipFileName = dot >= 0 ? zipFileName.substring(0, dot) : "-";

		return zipFileName;
	}

	/**
	 * Fetches the case data to the local cache unless the local copy is up to date.
	 * Returns the scan path and the time of opening, or null on failure.
	 */
	public static AbstractMap.SimpleEntry<String, Long> fetchCadCamCaseDataFromServerToLocalCache(CImage caseCImage, CPatient patient, IImagingProxy imagingProxy, LaunchTarget launchTarget) {
		boolean     fetchFromServer   = true;  //default option
		long        timeOfCaseOpening = 0;
		long        localTimestamp    = 0;
		long        serverTimestamp   = 0;

		ImageAttrib timestampAttrib   = caseCImage.getAttrib(1104);

		if(timestampAttrib != null) {
			// Attribute 1104 is parsed as the server timestamp; without it the value stays 0,
			// which forces a download.
			serverTimestamp = Long.parseLong(timestampAttrib.getStringValue());
		}

		String zipFileName = parseZipFileNameFromCadCamCase(caseCImage);
		String scanId      = parseScanIdFromCadCamCase(caseCImage);

		if(zipFileName!=null && scanId!=null) {
			RxLogWriter.writeLogMsg("Existing scan_id: " + scanId);

			String zipFullPath = null;
			String patRestorationsPath = generatePatientRestorationsFolderPath(patient, launchTarget);
			// The case opens in the restorations folder of the patient's base name, the same
			// layout that a new session for this patient uses.
			String scanPath = patRestorationsPath+scanId;

			try {		
				File scanDir = new File(scanPath);

				if(scanDir.isDirectory()) {
					String caseinfoPath = scanPath + FileTools.getFileSeparator() + "pinfopath" +
							FileTools.getFileSeparator() + "caseinfo.txt";
					File caseinfo = new File(caseinfoPath);

					if(caseinfo != null && caseinfo.isFile()) {
						LinkedList<String> caseInfoLines = new LinkedList<String>();
						try {
							caseInfoLines = FileTools.readTextFile(caseinfo, false);
						} catch (Exception e1) {
							System.out.println("Failed to read caseinfo txt file: "+e1.getMessage());
						}
						if(caseInfoLines != null && caseInfoLines.size() > 0) {
							// The first line containing timestamp| gives the local timestamp from
							// its last |-separated field. E.g. a local 1500 against a server 2000
							// triggers a fresh download, while 2000 against 2000 reuses the
							// folder.
							for(String line : caseInfoLines) {
								if(line.contains("timestamp|")) {
									String[] parts = line.split("\\|");

									try {
										if(parts.length > 0){
											localTimestamp = Long.parseLong(parts[parts.length - 1]);
										}
									} catch(Exception e) {
										System.out.println("failed to parse timestamp: " + e.getMessage());
									}

									break;
								}
							}

							fetchFromServer = (serverTimestamp == 0 || localTimestamp < serverTimestamp);

							if(fetchFromServer) {
								// On download the old folder is deleted first, so no earlier files
								// remain among the unpacked ones; a folder without a readable case
								// info file is not deleted and is unpacked over.
								if(!FileTools.deleteAllFiles(scanDir)) {
									System.out.println("FAILED to delete Cad Cam case folder contents at " + scanDir.getAbsolutePath());
								}

								if(scanDir.exists() && !scanDir.delete()) {
									System.out.println("FAILED to delete Cad Cam case folder at " + scanDir.getAbsolutePath());
								}
							}

						}
					}
				}

				if(fetchFromServer) {
					// Get the file from db, unzip to local cache
					RxLogWriter.writeLogMsg("Get and unzip the case zip from server");
					boolean dataOpenSuccessful = false;

					// Attribute 1 is read as a file path; when that file is readable and remote
					// mode is not forced the bytes come from it, otherwise, or when reading yields
					// nothing, from getOrigImageData.
					String filePath = caseCImage.getStringAttrib(1);
					File localFile = new File(filePath);
					byte[] data = null;
					boolean isAlwaysRmiMode = RxProperties.getBoolProperty(RxProperties.KEY_B_CADCAM_USE_RMI);
					if(!isAlwaysRmiMode && localFile.isFile() && localFile.canRead()) {
						try {
							data = FileTools.readAsBytes(localFile);
							RxLogWriter.writeLogMsg("CAD/CAM case content was loaded from local path " + filePath);
						} catch (Exception e) {
							RxLogWriter.writeStackTrace(e);
						}
					}
					if(data == null || data.length<1) {
						try {
							data = imagingProxy.getOrigImageData(caseCImage);
							RxLogWriter.writeLogMsg("CAD/CAM case content was loaded from server");
						} catch(Exception ex) {
							RxLogWriter.writeStackTrace(ex);
						}
					}
				// The zip is staged in the temp directory under its stored name and removed in the
				// finally block.
				zipFullPath = FileTools.getTempDir()+zipFileName;
					if(data != null && data.length > 0) {
						// The case zip holds the content of the scan folder, so it is extracted
						// into scanPath, where the pinfo lookup below reads it.
						if(writeZipFileBytesToFolderAndExtract(data, zipFullPath, scanPath)) {
							dataOpenSuccessful = true;
						}
					} else {
						RxLogWriter.writeLogMsg("PlanCAD data was empty!");
					}
					if(!dataOpenSuccessful) {
						RxLogWriter.writeLogMsg("Failed to open scan "+scanId);
						return null;
					}
				} else {
					RxLogWriter.writeLogMsg("Using the case files in local path, no need for fetching zip from server");
				}

				// copy pinfo.txt from the scanId folder to the patient folder
				String pinfoPathSrc = scanPath + FileTools.getFileSeparator() + "pinfopath" + FileTools.getFileSeparator() + "pinfo.txt";
				File pinfoTxtSrc = new File(pinfoPathSrc);
				// pinfo.txt is also copied into the patient-name folder; a missing source is
				// skipped.
				String pinfoPathTrgt = generatePatientIdPath(patient, launchTarget) + generateBasePatientName(patient)
				+ FileTools.getFileSeparator() + "pinfo.txt";
				File pinfoTxtTrgt = new File(pinfoPathTrgt);

				if(pinfoTxtSrc != null && pinfoTxtSrc.isFile()) {
					try {
						FileTools.copyFile(pinfoTxtSrc, pinfoTxtTrgt);
					} catch(Exception e) {
						e.printStackTrace(System.out);
					}
				}

				// update the caseinfo.txt timestamp with current time to indicate when the case was opened
				timeOfCaseOpening = new Date().getTime();
				updateCaseInfoFile(scanPath, scanId, caseCImage.getImageID(), -1, timeOfCaseOpening,patient);
			} catch(Exception e) {
				RxLogWriter.writeLogMsg("FAILED to open existing CAD/CAM case or run the process: "+e.getMessage());
				e.printStackTrace(System.out);
				return null;
			} finally {
				if(zipFullPath!=null) {
					File zipFile = new File(zipFullPath);
					if(zipFile.isFile()) {
						if(!zipFile.delete()) {
							System.out.println("Failed to delete temporary zip file "+zipFullPath);
						}
					}
				}
			}
			// The opening time returned here is what onOpenRestoration stores for detecting
			// changed files.
			return new AbstractMap.SimpleEntry<String, Long>(scanPath, timeOfCaseOpening);
		}
		return null;
	}

	/**
	 * Writes the bytes to the zip path, creates the target folder if needed and extracts all
	 * entries there; any exception gives false.
	 */
	public static boolean writeZipFileBytesToFolderAndExtract(byte[] fileBytes, String zipFileNamePath, String extractFolder) {

		try {
			FileTools.writeByteArr(zipFileNamePath, fileBytes, false);
			File unzipPathFile = new File(extractFolder);
			if(!unzipPathFile.exists()) {
				unzipPathFile.mkdirs();
			}
			zip4jWrapper zipW = new zip4jWrapper(zipFileNamePath, false);
			zipW.extractAllFiles(extractFolder);

			return true;
		} catch(IOException e1) {
			e1.printStackTrace(System.out);
		} catch(Exception e2) {
			e2.printStackTrace(System.out);
		}

		return false;
	}

	private void runProcess(ProcessBuilder pb) {
		if(pb != null && ableTolaunch) {
			RxLogWriter.writeLogMsg("CadCamLauncher.runProcess()");

			// The snapshot is taken here, after prepareProcessParams has set the patient paths and
			// before the process starts, so folders the session creates can be told from older
			// ones.
			listInitialFolderContents(m_patientIdPath, m_patientName);

			//tooltips are disabled while the external process runs
			ToolTipManager.sharedInstance().setEnabled(false);
			boolean modal = true;
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON)) {
				// if exporting from smile design, make dialog non-modal
				modal = false;
			}
			final boolean isModal = modal;
			// The wait dialog is JavaFX, so it is built and shown on the FX thread; its position
			// is set in the shown handler because its size is known only then.
			Platform.runLater(() -> {
				m_dialog = new Dialog<>();
				m_dialog.initStyle(StageStyle.UNDECORATED);
				if(!isModal) {
					m_dialog.initModality(Modality.NONE);
				}
				m_dialog.setContentText(ResImg3D.MSG_CADCAM_IN_PROGRESS + ". " + ResImg3D.L_PLEASE_WAIT + "...");
				double centerXPosition = m_parentFrame.getX() + m_parentFrame.getWidth()/2d;
				double centerYPosition = m_parentFrame.getY() + m_parentFrame.getHeight()/2d;
				m_dialog.setOnShown(event -> {
					m_dialog.setX(centerXPosition - m_dialog.getWidth()/2);
					m_dialog.setY(centerYPosition - m_dialog.getHeight()/2);
				});
				m_dialog.show();
			});

			// The Worker runs the process and the import off the Swing thread.
			Worker worker = new Worker(pb);
			worker.execute();
		} else {
			// A null builder or a refused launch deregisters the launcher at once; no Worker is
			// started.
			RxLogWriter.writeLogMsg("Not able to launch CAD/CAM process this time...");
			m_CadCamModule.endLauncherProcess(this);
		}
	}

	/**
	 * done() shows a warning for the not-installed and not-configured outcomes; the other two need
	 * no further action.
	 */
	private enum ReturnCode {
		OK,
		DESIGN_CENTER_NOT_INSTALLED,
		DESIGN_CENTER_NOT_CONFIGURED,
		UNEXPECTED_TERMINATION;
	}

	private class Worker extends SwingWorker<ReturnCode, String> {

		private final ProcessBuilder m_processBuilder;
		private Process process;

		public Worker(ProcessBuilder processBuilder) {
			m_processBuilder = processBuilder;
		}

		@Override
		protected ReturnCode doInBackground() throws Exception {
			// Set again here because new-case launches reach the Worker still in CASE_INITIATE.
			progressPhase = CASE_OPEN;
			boolean launchSuccessful = false;
			boolean appConfiguredForLaunch = true;
			long launchTime = new Date().getTime();

			try {
				process = m_processBuilder.start();
				launchSuccessful = true;
				// The merged output is read and discarded until the stream ends, so the child
				// process cannot stall on a full output pipe.
				Thread inputReadThread = new Thread() {
					public void run() {
						String line;
						try {
							BufferedReader input =
									new BufferedReader(new InputStreamReader(process.getInputStream()));

							while((line = input.readLine()) != null) {
								// output is only drained
							}
							input.close();
						} catch(Exception ex) {
							ex.printStackTrace(System.out);
						}
					}
				};
				inputReadThread.start();
			} catch(Exception ex) {
				// If the process cannot start, process stays null, waitFor throws into the catch
				// below, and the result is DESIGN_CENTER_NOT_CONFIGURED.
				ex.printStackTrace(System.out);
				appConfiguredForLaunch = false;
			}

			System.out.println("WAITING:" + process);

			int ret = 0;
			try {
				ret = process.waitFor();
				long finishTime = new Date().getTime();
				long timeDiff = finishTime - launchTime;

				// Exit code 3 within 1.5 seconds counts as a failed launch and yields
				// DESIGN_CENTER_NOT_INSTALLED; exit code 3 after two seconds ends as
				// UNEXPECTED_TERMINATION.
				if(ret == 3 && timeDiff < 1500l) {
					//exit code 3 right after launch means the launch failed
					launchSuccessful = false;
				}
			} catch(InterruptedException e) {
				e.printStackTrace(System.out);
			} catch(Exception e2) {
				e2.printStackTrace(System.out);
			}

			RxLogWriter.writeLogMsg("RETURN CODE:" + ret);

			if(!launchSuccessful) {
				if(!appConfiguredForLaunch) {
					return ReturnCode.DESIGN_CENTER_NOT_CONFIGURED;
				}

				return ReturnCode.DESIGN_CENTER_NOT_INSTALLED;
			}

			// The import runs on this background thread even after a nonzero exit code; only modes
			// 5 and 6 skip it.
			if(m_runningMode != 5 && m_runningMode != 6) {
				RxLogWriter.writeLogMsg("CadCamLauncher.Worker.doInBackground : Start importing cadcam data");
				publish("Saving CAD/CAM data...");
				importContents();
			}

			if(ret != 0) {
				return ReturnCode.UNEXPECTED_TERMINATION;
			}

			return ReturnCode.OK;
		}

		@Override
		protected void process(List<String> chunks) {
			// Only the newest published message is shown, set on the FX thread.
			Platform.runLater(() -> {
				if(m_dialog != null) {
					m_dialog.setContentText(chunks.get(chunks.size() - 1));
				}
			});
		}

		@Override
		protected void done() {
			// If get() fails, retval stays OK and no warning is shown.
			ReturnCode retval = ReturnCode.OK;
			try {
				try {
					retval = get();
				} catch(InterruptedException | ExecutionException e) {
					RxLogWriter.writeLogMsg("Error while getting return value from cadcam launcher background process", e);
				}

				RxLogWriter.writeLogMsg("CadCamLauncher.Worker.done : " + retval);

				if(retval == ReturnCode.DESIGN_CENTER_NOT_INSTALLED) {
					JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_CHECK_PLANCAD_INSTALLATION,
							ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
				}

				if(retval == ReturnCode.DESIGN_CENTER_NOT_CONFIGURED) {
					JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED,
							ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
				}

				if(retval == ReturnCode.UNEXPECTED_TERMINATION || retval == ReturnCode.OK) {
				} else {
					throw new IllegalStateException("Implementation missing for return code " + retval);
				}

			} finally {
				// Runs for every outcome: tooltips disabled in runProcess come back, the launcher
				// is deregistered, licences are released and the wait dialog is closed on the FX
				// thread.
				ToolTipManager.sharedInstance().setEnabled(true);
				m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
				m_CadCamModule.releaseLicenses();
				if(m_dialog != null) {
					Platform.runLater(() -> {
						m_dialog.setResult(Boolean.TRUE);
						m_dialog.close();
						m_dialog = null;
					});
				}
			}
		}
	}
}
