package sellemex.types;

import java.io.Serializable;

public class CView3d implements Serializable {

	private static final long serialVersionUID = 1L;
}
