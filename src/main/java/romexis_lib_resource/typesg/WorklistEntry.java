package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a worklist entry (a scheduled examination). */
public class WorklistEntry implements Serializable {

	private static final long serialVersionUID = 1L;
}
