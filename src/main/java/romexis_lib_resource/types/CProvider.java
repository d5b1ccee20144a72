package romexis_lib_resource.types;

import java.io.Serializable;

/** A provider: a person who treats patients, with contact details. */
public class CProvider implements Serializable {

	private static final long serialVersionUID = 1L;
}
