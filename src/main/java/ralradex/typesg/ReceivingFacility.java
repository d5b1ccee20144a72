package ralradex.typesg;

import java.io.Serializable;

/** The stored row of a receiving facility. */
public class ReceivingFacility implements Serializable {

	private static final long serialVersionUID = 1L;
}
