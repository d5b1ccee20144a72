package ralradex.types;

import java.io.Serializable;

public class Manual implements Serializable {

	private static final long serialVersionUID = 1L;
}
