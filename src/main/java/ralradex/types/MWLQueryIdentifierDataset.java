package ralradex.types;

import java.io.Serializable;

/** The identifier of a DICOM modality worklist query. */
public class MWLQueryIdentifierDataset implements Serializable {

	private static final long serialVersionUID = 1L;
}
