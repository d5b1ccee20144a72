// Stand-in for the jaw tracker vendor's capture API (a device): a marker sphere of a tracking piece.
package com.taltalor.pmiiwrapper.xml.options;

public class Sphere {
	public String id;
	public Coordinate center;

	public Sphere(String id, Coordinate center) {
		this.id = id;
		this.center = center;
	}
}
