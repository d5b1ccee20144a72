package belsatec.ui;

import sellemex.types.CAnnotation;

/** Names of annotations as lists and browsers show them. */
public class CAnnotationDescription {

	/** The name of the annotation's kind: drawings 1-11 (11 text), 12 measurement text, 20-29 measurements (20 length). */
	public static String getAnnoDesc(CAnnotation cann) {
		int type = cann.getType();
		if (type == 11)
			return "Text";
		if (type == 12)
			return "Measurement text";
		if (type == 20)
			return "Length";
		if (cann.isMeasurementAnnotation())
			return "Measurement";
		if (cann.isDrawAnnotation())
			return "Drawing";
		return "Annotation";
	}

	/** The kind, then the text or the measured value, e.g. "Length 10.1 mm". */
	public static String getAnnoObjectBrowserDesc(CAnnotation cann) {
		String desc = getAnnoDesc(cann);
		String text = cann.getText();
		if (text == null && cann.getMeasurementTextAnnotations() != null) {
			for (CAnnotation t : cann.getMeasurementTextAnnotations()) {
				if (t != null && t.getText() != null)
					text = t.getText();
			}
		}
		return text != null && !text.isEmpty() ? desc + " " + text : desc;
	}
}
