package ralradex.types;

import java.io.Serializable;

/** A user manual in one language. */
public class Manual implements Serializable {

	private static final long serialVersionUID = 1L;
}
