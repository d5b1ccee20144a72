package ralradex.tools;

import java.io.File;
import java.io.IOException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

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

	/**
	 * Installs a security manager (RMI loads classes of its peers only under one), checking
	 * against the program's policy (setRxPolicy).
	 */
	@SuppressWarnings("removal")
	public static void installSecurityManager() {
		if (System.getSecurityManager() == null) {
			setRxPolicy();
			System.setSecurityManager(new SecurityManager());
		}
	}

	/** Sets the program's policy: its code may do everything. */
	@SuppressWarnings("removal")
	public static void setRxPolicy() {
		Policy.setPolicy(new Policy() {
			@Override
			public PermissionCollection getPermissions(CodeSource codesource) {
				Permissions permissions = new Permissions();
				permissions.add(new AllPermission());
				return permissions;
			}

			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				return true;
			}
		});
	}
}
