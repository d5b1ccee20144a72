package torrotor.ui;

import java.awt.image.BufferedImage;

import sellemex.types.RawImage;

/**
 * A CBCT volume as the 3D views read it: the frames of a raw image stacked along Z (x across a
 * frame, y down it), with cubic voxels of the given size.
 */
public class VoxelCube {

	protected final short[][] m_Data;
	protected final int m_SizeX, m_SizeY, m_SizeZ;
	protected final double m_PixelSizeMM;

	public VoxelCube(RawImage raw, double pixelSizeMM) {
		m_Data = raw.getData16();
		m_SizeX = raw.getWidth();
		m_SizeY = raw.getHeight();
		m_SizeZ = raw.getNumFrames();
		m_PixelSizeMM = pixelSizeMM;
	}

	public int getSizeX() {
		return m_SizeX;
	}

	public int getSizeY() {
		return m_SizeY;
	}

	public int getSizeZ() {
		return m_SizeZ;
	}

	public double getPixelSizeMM() {
		return m_PixelSizeMM;
	}

	/** The voxel's value; 0 outside the volume. */
	public int getVoxel(int x, int y, int z) {
		if (x < 0 || y < 0 || z < 0 || x >= m_SizeX || y >= m_SizeY || z >= m_SizeZ)
			return 0;
		return m_Data[z][y * m_SizeX + x];
	}

	/** Width and height of the slices across direction dir (CubeOrientation.DIR_X, DIR_Y or DIR_Z). */
	public int[] getSliceSize(int dir) {
		switch (dir) {
		case CubeOrientation.DIR_X:
			return new int[] { m_SizeY, m_SizeZ };
		case CubeOrientation.DIR_Y:
			return new int[] { m_SizeX, m_SizeZ };
		default:
			return new int[] { m_SizeX, m_SizeY };
		}
	}

	/**
	 * The slice at index across direction dir, row by row: axial (DIR_Z) x by y, coronal (DIR_Y)
	 * x by z, sagittal (DIR_X) y by z, with z growing downwards as the frames go.
	 */
	public short[] getSlice(int dir, int index) {
		int[] size = getSliceSize(dir);
		short[] slice = new short[size[0] * size[1]];
		for (int v = 0; v < size[1]; v++) {
			for (int u = 0; u < size[0]; u++) {
				int val;
				switch (dir) {
				case CubeOrientation.DIR_X:
					val = getVoxel(index, u, v);
					break;
				case CubeOrientation.DIR_Y:
					val = getVoxel(u, index, v);
					break;
				default:
					val = getVoxel(u, v, index);
				}
				slice[v * size[0] + u] = (short) val;
			}
		}
		return slice;
	}

	/**
	 * The slice as an 8-bit gray image: values from level - window / 2 to level + window / 2 are
	 * spread over black to white.
	 */
	public BufferedImage getSliceImage(int dir, int index, int window, int level) {
		int[] size = getSliceSize(dir);
		short[] slice = getSlice(dir, index);
		byte[] gray = new byte[slice.length];
		double low = level - window / 2.0;
		int width = Math.max(1, window);
		for (int i = 0; i < slice.length; i++) {
			double g = (slice[i] - low) * 255.0 / width;
			gray[i] = (byte) (g <= 0 ? 0 : g >= 255 ? 255 : (int) g);
		}
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, size[0], size[1], gray);
		return image;
	}
}
