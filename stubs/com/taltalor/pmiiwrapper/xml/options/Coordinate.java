// Stand-in for the jaw tracker vendor's capture API (a device): a point in mm.
package com.taltalor.pmiiwrapper.xml.options;

public class Coordinate {
	public double x;
	public double y;
	public double z;

	public Coordinate(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
