package ralradex.typesg;

import java.io.Serializable;

public class LaunchTarget implements Serializable {

	private static final long serialVersionUID = 1L;
}
