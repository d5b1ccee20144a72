package belsatec.tools;

import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.typesg.LaunchTarget;
import ralradex.tools.RxLogWriter;

/**
 * Reads launch targets (external programs started with an exported image) from the server. A
 * target's module ID tells in its low byte the kind of export and in its higher bits its options.
 */
public class DbTools {

	/**
	 * The stored launch targets whose export kind (low byte of the module ID) is kind, or all of
	 * them for kind 0; empty when the server cannot be read.
	 */
	public static LinkedList<LaunchTarget> getLaunchTargets(IBaseProxy baseProxy, int kind) {
		LinkedList<LaunchTarget> targets = new LinkedList<LaunchTarget>();
		try {
			LinkedList<LaunchTarget> all = baseProxy.selectLaunchTargets(null);
			if (all != null) {
				for (LaunchTarget t : all) {
					if (kind == 0 || (t.getModuleID() & 0xFF) == kind)
						targets.add(t);
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DbTools: launch targets could not be read", e);
		}
		return targets;
	}

	/**
	 * The first target of getLaunchTargets(kind) that is called name (any name when null) and
	 * whose option bits (the module ID above its low byte) hold option; null when there is none.
	 */
	public static LaunchTarget getDefaultLaunchTarget(IBaseProxy baseProxy, int kind, String name, int option) {
		for (LaunchTarget t : getLaunchTargets(baseProxy, kind)) {
			if ((name == null || name.equals(t.getName())) && ((t.getModuleID() >> 8) & option) == option)
				return t;
		}
		return null;
	}
}
