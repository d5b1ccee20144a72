package belsatec.res;

import ralradex.tools.RxRes;

/** Texts of the user interface: a short label for each. */
public class ResViewer extends RxRes {

	public static final String L_PATIENT_NAME = "Patient name";
}
