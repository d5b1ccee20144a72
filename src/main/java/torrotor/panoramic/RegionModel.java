package torrotor.panoramic;

import java.awt.Color;
import java.util.ArrayDeque;

import javax.vecmath.Point3d;

/**
 * A region grown from a seed voxel inside a region of interest: a voxel joins when its value is
 * at least the global threshold and differs from the neighbour it is reached from (of the six) by
 * at most the local threshold. The region is kept as a blob over the box (frame by frame, x by y)
 * with 16000 inside and 0 outside, the form the surface is made from.
 */
public class RegionModel {

	/** Filter option: colour the shape by the area of its slices. */
	public static final int AREA_COLORS = 0x0020;
	static final short INSIDE = 16000;

	private final ROI3D m_ROI;
	private final Color m_Color;
	private final int m_GlobalThreshold;
	private final int m_LocalThreshold;
	private final int m_FilterOptions;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private short[][] m_Blob;
	private float[][] m_Colors;
	private short[][] m_ColorLookups;

	public RegionModel(ROI3D roi, Color color, int globalThreshold, int localThreshold, int filterOptions) {
		m_ROI = roi;
		m_Color = color;
		m_GlobalThreshold = globalThreshold;
		m_LocalThreshold = localThreshold;
		m_FilterOptions = filterOptions;
	}

	/** Grows the region in the volume (frame by frame, each volumeSizeX by volumeSizeY) from the seed (voxel of the volume). */
	public void grow(short[][] volume, int volumeSizeX, int volumeSizeY, int seedX, int seedY, int seedZ) {
		Point3d min = m_ROI.getCtrlPoints()[0], max = m_ROI.getCtrlPoints()[7];
		int x0 = (int) min.x, y0 = (int) min.y, z0 = (int) min.z;
		m_SizeX = (int) max.x - x0 + 1;
		m_SizeY = (int) max.y - y0 + 1;
		m_SizeZ = (int) max.z - z0 + 1;
		m_Blob = new short[m_SizeZ][m_SizeX * m_SizeY];
		ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
		int sx = seedX - x0, sy = seedY - y0, sz = seedZ - z0;
		if (sx < 0 || sy < 0 || sz < 0 || sx >= m_SizeX || sy >= m_SizeY || sz >= m_SizeZ || volume[seedZ][seedY * volumeSizeX + seedX] < m_GlobalThreshold)
			return;
		m_Blob[sz][sy * m_SizeX + sx] = INSIDE;
		todo.add(new int[] { sx, sy, sz });
		int[][] steps = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		while (!todo.isEmpty()) {
			int[] v = todo.poll();
			int value = volume[v[2] + z0][(v[1] + y0) * volumeSizeX + v[0] + x0];
			for (int[] s : steps) {
				int x = v[0] + s[0], y = v[1] + s[1], z = v[2] + s[2];
				if (x < 0 || y < 0 || z < 0 || x >= m_SizeX || y >= m_SizeY || z >= m_SizeZ || m_Blob[z][y * m_SizeX + x] != 0)
					continue;
				int n = volume[z + z0][(y + y0) * volumeSizeX + x + x0];
				if (n >= m_GlobalThreshold && Math.abs(n - value) <= m_LocalThreshold) {
					m_Blob[z][y * m_SizeX + x] = INSIDE;
					todo.add(new int[] { x, y, z });
				}
			}
		}
	}

	public ROI3D getROI3D() {
		return m_ROI;
	}

	public Color getColor() {
		return m_Color;
	}

	public int getGlobalThreshold() {
		return m_GlobalThreshold;
	}

	public int getLocalThreshold() {
		return m_LocalThreshold;
	}

	public int getFilterOptions() {
		return m_FilterOptions;
	}

	public double getSizeX() {
		return m_SizeX;
	}

	public double getSizeY() {
		return m_SizeY;
	}

	public double getSizeZ() {
		return m_SizeZ;
	}

	/** The grown region's blob (frame by frame, x by y over the box). */
	public short[][] getRendRegionBlob() {
		return m_Blob;
	}

	/** The shape's colours: per slice (last slice first), or for an airway per position of its path. */
	public void setColors(float[][] colors) {
		m_Colors = colors;
	}

	public float[][] getColors() {
		return m_Colors;
	}

	/** For an airway, per voxel of the blob the index of its colour; else null. */
	public void setColorLookups(short[][] colorLookups) {
		m_ColorLookups = colorLookups;
	}

	public short[][] getColorLookups() {
		return m_ColorLookups;
	}
}
