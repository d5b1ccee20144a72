package sellemex.types;

import java.io.Serializable;

public class RawImage implements Serializable {

	private static final long serialVersionUID = 1L;
}
