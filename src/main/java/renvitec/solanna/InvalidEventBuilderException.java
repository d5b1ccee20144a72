package renvitec.solanna;

/**
 * Exception thrown when doing an invalid EventBuilder operation.
 */
public class InvalidEventBuilderException extends SolannaStarterException {

	/**
	 * Construct an InvalidEventBuilderException.
	 * @param message The message describing the exception.
	 */
	public InvalidEventBuilderException(String message) {
		// Passes the message unchanged to SolannaStarterException.
		super(message);
	}
}
