// Stand-in for the volume renderer's engine: the renderer is not rebuilt here.
package torrotor.renderer;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

/** The rendering engine of the volume in view; the stand-in only keeps what it was made with. */
public class CubeRenderer {

	final ImageController m_ImageController;
	final ActionController m_ActionController;
	final int m_Quality;

	public CubeRenderer(ImageController imageController, ActionController actionController, int quality, Object canvas, Object universe) {
		m_ImageController = imageController;
		m_ActionController = actionController;
		m_Quality = quality;
	}
}
