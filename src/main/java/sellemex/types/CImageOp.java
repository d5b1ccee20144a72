package sellemex.types;

import java.io.Serializable;

public class CImageOp implements Serializable {

	private static final long serialVersionUID = 1L;
}
