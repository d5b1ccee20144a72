package romexis_lib_resource.types;

public class IncorrectUserException extends Exception {

	private static final long serialVersionUID = 1L;
}
