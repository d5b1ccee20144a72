package sellemex.types;

import java.io.Serializable;

public class CRxMatrix4d implements Serializable {

	private static final long serialVersionUID = 1L;
}
