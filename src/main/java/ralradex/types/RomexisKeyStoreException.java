package ralradex.types;

public class RomexisKeyStoreException extends Exception {

	private static final long serialVersionUID = 1L;
}
