package renvitec.solanna;

/**
 * Exception thrown when trying to perform operations that require connection to the device
 */
public class NotConnectedException extends SolannaStarterException {

	/**
	 * Construct a NotConnectedException.
	 * @param message The message describing the exception.
	 */
	public NotConnectedException(String message) {
		// Passes the message unchanged to SolannaStarterException.
		super(message);
	}
}
