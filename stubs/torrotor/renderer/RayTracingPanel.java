// Stand-in for the volume renderer's ray tracing view: the renderer is not rebuilt here.
package torrotor.renderer;

import javax.swing.JPanel;

/** Holds the volume edits (removed voxels) that the ray tracing view would make; it makes none. */
public class RayTracingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private byte[] m_CleanedVolumeBytes;

	/** The edited volume's data, null without edits. */
	public byte[] getCleanedVolumeBytes() {
		return m_CleanedVolumeBytes;
	}

	public void setCleanedVolumeBytes(byte[] bytes) {
		m_CleanedVolumeBytes = bytes;
	}

	/** Whether the user took back edits loaded with the image. */
	public boolean revertedPreviousEdits() {
		return false;
	}
}
