/*
 * Turns a recording's lower jaw poses and a list of surface measurements into per-frame point
 * paths, then into text statistics and chart images for a report. The constructor does all the
 * geometry once: it sorts the measurements by point count, moves points, maps them, and stores the
 * paths in an identity map. The statistics and plot methods only read those paths back. Frame
 * times are kept alongside in seconds, so every time plot shares one axis.
 */
package torrotor.jawtracking;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import sellemex.types.Record;

/**
 * The paths of a recording's surface measurements: each frame's lower jaw pose is applied to the
 * points on the lower teeth group (the others stay with the upper jaw); the points are given in
 * the user coordinate system when there is one. With calibration the poses are taken relative to
 * the recording's first frame. Gives the statistics rows and the plots of the report.
 */
public class JTReportPlotGenerator {

	private final ArrayList<SurfaceMeasurement> m_Points = new ArrayList<SurfaceMeasurement>();
	private final ArrayList<SurfaceMeasurement> m_Distances = new ArrayList<SurfaceMeasurement>();
	private final ArrayList<SurfaceMeasurement> m_Angles = new ArrayList<SurfaceMeasurement>();
	/** Per measurement and frame, its points' positions. */
	private final IdentityHashMap<SurfaceMeasurement, Point3d[][]> m_Paths = new IdentityHashMap<SurfaceMeasurement, Point3d[][]>();
	/**
	 * Seconds since frame 0, one per frame; its length is the frame count that the has-plot checks
	 * test.
	 */
	private final double[] m_Seconds;

	public JTReportPlotGenerator(ArrayList<SurfaceMeasurement> annotations, Record record, int lowerGroupId, Matrix4d userCoordinateSystem, boolean useCalibration) {
		int frames = record.getFrameCount();
		m_Seconds = new double[frames];
		Matrix4d[] poses = new Matrix4d[frames];
		Matrix4d firstInverse = new Matrix4d();
		// With calibration, each pose is multiplied on the right by the inverse of frame 0's pose,
		// so frame 0 becomes the identity and later frames show the motion relative to the start;
		// without calibration this inverse is unused.
		if (frames > 0 && useCalibration)
			firstInverse.invert(record.getLowerJawMatrix(0));
		Matrix4d toUser = new Matrix4d();
		toUser.setIdentity();
		// Points are mapped by the inverse of the user system, which expresses them in that
		// system's axes; without a user system the identity leaves them as they are.
		if (userCoordinateSystem != null)
			toUser.invert(userCoordinateSystem);
		for (int f = 0; f < frames; f++) {
			// Times are divided by 1000, so a frame whose time is 1500 above frame 0's sits at 1.5
			// s.
			m_Seconds[f] = (record.getTime(f) - record.getTime(0)) / 1000.0;
			poses[f] = new Matrix4d(record.getLowerJawMatrix(f));
			if (useCalibration)
				poses[f].mul(firstInverse);
		}
		if (annotations != null) {
			for (SurfaceMeasurement m : annotations) {
				int n = m.getPointCount();
				// A measurement whose point count lies outside 1 to 3 joins no list and so appears
				// in no row or plot, though its path is still stored.
				if (n == 1)
					m_Points.add(m);
				else if (n == 2)
					m_Distances.add(m);
				else if (n == 3)
					m_Angles.add(m);
				Point3d[][] path = new Point3d[frames][n];
				for (int f = 0; f < frames; f++) {
					for (int i = 0; i < n; i++) {
						Point3d p = new Point3d(m.getPoint(i));
						// The jaw pose is applied before the user transform, so the motion is
						// taken in the recording's coordinates and only the result is expressed in
						// the user system.
						if (m.getGroupId(i) == lowerGroupId)
							poses[f].transform(p);
						toUser.transform(p);
						path[f][i] = p;
					}
				}
				m_Paths.put(m, path);
			}
		}
	}

	private Point3d[][] path(SurfaceMeasurement m) {
		return m_Paths.get(m);
	}

