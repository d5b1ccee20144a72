package romexis_lib_resource.types;

public class ChangePasswordException extends Exception {

	private static final long serialVersionUID = 1L;
}
