package ralradex.typesg;

import java.io.Serializable;

/** The stored row of a scheduled task's result. */
public class TaskResult implements Serializable {

	private static final long serialVersionUID = 1L;
}
