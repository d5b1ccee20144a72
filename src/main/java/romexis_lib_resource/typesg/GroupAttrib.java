package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of one group attribute. */
public class GroupAttrib implements Serializable {

	private static final long serialVersionUID = 1L;
}
