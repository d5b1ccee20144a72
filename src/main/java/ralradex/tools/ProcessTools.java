/*
 * Gives the process id of the running JVM as an int.
 */
package ralradex.tools;

/** Process helpers. */
public class ProcessTools {

	public static int getJvmPid() {
		// The long pid is narrowed to int, keeping only its low 32 bits.
		return (int) ProcessHandle.current().pid();
	}
}
