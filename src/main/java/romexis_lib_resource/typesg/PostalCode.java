package romexis_lib_resource.typesg;

import java.io.Serializable;

public class PostalCode implements Serializable {

	private static final long serialVersionUID = 1L;
}
