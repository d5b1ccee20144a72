package sellemex.surgery;

import java.awt.Color;

/** Colours of the surgery plan's models. */
public class SurgeryConstants {

	/** Dental models copied into the plan's segments. */
	public static final Color COLOR_SURGERY_DENTAL_MODEL = new Color(230, 220, 200);
	/** Implant models of a printed face model. */
	public static final Color COLOR_PROMODEL_IMPLANT = new Color(200, 200, 210);
}
