package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import belsatec.uikit.RxDialog;
import sellemex.iclient.I3DImagingServices;
import torrotor.module.ImageController;
import torrotor.surfacescan.SurfaceController;

/**
 * The ceph (or, medically, transillumination) view of the volume: a lateral projection, the mean
 * of each line of voxels from side to side under the slices' window and level.
 */
public class CephDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	public CephDialog(I3DImagingServices module, ImageController imageController, SurfaceController surfaceController, Frame owner,
			String title, boolean modal) {
		super(owner, title, modal);
		BufferedImage ceph = createCeph(imageController);
		m_OutermostPanel.add(new JLabel(ceph != null ? new ImageIcon(ceph) : null), BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	/** The lateral projection of the volume in view (y across, the slices down as the 3D view shows them), null without a volume. */
	static BufferedImage createCeph(ImageController imageController) {
		VoxelCube cube = imageController.getVoxelCube();
		if (cube == null)
			return null;
		int w = cube.getSizeY(), h = cube.getSizeZ(), window = Math.max(1, imageController.getVoxelCubeWindow());
		double low = imageController.getVoxelCubeLevel() - window / 2.0;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int z = 0; z < h; z++) {
			for (int y = 0; y < w; y++) {
				long sum = 0;
				for (int x = 0; x < cube.getSizeX(); x++)
					sum += cube.getVoxel(x, y, z);
				double g = (sum / (double) cube.getSizeX() - low) * 255.0 / window;
				img.getRaster().setSample(y, z, 0, g <= 0 ? 0 : g >= 255 ? 255 : (int) g);
			}
		}
		return img;
	}
}
