package romexis_lib_resource.types;

import java.io.Serializable;

/** A user holding a licence seat, whose session can be dropped. */
public class LicenseUser implements Serializable {

	private static final long serialVersionUID = 1L;
}
