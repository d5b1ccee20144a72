package renvitec.solanna;

/**
 * Exception thrown when no camera is found.
 */
public class CameraNotFoundException extends SolannaStarterException {

	/**
	 * Construct a CameraNotFoundException.
	 * @param message The message describing the exception.
	 */
	public CameraNotFoundException(String message) {
		// Passes the message unchanged to SolannaStarterException.
		super(message);
	}
}
