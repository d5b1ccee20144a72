package sellemex.typesg;

import java.io.Serializable;

public class Study implements Serializable {

	private static final long serialVersionUID = 1L;
}
