package romexis_lib_resource.types;

import java.io.Serializable;

public class CProvider implements Serializable {

	private static final long serialVersionUID = 1L;
}
