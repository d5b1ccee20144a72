package ralradex.types;

import java.io.Serializable;

/** A program version; a new one is the version of this program (the build's version, 1.0). */
public class RomexisVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_Major = 1;
	private int m_Minor = 0;

	public int getMajor() { return m_Major; }
	public int getMinor() { return m_Minor; }

	@Override
	public String toString() {
		return m_Major + "." + m_Minor;
	}
}
