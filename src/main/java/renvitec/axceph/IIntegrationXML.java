package renvitec.axceph;

/** An integration file handed to a partner program. */
public interface IIntegrationXML {

	/** The whole XML document as text. */
	String generateXML();
}
