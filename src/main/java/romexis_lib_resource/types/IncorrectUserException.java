package romexis_lib_resource.types;

/** Thrown when a login or user lookup fails; the message tells why. */
public class IncorrectUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectUserException(String message) {
		super(message);
	}
}
