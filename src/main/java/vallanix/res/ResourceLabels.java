package vallanix.res;

import ralradex.tools.RxRes;

/** Texts of the user interface: a short label for each. */
public class ResourceLabels extends RxRes {

	public static final String L_Gender = "Gender";
	public static final String L_PersonID = "Person id";
}
