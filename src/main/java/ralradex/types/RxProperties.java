/*
 * Names the system properties that switch program features on, and reads any of them as a Boolean.
 * A switch is on only when its property's text is "true" in any letter case. A missing property or
 * any other text reads as false.
 */
package ralradex.types;

/** The program's on/off switches, given as system properties (-Dname=true). */
public class RxProperties {

	public static final String KEY_B_IS_VIEWER = "rx.is_viewer";
	public static final String KEY_B_IS_MEDICAL = "rx.is_medical";
	public static final String KEY_B_IS_VET = "rx.is_vet";
	public static final String KEY_B_IS_DEV_ENV = "rx.is_dev_env";
	public static final String KEY_B_IS_ACCURACY_TEST_MODE = "rx.is_accuracy_test_mode";
	public static final String KEY_B_IS_PAINT_BORDERS = "rx.is_paint_borders";
	public static final String KEY_B_IS_ROBOT_TESTING = "rx.is_robot_testing";
	public static final String KEY_B_CADCAM_USE_RMI = "rx.cadcam_use_rmi";
	public static final String KEY_B_NO_COMPACT = "rx.no_compact";
	public static final String KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON = "rx.smiledesign_cadcam_export_on";
	public static final String KEY_B_VISO_CAPTURE = "rx.viso_capture";

	public static Boolean getBoolProperty(String key) {
		// Boolean.valueOf(String) never returns null, so callers can unbox the result without a
		// null check.
		return Boolean.valueOf(System.getProperty(key));
	}
}
