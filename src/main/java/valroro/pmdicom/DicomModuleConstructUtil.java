package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeFactory;
import com.lansazo.dicom.DicomException;
import com.pixelmed.dicom.AttributeTag;

/** Builds the attributes of DICOM modules. */
public class DicomModuleConstructUtil {

	/**
	 * A UID attribute of the tag holding the value.
	 *
	 * @param name the attribute's name, for the error message
	 */
	public static Attribute createUidAttribute(AttributeTag tag, String value, String name) throws DicomException {
		if (value == null || value.isEmpty())
			throw new DicomException("No value for " + name);
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(value);
		return a;
	}
}
