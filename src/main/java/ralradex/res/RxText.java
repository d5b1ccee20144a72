/*
 * Holds user interface texts as public string constants, sorted by name, with each name starting
 * with one of the prefixes E_, L_, Q_ or T_.
 */
package ralradex.res;

/** Texts of the user interface: a short label for each. */
public class RxText {

	/**
	 * Each value is the name without its prefix, with underscores turned to spaces and only the
	 * first letter in upper case: L_IMAGE_TYPE gives Image type, and T_ERR_DB gives Err db.
	 */
	public static final String E_ERROR = "Error";
	public static final String E_LOGIN_FAILED = "Login failed";
	public static final String L_ADD = "Add";
	public static final String L_CANCEL = "Cancel";
	/**
	 * Cbct follows the same rule, so abbreviations lose their capitals.
	 */
	public static final String L_CBCT = "Cbct";
	public static final String L_CEPHALOMETRIC = "Cephalometric";
	public static final String L_CONTINUE = "Continue";
	public static final String L_DATE = "Date";
	public static final String L_DELETE = "Delete";
	public static final String L_DONE = "Done";
	public static final String L_FILENAME = "Filename";
	public static final String L_HEIGHT = "Height";
	public static final String L_IMAGE_TYPE = "Image type";
	public static final String L_INACTIVATE = "Inactivate";
	public static final String L_INTRAORAL = "Intraoral";
	public static final String L_NAME = "Name";
	public static final String L_OTHER = "Other";
	public static final String L_PANORAMIC = "Panoramic";
	public static final String L_PHOTO = "Photo";
	public static final String L_REFRESH = "Refresh";
	public static final String L_REMOVE = "Remove";
	public static final String L_RESTORE = "Restore";
	public static final String L_SAVE = "Save";
	public static final String L_SELECT = "Select";
	public static final String L_SETUP = "Setup";
	public static final String L_SURF = "Surf";
	public static final String L_TIME = "Time";
	public static final String L_WARNING = "Warning";
	public static final String L_WIDTH = "Width";
	public static final String Q_FILE_EXISTS_OVERWRITE = "File exists overwrite";
	public static final String T_ERR_APPROVAL = "Err approval";
	public static final String T_ERR_DB = "Err db";
}
