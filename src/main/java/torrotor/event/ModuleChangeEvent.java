package torrotor.event;

import java.util.EventObject;

/**
 * A change in the 3D module: a mode turned on or off, or a switch from one sub-view (by UI key)
 * to another.
 */
public class ModuleChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private final boolean m_On;
	private final String m_CurrentModuleKey;
	private final String m_PreviousModuleKey;

	public ModuleChangeEvent(Object source, int id, boolean on) {
		super(source);
		m_ID = id;
		m_On = on;
		m_CurrentModuleKey = null;
		m_PreviousModuleKey = null;
	}

	public ModuleChangeEvent(Object source, int id, String currentModuleKey, String previousModuleKey) {
		super(source);
		m_ID = id;
		m_On = true;
		m_CurrentModuleKey = currentModuleKey;
		m_PreviousModuleKey = previousModuleKey;
	}

	public int getID() {
		return m_ID;
	}

	public boolean isOn() {
		return m_On;
	}

	public String getCurrentModuleKey() {
		return m_CurrentModuleKey;
	}

	public String getPreviousModuleKey() {
		return m_PreviousModuleKey;
	}
}
