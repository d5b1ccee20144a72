package romexis_laf;

import javax.swing.JFrame;

/** Holds the invisible, always-on-top owner frame for dialogs that must not fall behind other windows. */
public class WindowGlue {

	private static JFrame m_AlwaysOnTopFrame = null;

	public static synchronized JFrame getAlwaysOnTopFrame() {
		if (m_AlwaysOnTopFrame == null) {
			m_AlwaysOnTopFrame = new JFrame();
			m_AlwaysOnTopFrame.setUndecorated(true);
			m_AlwaysOnTopFrame.setAlwaysOnTop(true);
			m_AlwaysOnTopFrame.setLocationRelativeTo(null);
		}
		return m_AlwaysOnTopFrame;
	}
}
