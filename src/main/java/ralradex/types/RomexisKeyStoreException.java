package ralradex.types;

/** Thrown when a key store entry cannot be stored or read. */
public class RomexisKeyStoreException extends Exception {

	private static final long serialVersionUID = 1L;
}
