package sellemex.types;

import java.io.Serializable;

public class SurfaceModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
