package valroro.types;

import java.io.Serializable;

public class CWorklistEntry implements Serializable {

	private static final long serialVersionUID = 1L;
}
