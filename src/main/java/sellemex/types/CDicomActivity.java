package sellemex.types;

import java.io.Serializable;

public class CDicomActivity implements Serializable {

	private static final long serialVersionUID = 1L;
}
