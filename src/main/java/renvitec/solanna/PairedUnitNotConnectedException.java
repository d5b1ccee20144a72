package renvitec.solanna;

/**
 * Exception thrown when the Paired unit is not connected.
 */
public class PairedUnitNotConnectedException extends SolannaStarterException {

	/**
	 * Construct a PairedUnitNotConnectedException.
	 * @param message The message describing the exception.
	 */
	public PairedUnitNotConnectedException(String message) {
		// Passes the message unchanged to SolannaStarterException.
		super(message);
	}
}
