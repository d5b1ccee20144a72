/*
 * Reads a 3D model's bytes as STL, PLY or OBJ into a Mesh and wraps it in a new surface image
 * carrying one visible surface overlay. The format is either passed in or detected from the
 * leading bytes by detectFormat. Each reader builds its own Mesh: only the STL path merges
 * repeated points through MeshBuilder, while PLY and OBJ keep the file's own vertex list and
 * indices. Any parse exception is caught in the five-argument loadCImageFromOrigFile, so every
 * caller gets null instead of an exception.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceOverlay;

/**
 * Turns a 3D model file (STL, ASCII or binary; PLY, ASCII or binary little endian; OBJ) into a
 * surface image (type 8) whose one surface overlay holds the mesh: vertex coordinates, triangle
 * indices and, where the file has them, vertex colours (from PLY colours, or from an OBJ's
 * texture coordinates looked up in the texture image).
 */
public class RxVersionConverter {

	/** The image of a model file of the given format ("stl", "ply" or "obj"); null if it cannot be read. */
	public static CImage loadCImageFromOrigFile(byte[] fileBytes, byte[] textureBytes, String fileFormat, int surfaceOverlayType, File origin) {
		try {
			Mesh mesh;
			// Lower-casing makes a name such as "STL" match; an unknown format returns null
			// without a log entry.
			String format = fileFormat.toLowerCase();
			if (format.equals("stl"))
				mesh = readStl(fileBytes);
			else if (format.equals("ply"))
				mesh = readPly(fileBytes);
			else if (format.equals("obj"))
				mesh = readObj(fileBytes, textureBytes);
			else
				return null;
			// A model with no triangles counts as unreadable, for example a PLY whose faces all
			// have fewer than three corners.
			if (mesh.m_Indices.length == 0)
				return null;
			return createImage(mesh, format, surfaceOverlayType);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxVersionConverter: cannot read the " + fileFormat + " model"
					+ (origin != null ? " " + origin.getName() : ""), e);
			return null;
		}
	}

	/**
	 * The image (of the given type) of a face scan's data, a model in one of the formats read
	 * here; it is kept as a face scan ("pro"). Null if the data cannot be read.
	 */
	public static CImage createCImageFrom(byte[] data, int imageType) {
		// The format comes from detectFormat and no texture is passed, so OBJ data here can only
		// take colours from its own vertex lines.
		Object[] loaded = loadCImageFromOrigFile(data, null, FACE_SCAN_OVERLAY, null);
		if (loaded == null)
			return null;
		// createImage set type 8 and the detected format; both are overwritten here, and the
		// format entry of the returned pair is not used.
		CImage image = (CImage) loaded[0];
		image.getImageInfo().setImageType(imageType);
		image.getImageInfo().setImageFormat("pro");
		return image;
	}

	/** Surface overlay type of a face scan. */
	static final int FACE_SCAN_OVERLAY = 1;

	/** As above with the format found from the data; returns {image, format} or null. */
	public static Object[] loadCImageFromOrigFile(byte[] fileBytes, byte[] textureBytes, int surfaceOverlayType, File origin) {
		String format = detectFormat(fileBytes);
		if (format == null)
			return null;
		CImage image = loadCImageFromOrigFile(fileBytes, textureBytes, format, surfaceOverlayType, origin);
		return image == null ? null : new Object[] { image, format };
	}

	/**
	 * The checks run in a fixed order on the first 512 bytes read as ASCII: PLY magic, ASCII STL,
	 * binary STL size, then OBJ lines. A binary STL whose header begins with "solid" but has no
	 * "facet" nearby still passes the size check.
	 */
	static String detectFormat(byte[] b) {
		String head = new String(b, 0, Math.min(b.length, 512), StandardCharsets.US_ASCII);
		if (head.startsWith("ply"))
			return "ply";
		if (head.startsWith("solid") && head.contains("facet"))
			return "stl";
		if (b.length >= 84) {
			// The triangle count at offset 80 is read as unsigned. Binary STL is exactly 84 header
			// bytes plus 50 per triangle, so 2 triangles must give 184 bytes. Because count is a
			// long, 50 * count cannot overflow.
			long count = ByteBuffer.wrap(b, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			if (84 + 50 * count == b.length)
				return "stl";
		}
		// Any early line starting with "v " or "f " marks OBJ. Only the head is scanned, so a file
		// whose first such line lies past byte 512 is not recognised.
		for (String line : head.split("\n")) {
			if (line.startsWith("v ") || line.startsWith("f "))
				return "obj";
		}
		return null;
	}

	private static CImage createImage(Mesh mesh, String format, int surfaceOverlayType) {
		LocalDateTime now = LocalDateTime.now();
		ImageInfo info = new ImageInfo();
		info.setImageType(8);
		info.setImageFormat(format);
		// Date and time are packed as decimal digits yyyyMMdd and HHmmss; for example, 14:07:09
		// becomes 140709.
		info.setImageDate(now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth());
		info.setImageTime(now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond());
		info.setStatus(1);
		// The image carries no pixel data, only the overlay added below.
		CImage image = new CImage(info, (byte[]) null);
		SurfaceOverlay so = new SurfaceOverlay();
		so.setOverlayType(surfaceOverlayType);
		so.setStatus(1);
		CSurfaceOverlay cso = new CSurfaceOverlay(so);
		cso.setVerticesF(mesh.m_Vertices);
		cso.setAllIndices(mesh.m_Indices);
		cso.setSurfaceColorsF(mesh.m_Colors);
		cso.setVisible(true);
		image.addSurfaceOverlay(cso);
		return image;
	}

	/** An indexed triangle mesh; colours (r, g, b from 0 to 1 per vertex) may be null. */
	static class Mesh {
		float[] m_Vertices;
		int[] m_Indices;
		float[] m_Colors;
	}

	/** Collects vertices (the same point once) and triangles. */
	private static class MeshBuilder {
		final ArrayList<float[]> m_Points = new ArrayList<float[]>();
		/**
		 * The key is the text of the three floats, so exactly equal coordinates share one index,
		 * but 0.0 and -0.0 are still kept apart.
		 */
		final HashMap<String, Integer> m_Known = new HashMap<String, Integer>();
		final ArrayList<Integer> m_Tris = new ArrayList<Integer>();

		/**
		 * Callers append the returned index to m_Tris themselves, so each call adds one triangle
		 * corner.
		 */
		int point(float x, float y, float z) {
			String key = x + "/" + y + "/" + z;
			Integer i = m_Known.get(key);
			if (i == null) {
				i = m_Points.size();
				m_Points.add(new float[] { x, y, z });
				m_Known.put(key, i);
			}
			return i;
		}

		Mesh build() {
			Mesh mesh = new Mesh();
			mesh.m_Vertices = new float[m_Points.size() * 3];
			for (int i = 0; i < m_Points.size(); i++)
				System.arraycopy(m_Points.get(i), 0, mesh.m_Vertices, 3 * i, 3);
			mesh.m_Indices = new int[m_Tris.size()];
			for (int i = 0; i < mesh.m_Indices.length; i++)
				mesh.m_Indices[i] = m_Tris.get(i);
			return mesh;
		}
	}

	static Mesh readStl(byte[] b) {
		MeshBuilder mb = new MeshBuilder();
		String head = new String(b, 0, Math.min(b.length, 512), StandardCharsets.US_ASCII);
		long count = b.length >= 84 ? ByteBuffer.wrap(b, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL : -1;
		// A binary file whose header begins with "solid" stays binary when its size matches the
		// count. Files shorter than 84 bytes use a count of -1, and the binary loop then reads
		// nothing.
		if (head.startsWith("solid") && 84 + 50 * count != b.length) {
			for (String line : new String(b, StandardCharsets.US_ASCII).split("\n")) {
				String[] t = line.trim().split("\\s+");
				// Every "vertex" line is one corner in file order, so each facet is assumed to
				// list exactly three.
				if (t.length >= 4 && t[0].equals("vertex"))
					mb.m_Tris.add(mb.point(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
			}
		} else {
			ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			for (long t = 0; t < count; t++) {
				// Each 50-byte record begins with a 12-byte normal that is skipped; three 12-byte
				// vertices follow, and the 2 trailing bytes are ignored. For t = 1 the first
				// vertex is at 84 + 50 + 12 = 146.
				buf.position((int) (84 + 50 * t + 12));
				for (int k = 0; k < 3; k++)
					mb.m_Tris.add(mb.point(buf.getFloat(), buf.getFloat(), buf.getFloat()));
			}
		}
		return mb.build();
	}

	static Mesh readPly(byte[] b) throws IOException {
		int end = indexOf(b, "end_header".getBytes(StandardCharsets.US_ASCII));
		if (end < 0)
			throw new IOException("PLY without end_header");
		int dataStart = end + "end_header".length();
		// Searching for '\n' also skips a '\r' before it, and the final increment moves past the
		// newline itself.
		while (dataStart < b.length && b[dataStart] != '\n')
			dataStart++;
		dataStart++;
		String[] header = new String(b, 0, end, StandardCharsets.US_ASCII).split("\n");
		boolean ascii = false;
		int nVertices = 0, nFaces = 0;
		// Vertex properties keep their header order, because each record is read in that order.
		ArrayList<String[]> vertexProps = new ArrayList<String[]>();	// {type, name}
		String faceCountType = "uchar", faceIndexType = "int";
		String element = "";
		for (String line : header) {
			String[] t = line.trim().split("\\s+");
			if (t[0].equals("format"))
				ascii = t[1].equals("ascii");
			else if (t[0].equals("element")) {
				element = t[1];
				if (element.equals("vertex"))
					nVertices = Integer.parseInt(t[2]);
				else if (element.equals("face"))
					nFaces = Integer.parseInt(t[2]);
			} else if (t[0].equals("property")) {
				if (element.equals("vertex"))
					vertexProps.add(new String[] { t[1], t[t.length - 1] });
				else if (element.equals("face") && t[1].equals("list")) {
					// For "property list uchar int vertex_indices", the corner count is read as
					// uchar and each index as int.
					faceCountType = t[2];
					faceIndexType = t[3];
				}
			}
		}
		Mesh mesh = new Mesh();
		mesh.m_Vertices = new float[nVertices * 3];
		boolean colors = false;
		for (String[] p : vertexProps)
			colors |= p[1].equals("red");
		if (colors)
			mesh.m_Colors = new float[nVertices * 3];
		ArrayList<Integer> tris = new ArrayList<Integer>();
		// Wrapping with an offset starts the buffer's position at dataStart. Text mode splits all
		// remaining data into tokens at once.
		PlyReader in = ascii ? new PlyReader(new String(b, dataStart, b.length - dataStart, StandardCharsets.US_ASCII))
				: new PlyReader(ByteBuffer.wrap(b, dataStart, b.length - dataStart).order(ByteOrder.LITTLE_ENDIAN));
		for (int v = 0; v < nVertices; v++) {
			for (String[] p : vertexProps) {
				double val = in.next(p[0]);
				switch (p[1]) {
				case "x": mesh.m_Vertices[3 * v] = (float) val; break;
				case "y": mesh.m_Vertices[3 * v + 1] = (float) val; break;
				case "z": mesh.m_Vertices[3 * v + 2] = (float) val; break;
				case "red": mesh.m_Colors[3 * v] = (float) (val / 255.0); break;
				case "green": mesh.m_Colors[3 * v + 1] = (float) (val / 255.0); break;
				case "blue": mesh.m_Colors[3 * v + 2] = (float) (val / 255.0); break;
				default:
				}
			}
		}
		// Faces are read directly after all vertex records, so the header must declare the vertex
		// element before the face element.
		for (int f = 0; f < nFaces; f++) {
			int n = (int) in.next(faceCountType);
			int[] poly = new int[n];
			for (int k = 0; k < n; k++)
				poly[k] = (int) in.next(faceIndexType);
			// A polygon is fanned from its first corner: a quad 0,1,2,3 gives triangles (0,1,2)
			// and (0,2,3), so n corners give n - 2 triangles.
			for (int k = 1; k + 1 < n; k++) {
				tris.add(poly[0]);
				tris.add(poly[k]);
				tris.add(poly[k + 1]);
			}
		}
		mesh.m_Indices = tris.stream().mapToInt(Integer::intValue).toArray();
		return mesh;
	}

	/** Reads PLY values one by one, as text or as little-endian binary. */
	private static class PlyReader {
		String[] m_Tokens;
		int m_Pos;
		ByteBuffer m_Buf;

		PlyReader(String text) {
			m_Tokens = text.trim().split("\\s+");
		}

		PlyReader(ByteBuffer buf) {
			m_Buf = buf;
		}

		double next(String type) {
			// In text mode the type is ignored and every token is parsed as a double.
			if (m_Tokens != null)
				return Double.parseDouble(m_Tokens[m_Pos++]);
			switch (type) {
			case "char": case "int8": return m_Buf.get();
			case "uchar": case "uint8": return m_Buf.get() & 0xFF;
			case "short": case "int16": return m_Buf.getShort();
			case "ushort": case "uint16": return m_Buf.getShort() & 0xFFFF;
			case "int": case "int32": return m_Buf.getInt();
			// The mask keeps uint values above 2^31 positive.
			case "uint": case "uint32": return m_Buf.getInt() & 0xFFFFFFFFL;
			case "float": case "float32": return m_Buf.getFloat();
			// "double", "float64" and any unlisted type read 8 bytes.
			default: return m_Buf.getDouble();
			}
		}
	}

	static Mesh readObj(byte[] b, byte[] textureBytes) throws IOException {
		ArrayList<float[]> vertices = new ArrayList<float[]>();
		ArrayList<float[]> texCoords = new ArrayList<float[]>();
		ArrayList<Integer> tris = new ArrayList<Integer>();
		HashMap<Integer, float[]> uvOfVertex = new HashMap<Integer, float[]>();
		boolean anyColor = false;
		for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
			String[] t = line.trim().split("\\s+");
			// A vertex line with at least six numbers also carries r, g, b in slots 3 to 5, and
			// those are used when no texture applies.
			if (t[0].equals("v")) {
				float[] v = new float[6];
				for (int k = 0; k < 3; k++)
					v[k] = Float.parseFloat(t[k + 1]);
				if (t.length >= 7) {
					for (int k = 3; k < 6; k++)
						v[k] = Float.parseFloat(t[k + 1]);
					anyColor = true;
				}
				vertices.add(v);
			} else if (t[0].equals("vt")) {
				texCoords.add(new float[] { Float.parseFloat(t[1]), Float.parseFloat(t[2]) });
			} else if (t[0].equals("f")) {
				int n = t.length - 1;
				int[] poly = new int[n];
				for (int k = 0; k < n; k++) {
					String[] parts = t[k + 1].split("/");
					int vi = Integer.parseInt(parts[0]);
					// OBJ indices are 1-based, and negative ones count back from the last vertex
					// read so far: -1 gives vertices.size() - 1.
					poly[k] = vi < 0 ? vertices.size() + vi : vi - 1;
					if (parts.length > 1 && !parts[1].isEmpty()) {
						int ti = Integer.parseInt(parts[1]);
						// Only the first texture coordinate seen for a vertex is kept, so a vertex
						// used with other coordinates on later faces keeps the first.
						uvOfVertex.putIfAbsent(poly[k], texCoords.get(ti < 0 ? texCoords.size() + ti : ti - 1));
					}
				}
				for (int k = 1; k + 1 < n; k++) {
					tris.add(poly[0]);
					tris.add(poly[k]);
					tris.add(poly[k + 1]);
				}
			}
		}
		Mesh mesh = new Mesh();
		mesh.m_Vertices = new float[vertices.size() * 3];
		for (int i = 0; i < vertices.size(); i++)
			System.arraycopy(vertices.get(i), 0, mesh.m_Vertices, 3 * i, 3);
		mesh.m_Indices = tris.stream().mapToInt(Integer::intValue).toArray();
		// A texture that ImageIO cannot decode reads as null, and the method then falls back to
		// the vertex colours.
		BufferedImage texture = textureBytes != null ? ImageIO.read(new ByteArrayInputStream(textureBytes)) : null;
		if (texture != null && !uvOfVertex.isEmpty()) {
			// With a texture, vertices that have no texture coordinate keep colour 0, 0, 0.
			mesh.m_Colors = new float[vertices.size() * 3];
			for (Integer vi : uvOfVertex.keySet()) {
				float[] uv = uvOfVertex.get(vi);
				int px = Math.min(texture.getWidth() - 1, Math.max(0, (int) (uv[0] * texture.getWidth())));
				// v is flipped because texture rows count from the top: v = 0.25 on a
				// 100-pixel-high image gives row 75. Clamping keeps u = 1.0 on the last column.
				int py = Math.min(texture.getHeight() - 1, Math.max(0, (int) ((1 - uv[1]) * texture.getHeight())));
				int rgb = texture.getRGB(px, py);
				mesh.m_Colors[3 * vi] = ((rgb >> 16) & 0xFF) / 255f;
				mesh.m_Colors[3 * vi + 1] = ((rgb >> 8) & 0xFF) / 255f;
				mesh.m_Colors[3 * vi + 2] = (rgb & 0xFF) / 255f;
			}
		} else if (anyColor) {
			mesh.m_Colors = new float[vertices.size() * 3];
			for (int i = 0; i < vertices.size(); i++)
				System.arraycopy(vertices.get(i), 3, mesh.m_Colors, 3 * i, 3);
		}
		return mesh;
	}

	/**
	 * Returns the first match by plain comparison at each start, or -1 when there is none.
	 */
	private static int indexOf(byte[] b, byte[] what) {
		outer: for (int i = 0; i + what.length <= b.length; i++) {
			for (int k = 0; k < what.length; k++) {
				if (b[i + k] != what[k])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
