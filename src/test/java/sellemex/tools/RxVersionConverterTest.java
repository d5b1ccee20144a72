/*
 * Feeds hand-built STL, PLY and OBJ bytes to loadCImageFromOrigFile and inspects the first surface
 * overlay of the result: vertex floats, triangle indices and per-vertex colours. One overload
 * returns an array of image and detected format name; the other takes texture bytes and a format
 * and returns the image directly.
 */
package sellemex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

class RxVersionConverterTest {

	/**
	 * Takes the image from slot 0 of the loader's result and returns its first surface overlay.
	 */
	private static CSurfaceOverlay overlay(Object[] imageAndFormat) {
		return ((CImage) imageAndFormat[0]).getCSurfaceOverlays().getFirst();
	}

	@Test
	void binaryStlIsFoundByItsLengthAndSharedCornersStandOnce() {
		// two triangles sharing an edge, with a header that starts like an ASCII file
		ByteBuffer b = ByteBuffer.allocate(84 + 100).order(ByteOrder.LITTLE_ENDIAN);
		// The header starts with "solid", so the format must be found from the size: 80 header
		// bytes plus a 4-byte count plus 50 bytes per triangle, 84 + 2·50 = 184, the buffer's
		// length.
		b.put("solid but binary".getBytes(StandardCharsets.US_ASCII)).position(80);
		b.putInt(2);
		float[][] tris = { { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, { 1, 0, 0, 1, 1, 0, 0, 1, 0 } };
		for (float[] t : tris) {
			// Each record begins with a 12-byte normal, left as zeros here, then nine floats and a
			// 2-byte attribute.
			b.position(b.position() + 12);
			for (float f : t)
				b.putFloat(f);
			b.putShort((short) 0);
		}
		Object[] r = RxVersionConverter.loadCImageFromOrigFile(b.array(), null, 1, null);
		assertEquals("stl", r[1]);
		assertEquals(8, ((CImage) r[0]).getImageType());
		// Four distinct corners of 3 floats each give 12 values, not 6·3 = 18, so the shared
		// corners (1,0,0) and (0,1,0) are stored once.
		assertEquals(12, overlay(r).getVerticesF().length);
		// The second triangle reuses corners 1 and 2, and its new corner (1,1,0) gets the next
		// number, 3.
		assertArrayEquals(new int[] { 0, 1, 2, 1, 3, 2 }, overlay(r).getAllIndices());
	}

	@Test
	void binaryPlyQuadBecomesTwoTrianglesWithItsColours() {
		String header = "ply\nformat binary_little_endian 1.0\nelement vertex 4\nproperty float x\nproperty float y\nproperty float z\n"
				+ "property uchar red\nproperty uchar green\nproperty uchar blue\nelement face 1\nproperty list uchar int vertex_indices\nend_header\n";
		// Each vertex takes 3 floats plus 3 colour bytes, 15 bytes; the face takes one count byte
		// and four ints, 1 + 16.
		ByteBuffer b = ByteBuffer.allocate(header.length() + 4 * 15 + 1 + 16).order(ByteOrder.LITTLE_ENDIAN);
		b.put(header.getBytes(StandardCharsets.US_ASCII));
		for (int v = 0; v < 4; v++) {
			// v%2 and v/2 place vertices 0 to 3 at (0,0), (1,0), (0,1) and (1,1); the blue byte
			// rises by 50 per vertex.
			b.putFloat(v % 2).putFloat(v / 2).putFloat(0);
			b.put((byte) 255).put((byte) 0).put((byte) (v * 50));
		}
		// The corners 0, 1, 3, 2 go round the square; a fan from the first corner gives the
		// triangles 0,1,3 and 0,3,2.
		b.put((byte) 4).putInt(0).putInt(1).putInt(3).putInt(2);
		Object[] r = RxVersionConverter.loadCImageFromOrigFile(b.array(), null, 1, null);
		assertEquals("ply", r[1]);
		assertArrayEquals(new int[] { 0, 1, 3, 0, 3, 2 }, overlay(r).getAllIndices());
		// Colours become floats from 0 to 1: red 255 gives 1f, and index 11 is the blue of vertex
		// 3, 150/255.
		assertEquals(1f, overlay(r).getSurfaceColorsF()[0]);
		assertEquals(150 / 255f, overlay(r).getSurfaceColorsF()[11], 1e-6);
	}

	@Test
	void objFacesWithNegativeIndicesTakeTheirColourFromTheTexture() throws Exception {
		// Negative indices count back from the last vertex, so -3, -2 and -1 are vertices 0, 1 and
		// 2, each with texture coordinate 1, 2 or 3.
		String obj = "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0.1 0.9\nvt 0.9 0.9\nvt 0.1 0.1\nf -3/1 -2/2 -1/3\n";
		BufferedImage tex = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		tex.setRGB(0, 0, 0xFF0000);		// top left: the first vertex (v of 0.9 is near the top)
		tex.setRGB(1, 0, 0x00FF00);
		tex.setRGB(0, 1, 0x0000FF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tex, "png", png);
		CImage image = RxVersionConverter.loadCImageFromOrigFile(obj.getBytes(StandardCharsets.US_ASCII), png.toByteArray(), "obj", 1, null);
		CSurfaceOverlay cso = image.getCSurfaceOverlays().getFirst();
		assertArrayEquals(new int[] { 0, 1, 2 }, cso.getAllIndices());
		// Each vertex takes the texel under its coordinate: (0.1,0.9) the top-left red, (0.9,0.9)
		// the top-right green and (0.1,0.1) the bottom-left blue, so v runs opposite to image
		// rows.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, cso.getSurfaceColorsF());
	}

	@Test
	void dataOfNoKnownFormatGivesNothing() {
		assertNull(RxVersionConverter.loadCImageFromOrigFile("hello".getBytes(StandardCharsets.US_ASCII), null, 1, null));
	}
}
