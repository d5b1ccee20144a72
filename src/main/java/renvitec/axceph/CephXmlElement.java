package renvitec.axceph;

/** Base of the ceph integration XML elements. */
public abstract class CephXmlElement {

	/** The value as element text: null gives "", markup characters are escaped. */
	public static String validateElement(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
