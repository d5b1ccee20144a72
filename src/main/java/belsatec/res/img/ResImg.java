/*
 * Holds a long list of user-interface texts as String constants and gives access to icons and to a
 * ResourceBundle. The constants only carry text. Icon lookups go through the inherited RxRes
 * helper with ResImg.class as the first argument. The bundle is looked up under this class's fully
 * qualified name. Names are kept in character-code order, so within a prefix all-caps names
 * precede mixed-case ones.
 */
package belsatec.res.img;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/** Texts of the user interface and its icons: a short label for each. */
public class ResImg extends RxRes {

	/**
	 * Each value is mostly the name after its first prefix, lower-cased with spaces:
	 * E_DECODE_IMAGE gives "Decode image". Mixed-case names bend this, as L_DDXCaseFiles gives
	 * "Ddxcase files".
	 */
	public static final String E_DECODE_IMAGE = "Decode image";
	public static final String E_DELETE_IMAGE = "Delete image";
	public static final String E_GET_IMAGE_FROM_SERVER = "Get image from server";
	/**
	 * The nine E_INTRACAM_ERR_ texts are the specific cases; L_INTRACAM_ERR further down is a
	 * separate constant with its own general value, "Intracam err".
	 */
	public static final String E_INTRACAM_ERR_CONNECT_CAPTURE_PIN = "Intracam err connect capture pin";
	public static final String E_INTRACAM_ERR_CREATE_FILTER_GRAPH = "Intracam err create filter graph";
	public static final String E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND = "Intracam err device driver not found";
	public static final String E_INTRACAM_ERR_DEVICE_NOT_FOUND = "Intracam err device not found";
	public static final String E_INTRACAM_ERR_DLL_NOT_FOUND = "Intracam err dll not found";
	public static final String E_INTRACAM_ERR_GET_VIDEO_WINDOW = "Intracam err get video window";
	public static final String E_INTRACAM_ERR_RENDER_OUTPUT_PIN = "Intracam err render output pin";
	public static final String E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH = "Intracam err set grabber in graph";
	public static final String E_INTRACAM_ERR_SET_MEDIA_INPUT = "Intracam err set media input";
	public static final String E_INTRACAM_ERR_SET_MEDIA_TYPE = "Intracam err set media type";
	public static final String E_REGENERATE_IMAGE = "Regenerate image";
	public static final String E_UPDATE_IMAGE = "Update image";
	/**
	 * The L_ names run from here to L_VIDEO_CAPTURE. Because ordering is by character code, an
	 * underscore sorts after capital letters, so L_IMAGES precedes L_IMAGE_ADJUST.
	 */
	public static final String L_ANNOTATIONS = "Annotations";
	public static final String L_APPROVAL_FOR_EXPORT = "Approval for export";
	public static final String L_AUDIO = "Audio";
	public static final String L_BEFORE_AFTER_IMAGES = "Before after images";
	public static final String L_CADCAM_EXPORT = "Cadcam export";
	public static final String L_CANCEL = "Cancel";
	public static final String L_CAPTURE_CAM = "Capture cam";
	public static final String L_CEPHX_MODULE_LONG = "Cephx module long";
	public static final String L_CLINIC = "Clinic";
	public static final String L_CLINIC_EMAIL = "Clinic email";
	public static final String L_CLOSE = "Close";
	public static final String L_CLOUD_EXPORT = "Cloud export";
	public static final String L_COMMENTS = "Comments";
	public static final String L_CONTACT_NAME = "Contact name";
	public static final String L_CREATE_REPORT = "Create report";
	public static final String L_CREATE_TEETH_SILHOUETTES_FIRST = "Create teeth silhouettes first";
	/**
	 * Mixed-case names sort after the all-caps ones sharing their start, since lower-case letters
	 * have higher codes: L_CloudCaseStatus follows L_CREATE_TEETH_SILHOUETTES_FIRST because 'l'
	 * comes after 'R'.
	 */
	public static final String L_CloudCaseStatus = "Cloud case status";
	public static final String L_DDXCaseFiles = "Ddxcase files";
	public static final String L_DDXCasesLabel = "Ddxcases label";
	public static final String L_DENTAL_MODEL = "Dental model";
	public static final String L_DESIGN = "Design";
	public static final String L_EDIT_REDO = "Edit redo";
	public static final String L_EDIT_REVERT = "Edit revert";
	public static final String L_EDIT_UNDO = "Edit undo";
	public static final String L_EXPORT = "Export";
	public static final String L_FINDINGS = "Findings";
	public static final String L_FREEZE = "Freeze";
	public static final String L_FULLSCREEN = "Fullscreen";
	public static final String L_FULLSCREENMODE_CONTROL_MESSAGE = "Fullscreenmode control message";
	public static final String L_FULLSCREENMODE_TOOLBAR_TITLE = "Fullscreenmode toolbar title";
	public static final String L_HIDE = "Hide";
	public static final String L_IMAGES = "Images";
	public static final String L_IMAGE_ADJUST = "Image adjust";
	public static final String L_IMAGE_ARHIVED_INTO = "Image arhived into";
	public static final String L_IMAGE_EXPORT = "Image export";
	public static final String L_IMAGE_FORMAT = "Image format";
	public static final String L_IMAGE_HISTOGRAM = "Image histogram";
	public static final String L_IMAGE_OVERVIEW = "Image overview";
	public static final String L_IMAGE_PROCESSING = "Image processing";
	public static final String L_IMPORT = "Import";
	public static final String L_IMPORT_DICOM = "Import dicom";
	public static final String L_IMPORT_DICOM_SF = "Import dicom sf";
	public static final String L_INTRACAM_ERR = "Intracam err";
	public static final String L_INTRAORAL_TRANSPARENCY = "Intraoral transparency";
	public static final String L_INVALID_DATA_TYPE = "Invalid data type";
	public static final String L_LAUNCH_APP = "Launch app";
	public static final String L_MOVE_IMAGE = "Move image";
	public static final String L_NEXT_STUDY_IMAGE = "Next study image";
	public static final String L_OTHER_IMAGES_STR = "Other images str";
	public static final String L_PATIENT = "Patient";
	public static final String L_PATIENT_AGE = "Patient age";
	public static final String L_PLEASE_WAIT = "Please wait";
	public static final String L_PRESS_ESC_TO_RETURN = "Press esc to return";
	public static final String L_PREV_STUDY_IMAGE = "Prev study image";
	public static final String L_PROPERTIES = "Properties";
	public static final String L_RECORD_OFF = "Record off";
	public static final String L_RECORD_ON = "Record on";
	public static final String L_REPLACE = "Replace";
	public static final String L_RESUME = "Resume";
	public static final String L_RETRIEVE_IMAGE_QUERY = "Retrieve image query";
	public static final String L_SIMULATION_COLOR = "Simulation color";
	public static final String L_SIMULATION_TRANSPARENCY = "Simulation transparency";
	/**
	 * L_SMILEDESIGN ("Smiledesign") and L_SMILE_DESIGN ("Smile design") are distinct keys with
	 * distinct values. ResApp.T_SMILEDESIGN shares the first value but not the name.
	 */
	public static final String L_SMILEDESIGN = "Smiledesign";
	public static final String L_SMILEDESIGN_CREATE_REPORT = "Smiledesign create report";
	public static final String L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE = "Smiledesign replace existing silhouette";
	public static final String L_SMILEDESIGN_REPORT = "Smiledesign report";
	public static final String L_SMILE_DESIGN = "Smile design";
	public static final String L_STANDARD = "Standard";
	public static final String L_STOP_CAPTURE = "Stop capture";
	/**
	 * The L_TB_3DH_ group keeps digits and letters as they stand: L_TB_3DH_SAVE_2D_VIEW gives "Tb
	 * 3dh save 2d view".
	 */
	public static final String L_TB_3DH_ARTEFACT_REMOVAL = "Tb 3dh artefact removal";
	public static final String L_TB_3DH_CAPTURE = "Tb 3dh capture";
	public static final String L_TB_3DH_DICOM_PRINT = "Tb 3dh dicom print";
	public static final String L_TB_3DH_DICOM_STORAGE = "Tb 3dh dicom storage";
	public static final String L_TB_3DH_EXPORT = "Tb 3dh export";
	public static final String L_TB_3DH_IMPORT_MF = "Tb 3dh import mf";
	public static final String L_TB_3DH_IMPORT_SF = "Tb 3dh import sf";
	public static final String L_TB_3DH_INACTIVATE = "Tb 3dh inactivate";
	public static final String L_TB_3DH_LAUNCH = "Tb 3dh launch";
	public static final String L_TB_3DH_PRINT_EDITOR = "Tb 3dh print editor";
	public static final String L_TB_3DH_PROPERTIES = "Tb 3dh properties";
	public static final String L_TB_3DH_RESET_VIEW = "Tb 3dh reset view";
	public static final String L_TB_3DH_SAVE_2D_VIEW = "Tb 3dh save 2d view";
	public static final String L_TB_3DH_SAVE_VIEW = "Tb 3dh save view";
	public static final String L_TB_3DH_STITCHING = "Tb 3dh stitching";
	public static final String L_TB_H_CLOUD_EXPORT = "Tb h cloud export";
	public static final String L_TB_H_DDX_EXPORT = "Tb h ddx export";
	public static final String L_TB_H_DDX_KEYS = "Tb h ddx keys";
	public static final String L_TB_H_G3 = "Tb h g3";
	public static final String L_TB_H_G5 = "Tb h g5";
	public static final String L_TB_H_G6 = "Tb h g6";
	public static final String L_TB_V_G1 = "Tb v g1";
	public static final String L_TB_V_G2 = "Tb v g2";
	public static final String L_TB_V_G3 = "Tb v g3";
	public static final String L_TB_V_G4 = "Tb v g4";
	public static final String L_TB_V_G5 = "Tb v g5";
	public static final String L_TEETH_TRANSPARENCY = "Teeth transparency";
	public static final String L_TOOTH_MEASUREMENTS = "Tooth measurements";
	public static final String L_TOOTH_NUMBER_ADA = "Tooth number ada";
	public static final String L_TOOTH_NUMBER_FDI = "Tooth number fdi";
	/**
	 * Digits stay in the value unchanged, so FDI22ADA10 becomes the single word "fdi22ada10".
	 */
	public static final String L_TOOTH_RATIO_FDI22ADA10 = "Tooth ratio fdi22ada10";
	public static final String L_TOOTH_RATIO_WIDTH_HEIGHT = "Tooth ratio width height";
	public static final String L_TOOTH_SHADE = "Tooth shade";
	public static final String L_VIDEO_CAPTURE = "Video capture";
	/**
	 * The two MSG_CEPHX_ORDER_CONFIRMATION_ values differ only in their trailing digit, so each
	 * part is its own key.
	 */
	public static final String MSG_CEPHX_ORDER_CONFIRMATION_1 = "Cephx order confirmation 1";
	public static final String MSG_CEPHX_ORDER_CONFIRMATION_2 = "Cephx order confirmation 2";
	public static final String MSG_DIDAPI_NOT_AVAILABLE = "Didapi not available";
	public static final String MSG_IMG_MOVED_TO = "Img moved to";
	public static final String MSG_OPEN_CBCT = "Open cbct";
	public static final String MSG_YOU_SELECTED_CUR_PATIENT = "You selected cur patient";
	/**
	 * M_ follows every MSG_ name because 'S' sorts before '_'.
	 */
	public static final String M_NO_APPROVAL_FOR_EXPORT = "No approval for export";
	public static final String Q_CANCEL_DDXSEND = "Cancel ddxsend";
	public static final String Q_DELETE_DDXSEND = "Delete ddxsend";
	public static final String Q_INACTIVATE_IMAGE = "Inactivate image";
	/**
	 * TIP_EXPORT, TIP_IMPORT and TIP_LAUNCH_APP repeat the values of L_EXPORT, L_IMPORT and
	 * L_LAUNCH_APP. A lookup or comparison by value therefore cannot tell which constant was used.
	 */
	public static final String TIP_DICOM_PRINT_EDITOR = "Dicom print editor";
	public static final String TIP_DICOM_STORAGE = "Dicom storage";
	public static final String TIP_EXPORT = "Export";
	public static final String TIP_EXPORT_CLOUD = "Export cloud";
	public static final String TIP_EXPORT_DDX = "Export ddx";
	public static final String TIP_IMAGE_CLOSE = "Image close";
	public static final String TIP_IMPORT = "Import";
	public static final String TIP_LAUNCH_APP = "Launch app";
	public static final String TIP_PRINT_EDITOR = "Print editor";
	/**
	 * TT_ and then T_ close the list: at the second character 'I' precedes 'T', which precedes
	 * '_'.
	 */
	public static final String TT_OPEN_FINDINGS_DLG = "Open findings dlg";
	/**
	 * Like every constant here, this text is inlined into callers at compile time, so editing it
	 * has no effect on classes that are not recompiled.
	 */
	public static final String T_TWAIN_ERROR = "Twain error";

	/**
	 * Static, so callers need no instance. A copy of this method in another resource class must
	 * pass that class's own Class object, as ResApp and ResUI do.
	 */
	public static ImageIcon loadIcon(String name) {
		return loadIcon(ResImg.class, name);
	}

	/** bDark picks the variant for dark backgrounds. */
	public static ImageIcon loadIcon(String name, boolean bDark) {
		// Same inherited helper, with ResImg.class first and the dark flag passed through
		// unchanged.
		return loadIcon(ResImg.class, name, bDark);
	}

	/** The texts that the views (FXML) name by key. */
	public static ResourceBundle getResourceBundle() {
		// Each call uses the fully qualified class name as base name and the default locale.
		// ResourceBundle caches loaded bundles, so repeat calls are cheap. getBundle throws
		// MissingResourceException when no bundle of that name is found.
		return ResourceBundle.getBundle(ResImg.class.getName());
	}
}
