package ralradex.types;

import java.io.Serializable;

/** The version of the clinic care part of the server. */
public class ClinicCareVersion implements Serializable {

	private static final long serialVersionUID = 1L;
}
