package romexis_lib_resource.types;

import java.io.Serializable;

/** The licence information that the server gives. */
public class CLicenseInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
