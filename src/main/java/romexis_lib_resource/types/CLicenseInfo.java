package romexis_lib_resource.types;

import java.io.Serializable;
import java.util.HashSet;

/** The licence information that the server gives. */
public class CLicenseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The features the licence holds, by number. */
	private final HashSet<Integer> m_Features = new HashSet<Integer>();

	public boolean hasFeature(int feature) {
		return m_Features.contains(feature);
	}
}