	/**
	 * Gives the angle at the middle point between the rays to the first and third; for (1,0,0),
	 * (0,0,0), (0,1,0) it is 90 degrees.
	 */
	private static double angle(Point3d[] p) {
		Vector3d a = new Vector3d(), b = new Vector3d();
		a.sub(p[0], p[1]);
		b.sub(p[2], p[1]);
		return Math.toDegrees(a.angle(b));
	}

	private double[] values(SurfaceMeasurement m) {
		Point3d[][] path = path(m);
		double[] v = new double[path.length];
		for (int f = 0; f < path.length; f++)
			v[f] = m.getPointCount() == 2 ? path[f][0].distance(path[f][1]) : angle(path[f]);
		return v;
	}

	private static String range(String name, double[] v, String unit) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
		for (double d : v) {
			min = Math.min(min, d);
			max = Math.max(max, d);
			sum += d;
		}
		// The empty check follows the loop, which leaves min and max at their start values when
		// there are no frames. Locale.ROOT keeps a decimal point, so values 1, 2 and 3 give min
		// 1.00, max 3.00, mean 2.00.
		if (v.length == 0)
			return name + ": -";
		return String.format(Locale.ROOT, "%s: min %.2f %s, max %.2f %s, mean %.2f %s", name, min, unit, max, unit, sum / v.length, unit);
	}

	/** Per point: the range of X, Y and Z (mm) and the length of its path. */
	public ArrayList<String> getSurfacePoiStats() {
		ArrayList<String> rows = new ArrayList<String>();
		for (SurfaceMeasurement m : m_Points) {
			Point3d[][] path = path(m);
			double[][] xyz = new double[3][path.length];
			double length = 0;
			for (int f = 0; f < path.length; f++) {
				xyz[0][f] = path[f][0].x;
				xyz[1][f] = path[f][0].y;
				xyz[2][f] = path[f][0].z;
				// The length sums the straight steps between consecutive frames, so positions 0, 3
				// and 7 along one axis give 7 mm.
				if (f > 0)
					length += path[f][0].distance(path[f - 1][0]);
			}
			rows.add(String.format(Locale.ROOT, "%s; %s; %s; path %.2f mm", range(m.getName() + " X", xyz[0], "mm"), range("Y", xyz[1], "mm"),
					range("Z", xyz[2], "mm"), length));
		}
		return rows;
	}

	public ArrayList<String> getSurfaceDistanceStats() {
		ArrayList<String> rows = new ArrayList<String>();
		for (SurfaceMeasurement m : m_Distances)
			rows.add(range(m.getName(), values(m), "mm"));
		return rows;
	}

	public ArrayList<String> getSurfaceAngleStats() {
		ArrayList<String> rows = new ArrayList<String>();
		for (SurfaceMeasurement m : m_Angles)
			rows.add(range(m.getName(), values(m), "deg"));
		return rows;
	}

	public boolean hasPoiPlot() {
		// A plot needs both a measurement of its kind and at least one frame.
		return !m_Points.isEmpty() && m_Seconds.length > 0;
	}

	public boolean hasDistancePlot() {
		return !m_Distances.isEmpty() && m_Seconds.length > 0;
	}

	public boolean hasAnglePlot() {
		return !m_Angles.isEmpty() && m_Seconds.length > 0;
	}

	private static double coordinate(Point3d p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static final String[] AXES = { "X", "Y", "Z" };

	/** The points' coordinate (0 X, 1 Y, 2 Z) over the time. */
	private BufferedImage timePlot(int axis, int width, int height) {
		XYSeriesCollection data = new XYSeriesCollection();
		for (SurfaceMeasurement m : m_Points) {
			// Series are not auto-sorted, so points keep frame order and a plane path is drawn as
			// travelled rather than sorted by x.
			XYSeries s = new XYSeries(m.getName(), false);
			Point3d[][] path = path(m);
			for (int f = 0; f < path.length; f++)
				s.add(m_Seconds[f], coordinate(path[f][0], axis));
			data.addSeries(s);
		}
		return image(data, "t (s)", AXES[axis] + " (mm)", false, width, height);
	}

	/** The points' paths in the plane of the axis and the next one, both axes of the same scale. */
	private BufferedImage planePlot(int axis, int width, int height) {
		// The second axis is the next one in turn: X against Y, Y against Z, Z against X.
		int other = (axis + 1) % 3;
		XYSeriesCollection data = new XYSeriesCollection();
		for (SurfaceMeasurement m : m_Points) {
			XYSeries s = new XYSeries(m.getName(), false);
			for (Point3d[] p : path(m))
				s.add(coordinate(p[0], axis), coordinate(p[0], other));
			data.addSeries(s);
		}
		return image(data, AXES[axis] + " (mm)", AXES[other] + " (mm)", true, width, height);
	}

	private BufferedImage valuePlot(ArrayList<SurfaceMeasurement> list, String label, int width, int height) {
		XYSeriesCollection data = new XYSeriesCollection();
		for (SurfaceMeasurement m : list) {
			XYSeries s = new XYSeries(m.getName(), false);
			double[] v = values(m);
			for (int f = 0; f < v.length; f++)
				s.add(m_Seconds[f], v[f]);
			data.addSeries(s);
		}
		return image(data, "t (s)", label, false, width, height);
	}

	private static BufferedImage image(XYSeriesCollection data, String xLabel, String yLabel, boolean equalAxes, int width, int height) {
		// The legend is on and tooltips and URLs are off. Without equal axes, the value axis is
		// not forced to include zero, so small changes around a large value stay visible.
		JFreeChart chart = ChartFactory.createXYLineChart(null, xLabel, yLabel, data, PlotOrientation.VERTICAL, true, false, false);
		XYPlot plot = chart.getXYPlot();
		if (equalAxes && data.getSeriesCount() > 0) {
			double xMin = data.getDomainLowerBound(false), xMax = data.getDomainUpperBound(false);
			double yMin = data.getRangeLowerBound(false), yMax = data.getRangeUpperBound(false);
			// Both axes get the same span around their data centres: the larger data extent, at
			// least 1 mm, plus 10 percent. With x from 0 to 4 and y from 10 to 12, half is 2.2, so
			// x shows -0.2 to 4.2 and y shows 8.8 to 13.2.
			double half = Math.max(1, Math.max(xMax - xMin, yMax - yMin)) / 2 * 1.1;
			plot.getDomainAxis().setRange((xMin + xMax) / 2 - half, (xMin + xMax) / 2 + half);
			plot.getRangeAxis().setRange((yMin + yMax) / 2 - half, (yMin + yMax) / 2 + half);
		} else if (plot.getRangeAxis() instanceof org.jfree.chart.axis.NumberAxis) {
			((org.jfree.chart.axis.NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);
		}
		return chart.createBufferedImage(width, height);
	}

	public BufferedImage getChartXImage(int width, int height) {
		return timePlot(0, width, height);
	}

	public BufferedImage getChartYImage(int width, int height) {
		return timePlot(1, width, height);
	}

	public BufferedImage getChartZImage(int width, int height) {
		return timePlot(2, width, height);
	}

	public BufferedImage getEqualAxesChartXImage(int width, int height) {
		return planePlot(0, width, height);
	}

	public BufferedImage getEqualAxesChartYImage(int width, int height) {
		return planePlot(1, width, height);
	}

	public BufferedImage getEqualAxesChartZImage(int width, int height) {
		return planePlot(2, width, height);
	}

	public BufferedImage getDistancePlotImage(int width, int height) {
		return valuePlot(m_Distances, "distance (mm)", width, height);
	}

	public BufferedImage getAnglePlotImage(int width, int height) {
		return valuePlot(m_Angles, "angle (deg)", width, height);
	}
}
