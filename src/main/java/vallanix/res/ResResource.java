/*
 * Holds text constants for the user interface, grouped by the prefixes E_, L_ and T_. Two helpers
 * load icons through the base class, passing this class as the first argument.
 */
package vallanix.res;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/** Texts of the user interface and its icons: a short label for each. */
public class ResResource extends RxRes {

	/**
	 * Each value is a readable phrase of its name. E_PERSON_EXISTS and T_PERSON_EXISTS share one
	 * text, so a value alone does not tell which constant it came from.
	 */
	public static final String E_AD_AUTHENTICATION_FAILED = "Ad authentication failed";
	public static final String E_CHANGE_PASSWORD = "Change password";
	public static final String E_INCORRECT_PASSWORD = "Incorrect password";
	public static final String E_INCORRECT_USER = "Incorrect user";
	public static final String E_PASSWORD_REQUIRED = "Password required";
	public static final String E_PERSON_EXISTS = "Person exists";
	public static final String E_PWD_UPDATE_MISSED = "Pwd update missed";
	public static final String E_TOO_MANY_WRONG_PASSWORDS = "Too many wrong passwords";
	public static final String E_USERNAME_REQUIRED = "Username required";
	public static final String L_AGREEMENT_STATEMENT = "Agreement statement";
	public static final String L_CURRENTLY_LOGGED_IN = "Currently logged in";
	public static final String L_LOGGED_NONE = "Logged none";
	public static final String L_LOGIN = "Login";
	public static final String L_LOGIN_HELP = "Login help";
	public static final String L_PATIENT_RELATED_TASKS = "Patient related tasks";
	public static final String L_PRIVACY_POLICY = "Privacy policy";
	public static final String L_TERMS_OF_USE = "Terms of use";
	public static final String T_ERR_LOGIN = "Err login";
	public static final String T_PERSON_EXISTS = "Person exists";

	/**
	 * Saves callers from naming the class; the lookup itself is the base class's.
	 */
	public static ImageIcon loadIcon(String name) {
		return loadIcon(ResResource.class, name);
	}

	/** bDark picks the variant for dark backgrounds. */
	public static ImageIcon loadIcon(String name, boolean bDark) {
		// Same lookup as the one-argument form, with bDark passed on to the base.
		return loadIcon(ResResource.class, name, bDark);
	}
}
