package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a patient's assignment to a provider. */
public class Assignment implements Serializable {

	private static final long serialVersionUID = 1L;
}
