/*
 * Turns the visible teeth of a smile design into a triangle mesh and writes it to an STL file.
 * exportSTL gathers each visible tooth's contour from its spline points and finds the bounds over
 * all contours. It then has createGeometry extrude every contour into a closed band of triangles,
 * merges the per-tooth coordinate, index and color arrays into one geometry, generates normals and
 * passes the result to saveToSTL. map1 fixes the axis layout used by both geometry builders, and
 * createGeometry3D builds a similar band without closing the outline.
 */
package renvitec.smiledesign.ui;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

import sellemex.model_3d_export.StlFileWriter;

public class SmileDesignStl {

	/**
	 * Writes to a fixed file name resolved against the process's working directory and returns
	 * whatever the two-argument overload reports.
	 */
	public static boolean exportSTL(TeethHolder m_TeethHolder) {
		File file = new File("sd_stl_export_3d.stl");
		return exportSTL(m_TeethHolder, file);
	}

	/**
	 * @param TeethHolder m_TeethHolder smile design container
	 * @param File file - to save STL file
	 * @return boolean if succeeded
	 *
	 *         Main function to save SmilDesign to STL file
	 */
	public static boolean exportSTL(TeethHolder m_TeethHolder, File file) {
		ArrayList<IControl> teeth = m_TeethHolder.getTeeth();
		int teethCount = teeth.size();
		// An empty holder fails before any file is touched; the same false is returned below if no
		// tooth is visible with spline points.
		if (teethCount < 1) {
			System.out.println("no teeth to be exported");
			return false;
		}
		int count = 0;
		int coordCount = 0;
		int indiciesCount = 0;
		double calib = m_TeethHolder.getCaliber();
		ArrayList<Point2D[]> points = new ArrayList<>();
		for (IControl c : teeth) { // first get all points form teeth

			// Every control is cast to Tooth, so any other IControl type throws ClassCastException
			// here; a null entry casts to null and is skipped by the check below.
			Tooth t = (Tooth) c;
			if (t != null && t.isVisible()) {
				Point2D[] splinePoints = t.getSplinePoints2();// spline points from the wire work
				if (splinePoints != null && splinePoints.length > 0) {
					// The contour derived from the spline points, not the spline itself, becomes
					// the outline that is extruded.
					Point2D[] contour = t.createContour(splinePoints).getContourPoints(); // now get contour point as data points
					if (contour != null) {
						points.add(contour);
					}
					if (contour == null) {
						System.out.println("adding contour is null");
					}
				}
			}
		}
		if (points.isEmpty()) {
			System.out.println("no teeth to be exported");
			return false;
		}
		/*get min, max for each axis*/
		double maxValY = points.get(0)[0].getY();
		double minValY = points.get(0)[0].getY();
		double maxValX = points.get(0)[0].getX();
		double minValX = points.get(0)[0].getX();
		double x0 = 0;
		double y0 = 0;
		// The bounds are seeded from the first point of the first contour, so that contour needs
		// at least one point; only maxValX and maxValY shape the geometry, while the minimums are
		// just printed by createGeometry.
		for (Point2D[] contour : points) {
			for (int i = 0; i < contour.length; i++) {
				if (contour[i].getY() > maxValY) {
					maxValY = contour[i].getY();
				}
				if (contour[i].getY() < minValY) {
					minValY = contour[i].getY();
				}
				if (contour[i].getX() > maxValX) {
					maxValX = contour[i].getX();
				}
				if (contour[i].getX() < minValX) {
					minValX = contour[i].getX();
				}
			}
		}

		/*build a geometry for each tooth contour*/
		count = 0;

		coordCount = 0;
		indiciesCount = 0;
		count = 0;
		GeometryInfo[] gi_list = new GeometryInfo[points.size()];
		for (Point2D[] contour : points) {

			if (contour == null) {
				System.out.println("adding contour is null");
			}
			// All contours share calib and the global bounds, so every tooth is shifted by the
			// same maxValX and flipped against the same maxValY and stays aligned with the others
			// in the merged mesh.
			GeometryInfo gi = createGeometry(contour, calib, minValX, maxValX, minValY, maxValY);
			gi_list[count] = gi; // saving geometry to array
			if (gi == null) {
				System.out.println("adding Geometry is null: " + count);
			} else {
				System.out.println("adding Geometry " + count);
				// These totals size the merged arrays, so they must count exactly what the merge
				// loop copies.
				coordCount += gi.getCoordinates().length;
				indiciesCount += gi.getCoordinateIndices().length;
			}
			count++;
		}
		GeometryInfo giTotal = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		int currPos = 0;
		int currPosIndicies = 0;
		int currPosColors = 0;
		int currPosColorsIndicies = 0;
		Point3f[] contourTotal = new Point3f[coordCount];
		int[] indiciesTotal = new int[indiciesCount];
		Color3f[] colorsTotal = new Color3f[indiciesCount];
		int[] colorindiciesTotal = new int[indiciesCount];
		for (int i = 0; i < gi_list.length; i++) {
			GeometryInfo gi = gi_list[i];
			if (gi == null)
				continue;
			Point3f[] coord = gi.getCoordinates();
			System.arraycopy(coord, 0, contourTotal, currPos, coord.length);
			currPos += coord.length;
			int[] indicies = gi.getCoordinateIndices();
			System.arraycopy(indicies, 0, indiciesTotal, currPosIndicies, indicies.length);
			currPosIndicies += indicies.length;
			Color3f[] colors = (Color3f[])gi.getColors();
			System.arraycopy(colors, 0, colorsTotal, currPosColors, colors.length);
			// Advances by the index count, relying on each geometry's color array being as long as
			// its index array, as createGeometry builds them.
			currPosColors += indicies.length;
			int[] colorsIndicies = gi.getColorIndices();
			System.arraycopy(colorsIndicies, 0, colorindiciesTotal, currPosColorsIndicies, colorsIndicies.length);
			currPosColorsIndicies += colorsIndicies.length;
		}
		// Per-tooth indices each start at zero, so copied unchanged they would all point into the
		// first tooth's coordinates; renumbering gives each merged vertex its own position, e.g.
		// with two 60-vertex teeth the second tooth's first vertex becomes 60 instead of 0.
		for (int i = 0; i < contourTotal.length; i++) {
			indiciesTotal[i] = i;
			colorindiciesTotal[i] = i;
		}

		giTotal.setCoordinates(contourTotal);
		giTotal.setCoordinateIndices(indiciesTotal);
		giTotal.setColors(colorsTotal);
		giTotal.setColorIndices(colorindiciesTotal);
		// giTotal receives only coordinates, indices and colors, so normals are generated again
		// for the merged geometry.
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(giTotal);
		giTotal.compact();
		// A null file still builds the whole mesh and then returns false.
		if (file != null) {
			boolean ok = saveToSTL(giTotal, file);
			if (ok) {
				System.out.println("SmileDesignSTL exported to: " + file.getAbsolutePath());
			}
			return ok;
		} else {
			return false;
		}
	}
	/**
	 * Passes only the coordinates and indices of gi to the writer, not its colors or normals; any
	 * exception from the writer is printed and turned into false, and a log line reports the
	 * outcome with the absolute path.
	 */
	private static boolean saveToSTL(GeometryInfo gi, File file) {
		boolean ok = false;
		try {

		    StlFileWriter.writeSTL(gi.getCoordinates(), null, gi.getCoordinateIndices(), file);
		    ok = true;
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
		}
		if (ok) {
			System.out.println("saveToSTL  RxMeshTools.writeSTL to: " + file.getAbsolutePath());
		} else {
			System.out.println(" failed RxMeshTools.writeSTL to: " + file.getAbsolutePath());
		}

		return ok;
	}

