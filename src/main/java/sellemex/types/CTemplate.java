package sellemex.types;

import java.io.Serializable;

public class CTemplate implements Serializable {

	private static final long serialVersionUID = 1L;
}
