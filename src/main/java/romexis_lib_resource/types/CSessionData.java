package romexis_lib_resource.types;

import java.io.Serializable;

/** One client session on the server, as the session list shows it. */
public class CSessionData implements Serializable {

	private static final long serialVersionUID = 1L;
}
