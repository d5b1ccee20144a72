/*
 * Holds user-interface labels as String constants and forwards icon loading to the inherited RxRes
 * helper, passing ResApp.class along with the name.
 */
package belsatec.res.app;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/** Texts of the user interface and its icons: a short label for each. */
public class ResApp extends RxRes {

	/**
	 * These are compile-time constants, so their text is copied into each calling class when it
	 * compiles; a changed value needs those callers rebuilt as well.
	 */
	public static final String L_CLOSE_PATIENT = "Close patient";
	public static final String L_FETCH_DATASET_FROM_RECO = "Fetch dataset from reco";
	public static final String L_INITIALIZING = "Initializing";
	public static final String L_PARTIAL_RECONSTRUCTION = "Partial reconstruction";
	public static final String L_RERECONSTRUCTION = "Rereconstruction";
	public static final String MSG_MAX_NUM_USERS_REACHED = "Max num users reached";
	public static final String MSG_MODULE_BUSY = "Module busy";
	public static final String T_CADCAM = "Cadcam";
	public static final String T_CANT_CHANGE_MODULE = "Cant change module";
	public static final String T_CANT_GET_LICENSE = "Cant get license";
	public static final String T_LOGOUT = "Logout";
	public static final String T_SMILEDESIGN = "Smiledesign";

	public static ImageIcon loadIcon(String name) {
		return loadIcon(ResApp.class, name);
	}
}
