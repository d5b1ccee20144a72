package renvitec.smiledesign;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A point written by SmileDesignXML's tooth test output. */
@Root(name = "PointTest")
public class PointTest {

	@Attribute(name = "x")
	public double x;

	@Attribute(name = "y")
	public double y;
}
