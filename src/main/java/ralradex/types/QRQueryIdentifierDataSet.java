package ralradex.types;

import java.io.Serializable;

/** The identifier of a DICOM query/retrieve patient query. */
public class QRQueryIdentifierDataSet implements Serializable {

	private static final long serialVersionUID = 1L;
}
