/*
 * Fills the integration XML object with a comID, a language and a patient, and serializes it two
 * ways: through a Simple XML Persister to the integration file and through generateXML. Each
 * result is parsed with the same DOM checks, so the two paths must give the same root, schema
 * attribute and element contents.
 */
package renvitec.axceph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;

class AxCephRomexisXMLTest {

	@TempDir
	File m_Dir;

	@Test
	void integrationXmlIsWrittenWithThePatient() throws Exception {
		AxCephRomexisXML xml = new AxCephRomexisXML();
		xml.setComID("42");
		xml.setLanguage("en");
		AxPatient patient = xml.getPatient();
		patient.setPatientID("P-1001");
		patient.setFirstName("Anna");
		patient.setLastName("Smith & Jones");
		patient.setBirthDate("1980-04-05");
		patient.setGender("F");

		File file = new File(m_Dir, AxCephRomexisXML.INTEGRATION_XML);
		new Persister().write(xml, file);
		assertPatientDocument(Files.readAllBytes(file.toPath()));
		assertPatientDocument(xml.generateXML().getBytes(StandardCharsets.UTF_8));
	}

	private static void assertPatientDocument(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getAttributeNS find the xsi attribute and gives the
		// null-namespace check meaning; without it getNamespaceURI returns null for every element.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		assertEquals("AxCephRomexisData", root.getTagName());
		assertNull(root.getNamespaceURI());
		assertEquals("AxCephRomexisData.xsd",
				root.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation"));
		assertEquals("42", text(root, "comID"));
		assertEquals("en", text(root, "language"));
		Element patient = (Element) root.getElementsByTagName("patient").item(0);
		assertEquals("P-1001", text(patient, "patientID"));
		assertEquals("Anna", text(patient, "firstName"));
		// The ampersand has to be escaped when written and come back as a single character when
		// parsed.
		assertEquals("Smith & Jones", text(patient, "lastName"));
		assertEquals("1980-04-05", text(patient, "birthDate"));
		assertEquals("F", text(patient, "gender"));
		assertEquals(1, root.getElementsByTagName("AxCeph").getLength());
		assertEquals(1, root.getElementsByTagName("Romexis").getLength());
	}

	/**
	 * Returns the text of the first descendant with that tag at any depth; a missing element
	 * leaves item(0) null and the call fails.
	 */
	private static String text(Element parent, String name) {
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}
}
