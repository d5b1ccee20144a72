package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a clinic. */
public class Clinic implements Serializable {

	private static final long serialVersionUID = 1L;
}
