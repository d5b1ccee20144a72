package ralradex.typesg;

import java.io.Serializable;

public class Certificate implements Serializable {

	private static final long serialVersionUID = 1L;
}
