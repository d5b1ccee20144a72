package ralradex.types;

import java.io.Serializable;

/** The configuration of a scheduled server task. */
public class CTaskConfig implements Serializable {

	private static final long serialVersionUID = 1L;
}
