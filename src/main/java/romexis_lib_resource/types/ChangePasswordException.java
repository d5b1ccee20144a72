package romexis_lib_resource.types;

/** Thrown at login when the user's password has expired and must be changed. */
public class ChangePasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChangePasswordException(String message) {
		super(message);
	}
}
