package vallanix.admin.resource;

/** A directory user whose groups map to none of the program's groups. */
public class InCorrectGroupException extends Exception {

	private static final long serialVersionUID = 1L;

	public InCorrectGroupException(String message) {
		super(message);
	}
}
