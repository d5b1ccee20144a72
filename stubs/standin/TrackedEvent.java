// Stand-in for the program's server: one usage tracking row it received.
package standin;

import java.io.Serializable;
import java.util.Map;

/** A tracked event, module or sub-module page view, or patient or user session change, as received. */
public class TrackedEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/** "event", "module", "submodule", "patient session" or "user session". */
	public final String m_Kind;
	public final String m_Name;
	/** The control's name, the user name, or null. */
	public final String m_Detail;
	public final Map<String, String> m_Properties;

	TrackedEvent(String kind, String name, String detail, Map<String, String> properties) {
		m_Kind = kind;
		m_Name = name;
		m_Detail = detail;
		m_Properties = properties;
	}

	@Override
	public String toString() {
		return m_Kind + ": " + m_Name + (m_Detail != null ? " (" + m_Detail + ")" : "") + (m_Properties != null ? " " + m_Properties : "");
	}
}
