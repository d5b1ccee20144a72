package torrotor.ui;

import java.util.LinkedList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sellemex.types.CView3d;
import sellemex.typesg.ViewAttrib;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The three slice planes of a volume view, one across each direction: each plane has a centre
 * and two in-plane axes (base X to the right, base Y downwards) plus its normal (base Z), all in
 * voxel coordinates of the volume. Reset, the planes are the axial (across Z), coronal (across Y)
 * and sagittal (across X) planes through the volume's centre.
 */
public class CubeOrientation {

	public static final int DIR_X = 0;
	public static final int DIR_Y = 1;
	public static final int DIR_Z = 2;

	/** View attributes: the UI key of the view, and the main plane's centre and axes ("x;y;z"). */
	public static final int ATTRIB_UI_KEY = 28;
	public static final int ATTRIB_CENTER = 36;
	public static final int ATTRIB_BASE_X = 37;
	public static final int ATTRIB_BASE_Y = 38;
	public static final int ATTRIB_BASE_Z = 39;

	/** One slice plane. */
	public static class Orientation {
		public Vector3d m_BaseX;
		public Vector3d m_BaseY;
		public Vector3d m_BaseZ;
		protected Point3d m_Center;

		public Orientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Point3d center) {
			m_BaseX = new Vector3d(baseX);
			m_BaseY = new Vector3d(baseY);
			m_BaseZ = new Vector3d(baseZ);
			m_Center = new Point3d(center);
		}

		public Point3d getCenter() {
			return m_Center;
		}

		/** The volume point at (u, v) voxels from the plane's centre along its base X and Y. */
		public Point3d toData(double u, double v) {
			Point3d p = new Point3d(m_Center);
			p.scaleAdd(u, m_BaseX, p);
			p.scaleAdd(v, m_BaseY, p);
			return p;
		}
	}

	protected final int m_SizeX, m_SizeY, m_SizeZ;
	protected final Orientation[] m_Orientations = new Orientation[3];
	private final LinkedList<ChangeListener> m_Listeners = new LinkedList<ChangeListener>();

	public CubeOrientation(int sizeX, int sizeY, int sizeZ) {
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		resetView(false);
	}

	public Orientation getOrientation(int dir) {
		return m_Orientations[dir];
	}

	/** The centre of the volume in voxel coordinates. */
	public Point3d getVolumeCenter() {
		return new Point3d((m_SizeX - 1) / 2.0, (m_SizeY - 1) / 2.0, (m_SizeZ - 1) / 2.0);
	}

	/** Puts the planes back to axial, coronal and sagittal through the centre; bNotify tells the listeners. */
	public void resetView(boolean bNotify) {
		Vector3d x = new Vector3d(1, 0, 0), y = new Vector3d(0, 1, 0), z = new Vector3d(0, 0, 1);
		Point3d c = getVolumeCenter();
		m_Orientations[DIR_Z] = new Orientation(x, y, z, c);
		m_Orientations[DIR_Y] = new Orientation(x, z, y, c);
		m_Orientations[DIR_X] = new Orientation(y, z, x, c);
		if (bNotify)
			fireChanged();
	}

	/**
	 * Turns the planes so that the plane across Z has the given axes and centre; the other two
	 * planes turn with it (across Y: base X and base Z, across X: base Y and base Z).
	 */
	public void setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Point3d center, boolean bNotify) {
		m_Orientations[DIR_Z] = new Orientation(baseX, baseY, baseZ, center);
		m_Orientations[DIR_Y] = new Orientation(baseX, baseZ, baseY, center);
		m_Orientations[DIR_X] = new Orientation(baseY, baseZ, baseX, center);
		if (bNotify)
			fireChanged();
	}

	public void addChangeListener(ChangeListener l) {
		m_Listeners.add(l);
	}

	protected void fireChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : new LinkedList<ChangeListener>(m_Listeners))
			l.stateChanged(e);
	}

	/** A view of the planes as they are: the UI's key and the main plane (across Z). */
	public CView3d getView(AbstractUI ui) {
		Orientation o = m_Orientations[DIR_Z];
		CView3d view = new CView3d();
		LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
		attribs.add(new ViewAttrib(ATTRIB_UI_KEY, ui.getUIKey()));
		attribs.add(new ViewAttrib(ATTRIB_CENTER, format(o.m_Center)));
		attribs.add(new ViewAttrib(ATTRIB_BASE_X, format(o.m_BaseX)));
		attribs.add(new ViewAttrib(ATTRIB_BASE_Y, format(o.m_BaseY)));
		attribs.add(new ViewAttrib(ATTRIB_BASE_Z, format(o.m_BaseZ)));
		view.setViewAttributes(attribs);
		return view;
	}

	/** Turns the planes as the view says; a view without the plane's attributes changes nothing. */
	public void setView(CView3d view, boolean bNotify) {
		ViewAttrib c = view.getViewAttribute(ATTRIB_CENTER), x = view.getViewAttribute(ATTRIB_BASE_X),
				y = view.getViewAttribute(ATTRIB_BASE_Y), z = view.getViewAttribute(ATTRIB_BASE_Z);
		if (c == null || x == null || y == null || z == null)
			return;
		setOrientation(parse(x, new Vector3d()), parse(y, new Vector3d()), parse(z, new Vector3d()), parse(c, new Point3d()), bNotify);
	}

	private static String format(Tuple3d t) {
		return t.x + ";" + t.y + ";" + t.z;
	}

	private static <T extends Tuple3d> T parse(ViewAttrib a, T t) {
		String[] v = a.getStringValue().split(";");
		t.set(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
		return t;
	}
}
