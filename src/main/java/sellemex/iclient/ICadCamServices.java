package sellemex.iclient;

import java.io.File;

import sellemex.types.CImage;

public interface ICadCamServices {

	/** The FDI number of each tooth by its ADA (universal) number 1-32; index 0 unused. */
	String[] TOOTH_ADA2FDI = { "", "18", "17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27", "28",
			"38", "37", "36", "35", "34", "33", "32", "31", "41", "42", "43", "44", "45", "46", "47", "48" };

	/** Writes the CAD/CAM case's lab files (summary.xml, order.3oxz) into the folder. */
	void get3ShapeFiles(CImage cadCamCase, File folder);

	/** Called when the CAD/CAM module has been made the selected module. */
	void setSelected();
}
