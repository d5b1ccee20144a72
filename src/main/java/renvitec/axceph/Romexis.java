package renvitec.axceph;

import org.simpleframework.xml.Root;

/** The imaging program's part of the integration XML; nothing fills it yet. */
@Root(name = "Romexis")
public class Romexis extends CephXmlElement {

	public String getRomexisString() {
		return "<Romexis/>\n";
	}
}
