package ralradex.types;

import java.io.Serializable;

/** A receiving facility with its IHE actors. */
public class CReceivingFacility implements Serializable {

	private static final long serialVersionUID = 1L;
}
