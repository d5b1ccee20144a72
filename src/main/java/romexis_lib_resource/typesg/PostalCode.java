package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a postal code and its place. */
public class PostalCode implements Serializable {

	private static final long serialVersionUID = 1L;
}
