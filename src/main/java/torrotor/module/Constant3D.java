package torrotor.module;

/**
 * The UI keys of the 3D module's sub-views: each sub-view's UI reports its key, and the module
 * shows the sub-view in the card of the same name.
 */
public class Constant3D {

	public static final String KEY_EXPLORER = "E";
	public static final String KEY_PANORAMIC = "P";
	public static final String KEY_CROSS_SECTION = "C";
	public static final String KEY_TMJ = "T";
	public static final String KEY_SUPERIMPOSE = "M";
	public static final String KEY_SURFACE_SCAN = "S";
	public static final String KEY_JAW_TRACKING = "J";
	public static final String KEY_SURGERY = "SU";

	public static boolean keyOfExplorer(String uiKey) {
		return KEY_EXPLORER.equals(uiKey);
	}

	public static boolean keyOfPanoramic(String uiKey) {
		return KEY_PANORAMIC.equals(uiKey);
	}

	public static boolean keyOfCrossSec(String uiKey) {
		return KEY_CROSS_SECTION.equals(uiKey);
	}

	public static boolean keyOfTMJ(String uiKey) {
		return KEY_TMJ.equals(uiKey);
	}

	public static boolean keyOfSuperimpose(String uiKey) {
		return KEY_SUPERIMPOSE.equals(uiKey);
	}

	public static boolean keyOfSurfaceScan(String uiKey) {
		return KEY_SURFACE_SCAN.equals(uiKey);
	}

	public static boolean keyOfJawTracking(String uiKey) {
		return KEY_JAW_TRACKING.equals(uiKey);
	}

	public static boolean keyOfSurgery(String uiKey) {
		return KEY_SURGERY.equals(uiKey);
	}
}
