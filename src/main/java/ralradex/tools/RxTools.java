package ralradex.tools;

import java.io.File;
import java.io.IOException;

/** Platform checks. */
public class RxTools {

	public static boolean isMacOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean is64bitProcess() {
		return System.getProperty("os.arch", "").contains("64");
	}

	public static boolean is64bitWindowsProcess() {
		return isWindowsOS() && is64bitProcess();
	}

	/** The java command of the runtime embedded beside the program (./jre), or null when there is none. */
	public static String getCanonicalPathToJavaCmd() {
		File java = new File("jre" + File.separator + "bin" + File.separator + (isWindowsOS() ? "java.exe" : "java"));
		if (!java.isFile())
			return null;
		try {
			return java.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
	}
}
