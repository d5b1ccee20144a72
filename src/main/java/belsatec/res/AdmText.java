/*
 * Holds user-interface labels as public String constants on a subclass of RxRes. The constants are
 * kept in character-code order of their names, so MSG_ comes before M_ because 'S' sorts before
 * '_'. Each value is the name after its prefix, lower-cased with spaces: L_SETTINGS_SAVED gives
 * "Settings saved".
 */
package belsatec.res;

import ralradex.tools.RxRes;

/** Texts of the user interface: a short label for each. */
public class AdmText extends RxRes {

	public static final String L_ERROR = "Error";
	public static final String L_SETTINGS_SAVED = "Settings saved";
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART = "Settings saved please restart";
	public static final String L_SSP_CERTIFICATES = "Ssp certificates";
	public static final String L_SSP_KEYSTORE_CERTIFICATES = "Ssp keystore certificates";
	public static final String L_SSP_KEYSTORE_CERTIFICATES_INFO = "Ssp keystore certificates info";
	public static final String L_SSP_SECURITY_SETTINGS = "Ssp security settings";
	public static final String L_SSP_SELECT_CERTIFICATES_TO_IMPORT = "Ssp select certificates to import";
	public static final String L_SSP_TRUSTSTORE_CERTIFICATES = "Ssp truststore certificates";
	public static final String L_SSP_TRUSTSTORE_CERTIFICATES_INFO = "Ssp truststore certificates info";
	public static final String MSG_FAILED_SAVING_CERTIFICATES = "Failed saving certificates";
	public static final String M_GROUP_REQUIRED = "Group required";
	public static final String M_USER_EXISTS = "User exists";
	public static final String Q_SAVE_SETTINGS = "Save settings";
	/**
	 * Same value as M_USER_EXISTS, so code that compares the texts themselves cannot tell the two
	 * constants apart.
	 */
	public static final String T_USER_EXISTS = "User exists";
}
