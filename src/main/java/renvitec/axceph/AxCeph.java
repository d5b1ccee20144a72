package renvitec.axceph;

import org.simpleframework.xml.Root;

/** The ceph program's part of the integration XML; nothing fills it yet. */
@Root(name = "AxCeph")
public class AxCeph extends CephXmlElement {

	public String getAxCephString() {
		return "<AxCeph/>\n";
	}
}
