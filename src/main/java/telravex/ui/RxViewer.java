package telravex.ui;

/**
 * The stand-alone viewer, which serves the proxies of a viewer bundle from its ViewerData instead
 * of a server. Its debug switch is the system property rx.viewer_debug: the proxies then print
 * each call.
 */
public class RxViewer {

	public static boolean isDebug() {
		return Boolean.getBoolean("rx.viewer_debug");
	}
}
