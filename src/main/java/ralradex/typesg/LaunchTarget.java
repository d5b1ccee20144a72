package ralradex.typesg;

import java.io.Serializable;

/**
 * The stored row of an external program that can be launched: name, path, command line and the
 * module ID whose low byte tells the kind of export and whose higher bits its options.
 */
public class LaunchTarget implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_Name;
	private String m_Path;
	private String m_CommandLine;
	private int m_ModuleID;

	public LaunchTarget() {
	}

	public LaunchTarget(String name, String path, String commandLine, int moduleID) {
		m_Name = name;
		m_Path = path;
		m_CommandLine = commandLine;
		m_ModuleID = moduleID;
	}

	public String getName() { return m_Name; }
	public String getPath() { return m_Path; }
	public String getCommandLine() { return m_CommandLine; }
	public int getModuleID() { return m_ModuleID; }
}
