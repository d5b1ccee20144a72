package romexis_lib_resource.typesg;

import java.io.Serializable;

public class Device implements Serializable {

	private static final long serialVersionUID = 1L;
}
