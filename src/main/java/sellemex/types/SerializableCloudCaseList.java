package sellemex.types;

import java.util.ArrayList;

/** A cloud user's case list as the server hands it to the client. */
public class SerializableCloudCaseList extends ArrayList<CCloudCaseBase> {

	private static final long serialVersionUID = 1L;
}
