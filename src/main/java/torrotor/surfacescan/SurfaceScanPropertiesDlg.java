/*
 * Builds the surface scan's property rows as label and value pairs: the image's date and time, its
 * format, and vertex and triangle counts summed over every active surface overlay.
 */
package torrotor.surfacescan;

import javax.swing.JFrame;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageInfo;
import torrotor.ui.Img3DPropertiesDlg;

/** The properties of a surface scan: as those of a volume, with the model's format and mesh size. */
public class SurfaceScanPropertiesDlg extends Img3DPropertiesDlg {

	private static final long serialVersionUID = 1L;

	public SurfaceScanPropertiesDlg(JFrame owner, JFrame parent, IImagingProxy imagingProxy, CImage cimage) {
		super(owner, parent, imagingProxy, cimage);
	}

	@Override
	protected String[][] getInfoLines() {
		ImageInfo info = m_CImage.getImageInfo();
		int vertices = 0, triangles = 0;
		for (CSurfaceOverlay cso : m_CImage.getActiveCSurfaceOverlays()) {
			// Each vertex takes three floats, so 12 floats count as 4 vertices; an overlay without
			// vertices adds zero.
			vertices += cso.getVerticesF() != null ? cso.getVerticesF().length / 3 : 0;
			// Three indices make one triangle.
			triangles += cso.getAllIndices() != null ? cso.getAllIndices().length / 3 : 0;
		}
		// The time is zero-padded to six digits, so 93015 shows as "093015".
		return new String[][] { { "Date", info.getImageDate() + " " + String.format("%06d", info.getImageTime()) },
				{ "Format", info.getImageFormat() }, { "Vertices", String.valueOf(vertices) }, { "Triangles", String.valueOf(triangles) } };
	}
}
