package sellemex.types;

import java.io.Serializable;

public class CTemplateImage implements Serializable {

	private static final long serialVersionUID = 1L;
}
