package belsatec.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Draws a surface model's thumbnail without a 3D device: the mesh seen from the front (looking
 * down -Z, Y up), fitted into the picture, each triangle lit by a light from the viewer.
 */
public class SurfaceModelThumbnailCreator {

	private static final Dimension DEFAULT_SIZE = new Dimension(160, 120);
	private static final Color DEFAULT_COLOR = new Color(230, 220, 200);

	/** size and color may be null for a 160 x 120 picture of a bone-white model on black. */
	public BufferedImage createThumbnail(Dimension size, Shape3D shape, Color color) {
		if (size == null)
			size = DEFAULT_SIZE;
		if (color == null)
			color = DEFAULT_COLOR;
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		if (shape == null || !(shape.getGeometry() instanceof IndexedTriangleArray))
			return image;
		IndexedTriangleArray mesh = (IndexedTriangleArray) shape.getGeometry();
		int n = mesh.getVertexCount();
		Point3f[] p = new Point3f[n];
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			p[i] = new Point3f();
			mesh.getCoordinate(i, p[i]);
			minX = Math.min(minX, p[i].x);
			maxX = Math.max(maxX, p[i].x);
			minY = Math.min(minY, p[i].y);
			maxY = Math.max(maxY, p[i].y);
		}
		int[] indices = new int[mesh.getIndexCount()];
		mesh.getCoordinateIndices(0, indices);
		// fit with a margin of one twentieth on each side
		float scale = 0.9f * Math.min(size.width / Math.max(1e-6f, maxX - minX), size.height / Math.max(1e-6f, maxY - minY));
		float offX = (size.width - scale * (maxX - minX)) / 2, offY = (size.height - scale * (maxY - minY)) / 2;
		float[] sx = new float[n], sy = new float[n];
		for (int i = 0; i < n; i++) {
			sx[i] = offX + (p[i].x - minX) * scale;
			sy[i] = size.height - (offY + (p[i].y - minY) * scale);
		}
		float[] depth = new float[size.width * size.height];
		java.util.Arrays.fill(depth, -Float.MAX_VALUE);
		Vector3f ab = new Vector3f(), ac = new Vector3f(), normal = new Vector3f();
		for (int t = 0; t + 2 < indices.length; t += 3) {
			int a = indices[t], b = indices[t + 1], c = indices[t + 2];
			ab.sub(p[b], p[a]);
			ac.sub(p[c], p[a]);
			normal.cross(ab, ac);
			if (normal.length() == 0)
				continue;
			normal.normalize();
			float light = 0.25f + 0.75f * Math.abs(normal.z);
			int rgb = new Color((int) (color.getRed() * light), (int) (color.getGreen() * light), (int) (color.getBlue() * light)).getRGB();
			fill(image, depth, sx, sy, p, a, b, c, rgb);
		}
		return image;
	}

	/** Fills the triangle where it is nearer the viewer (larger z) than what is drawn there. */
	private static void fill(BufferedImage image, float[] depth, float[] sx, float[] sy, Point3f[] p, int a, int b, int c, int rgb) {
		int w = image.getWidth(), h = image.getHeight();
		int x0 = Math.max(0, (int) Math.floor(Math.min(sx[a], Math.min(sx[b], sx[c]))));
		int x1 = Math.min(w - 1, (int) Math.ceil(Math.max(sx[a], Math.max(sx[b], sx[c]))));
		int y0 = Math.max(0, (int) Math.floor(Math.min(sy[a], Math.min(sy[b], sy[c]))));
		int y1 = Math.min(h - 1, (int) Math.ceil(Math.max(sy[a], Math.max(sy[b], sy[c]))));
		float area = (sx[b] - sx[a]) * (sy[c] - sy[a]) - (sx[c] - sx[a]) * (sy[b] - sy[a]);
		if (area == 0)
			return;
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				float px = x + 0.5f, py = y + 0.5f;
				float wa = ((sx[b] - px) * (sy[c] - py) - (sx[c] - px) * (sy[b] - py)) / area;
				float wb = ((sx[c] - px) * (sy[a] - py) - (sx[a] - px) * (sy[c] - py)) / area;
				float wc = 1 - wa - wb;
				if (wa < 0 || wb < 0 || wc < 0)
					continue;
				float z = wa * p[a].z + wb * p[b].z + wc * p[c].z;
				if (z > depth[y * w + x]) {
					depth[y * w + x] = z;
					image.setRGB(x, y, rgb);
				}
			}
		}
	}
}
