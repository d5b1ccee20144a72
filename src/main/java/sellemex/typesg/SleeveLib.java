package sellemex.typesg;

import java.io.Serializable;

public class SleeveLib implements Serializable {

	private static final long serialVersionUID = 1L;
}
