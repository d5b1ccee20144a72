package sellemex.typesg;

import java.io.Serializable;

public class ViewAttrib implements Serializable {

	private static final long serialVersionUID = 1L;
}
