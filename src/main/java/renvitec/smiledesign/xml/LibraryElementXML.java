package renvitec.smiledesign.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** One entry of the smile design library: its title, id and the file that holds it. */
@Root(name = "LibraryElement", strict = false)
public class LibraryElementXML {

	@Element(required = false, name = "Title")
	public String title;

	@Element(required = false, name = "Id")
	public String id;

	@Element(required = false, name = "Filename")
	public String filename;
}
