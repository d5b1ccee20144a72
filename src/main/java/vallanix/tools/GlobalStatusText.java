package vallanix.tools;

/**
 * The status text that the application shows for the image in view, shared by the modules.
 */
public class GlobalStatusText {

	private static String m_Status = null;

	public static synchronized void clearStatus() {
		m_Status = null;
	}
}