	// offset becomes X, the contour's x becomes Y and its flipped y becomes Z
	public static Point3f map1(Point2D p, double offset, double maxVal) {
		// For p = (3, 2), offset 0.5 and maxVal 10 the result is (0.5, 3, 8), since the first setX
		// is overwritten by the offset.
		Point3f p3f = new Point3f();
		p3f.setX((float) p.getX());
		p3f.setY((float) p.getX());
		p3f.setX((float) offset);
		p3f.setZ((float) (maxVal - p.getY()));
		return p3f;
	}

	/**
	 * Keeps the contour in the X-Y plane and puts the offset in Z, e.g. p = (3, 2) with offset 4
	 * gives (3, 2, 4).
	 */
	public Point3f map2(Point2D p, int offset) {
		Point3f p3f = new Point3f();
		p3f.setX((float) p.getX());
		p3f.setY((float) p.getY());
		p3f.setZ(offset);
		return p3f;
	}

	/**
	 * Extrudes one contour into a band of thickness DIST along X; the contour must hold at least
	 * one point, because contour[0] is read unconditionally.
	 */
	public static GeometryInfo createGeometry(Point2D[] contour, double calib, double minValX, double maxValX, double minValY, double maxValY) {
		// DIST is 5 * calib + 0.5 unless that is zero or negative: calib 0.2 gives 1.5, while
		// calib -1 gives -4.5 and falls back to 0.5.
		double d1 = 5 * calib + 0.5;
		double DIST = d1 > 0 ? d1 : 0.5;
		// Each pair of neighbouring contour points, the last with the first included, becomes one
		// quad of two triangles, so six vertices per point. A 10-point contour gives 60 vertices.
		int VERTEXT_COUNT = (6 * contour.length);

		Point3f[] mesh = new Point3f[VERTEXT_COUNT];
		int[] indices = new int[VERTEXT_COUNT];
		Color3f[] colors = new Color3f[VERTEXT_COUNT];
		Point3f p3f = null;
		Color3f color = new Color3f(Color.red);
		int[] indicesColor = new int[VERTEXT_COUNT];
		int meshIndex = 0;
		System.out.println("minX: " + minValX + " maxX: " + maxValX + " minY:" + minValY + " maxY:" + maxValY);
		double x0 = 0;

		// With bounds from exportSTL, subtracting the global maxValX leaves every scaled x at zero
		// or below for a positive calib, e.g. x = 90, maxValX 100, calib 0.2 gives -2.
		x0 = maxValX;
		// map1 subtracts the scaled y from this, so Z = (maxValY - y) * calib; y = 40, maxValY 100
		// and calib 0.2 give Z = 12.
		maxValY = maxValY * calib;

		// pntLast keeps the scaled first point so the final iteration can join the last contour
		// point back to it.
		Point2D pntLast = new Point2D.Double((contour[0].getX() - x0) * calib, contour[0].getY() * calib);
		Point2D pntPrev = new Point2D.Double((contour[0].getX() - x0) * calib, contour[0].getY() * calib);
		// The extra pass at i == contour.length uses pntLast to close the outline, which is why
		// six vertices per point fill the arrays exactly.
		for (int i = 1; i <= contour.length; i++) {

			Point2D p = null;
			if (i < contour.length) {
				p = new Point2D.Double((contour[i].getX() - x0) * calib, contour[i].getY() * calib);
			} else {
				p = pntLast;
			}

			// First triangle of the quad: the previous and current points on the X = 0 face, plus
			// the previous point on the X = DIST face.
			p3f = map1(pntPrev, 0, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(p, 0, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(pntPrev, DIST, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			// Second triangle: the current point at 0 and at DIST plus the previous point at DIST,
			// which together with the first covers the quad between the two faces.
			p3f = map1(p, 0, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(p, DIST, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(pntPrev, DIST, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			pntPrev = p;
		}
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(mesh);
		gi.setCoordinateIndices(indices);
		gi.setColors(colors);
		gi.setColorIndices(indicesColor);
		NormalGenerator ng = new NormalGenerator();
		// NormalGenerator reads the vertex order of each triangle, so reordering the six emitted
		// vertices changes which way the faces point.
		ng.generateNormals(gi);
		System.out.println(
				"generateGeometry: meshIndex: " + meshIndex + " coordLength: " + gi.getCoordinates().length + " mesh.length: " + mesh.length);
		return gi;
	}

	/**
	 * Uses the raw contour points, without subtracting maxValX or scaling by calib, although
	 * maxValY is still scaled; DIST is truncated to an int, so calib 0.2 gives 1 and calib 0.05
	 * gives 0.
	 */
	public static GeometryInfo createGeometry3D(Point2D[] contour, double calib, double minValX, double maxValX, double minValY, double maxValY) {
		int DIST = (int) (5 * calib + .5);
		// Six vertices per pair of neighbours with no closing pair: a 10-point contour gives 54,
		// while an empty contour gives -6 and array creation throws NegativeArraySizeException.
		int VERTEXT_COUNT = (6 * contour.length - 6);

		Point3f[] mesh = new Point3f[VERTEXT_COUNT];
		int[] indices = new int[VERTEXT_COUNT];
		Color3f[] colors = new Color3f[VERTEXT_COUNT];
		Point3f p3f = null;
		Color3f color = new Color3f(Color.red);
		int[] indicesColor = new int[VERTEXT_COUNT];
		int meshIndex = 0;

		GeometryInfo g1 = createGeometry(contour, calib, minValX, maxValX, minValY, maxValY);
		GeometryInfo g2 = createGeometry(contour, calib, minValX, maxValX, minValY, maxValY);

		// The points returned for the second geometry are scaled by 0.8 through Transform3D; the
		// result below is assembled from the contour alone.
		Transform3D t = new Transform3D();
		t.setScale(0.8);
		for (Point3f p : g2.getCoordinates()) {
			t.transform(p);
		}
		maxValY = maxValY * calib;

		Point2D pntLast = new Point2D.Double(contour[0].getX(), contour[0].getY());
		Point2D pntPrev = new Point2D.Double(contour[0].getX(), contour[0].getY());
		g1.getCoordinates();
		// Stops before contour.length, so each point is joined only to its successor and the
		// outline stays open.
		for (int i = 1; i < contour.length; i++) {

			Point2D p = null;
			if (i < contour.length) {
				p = new Point2D.Double(contour[i].getX(), contour[i].getY());
			} else {
				p = pntLast;
			}

			p3f = map1(pntPrev, 0, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(p, 0, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(pntPrev, DIST, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(p, 0, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(p, DIST, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			p3f = map1(pntPrev, DIST, maxValY);
			indices[meshIndex] = meshIndex;
			indicesColor[meshIndex] = meshIndex;
			mesh[meshIndex] = p3f;
			colors[meshIndex] = color;
			meshIndex++;

			pntPrev = p;
		}
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(mesh);
		gi.setCoordinateIndices(indices);
		gi.setColors(colors);
		gi.setColorIndices(indicesColor);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		return gi;
	}

	/**
	 * Builds the default tooth list, makes it visible, places it at (400, 400) and exports it to
	 * the fixed default file.
	 */
	public static void main(String args[]) {
		TeethHolder m_TeethHolder = new TeethHolder();
		m_TeethHolder.createDefaultList();
		m_TeethHolder.setVisible(true, true);
		m_TeethHolder.setLocation(new Point2D.Double(400, 400));
		new SmileDesignStl();
		SmileDesignStl.exportSTL(m_TeethHolder);

	}

}
