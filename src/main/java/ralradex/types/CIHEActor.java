package ralradex.types;

import java.io.Serializable;

/** An IHE actor (a DICOM peer with its role) of a receiving facility. */
public class CIHEActor implements Serializable {

	private static final long serialVersionUID = 1L;
}
