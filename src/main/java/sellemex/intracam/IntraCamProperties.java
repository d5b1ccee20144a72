package sellemex.intracam;

/** Switches of the camera process, given as system properties (-Dname=true). */
public class IntraCamProperties {

	public static final String KEY_B_PREVIOUS_FOCUS_IMPL = "intracam.previous_focus_impl";

	/**
	 * True: the hidden owner frame is shown before the dialog is made (the earlier way of giving
	 * the dialog the focus); false: it is shown iconified afterwards.
	 */
	public static boolean isPreviousIntracamFocusImpl() {
		return Boolean.getBoolean(KEY_B_PREVIOUS_FOCUS_IMPL);
	}
}
