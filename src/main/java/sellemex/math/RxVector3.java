package sellemex.math;

/**
 * A 3D vector of doubles; add, sub and scale return new vectors and leave this one as it is.
 */
public class RxVector3 {

	public double x;
	public double y;
	public double z;

	public RxVector3() {
	}

	public RxVector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public RxVector3 add(RxVector3 v) {
		return new RxVector3(x + v.x, y + v.y, z + v.z);
	}

	public RxVector3 sub(RxVector3 v) {
		return new RxVector3(x - v.x, y - v.y, z - v.z);
	}

	public RxVector3 scale(double s) {
		return new RxVector3(x * s, y * s, z * s);
	}

	/** Scales each axis by its own factor. */
	public RxVector3 scale(double sx, double sy, double sz) {
		return new RxVector3(x * sx, y * sy, z * sz);
	}

	public double len() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public String toStringShort() {
		return String.format("%.1f;%.1f;%.1f", x, y, z);
	}

	@Override
	public String toString() {
		return "RxVector3(" + x + ", " + y + ", " + z + ")";
	}
}
