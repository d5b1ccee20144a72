package ralradex.types;

import java.io.Serializable;

public class RomexisVersion implements Serializable {

	private static final long serialVersionUID = 1L;
}
