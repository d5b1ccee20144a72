package sellemex.iclient;

import java.io.File;

import sellemex.types.CImage;

public interface ICadCamServices {

	/** Writes the CAD/CAM case's lab files (summary.xml, order.3oxz) into the folder. */
	void get3ShapeFiles(CImage cadCamCase, File folder);
}
