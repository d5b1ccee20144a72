package sellemex.types;

import java.io.Serializable;

public class CStudy implements Serializable {

	private static final long serialVersionUID = 1L;
}
