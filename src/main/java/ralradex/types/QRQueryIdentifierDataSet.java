package ralradex.types;

import java.io.Serializable;

public class QRQueryIdentifierDataSet implements Serializable {

	private static final long serialVersionUID = 1L;
}
