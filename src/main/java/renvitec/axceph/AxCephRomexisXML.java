/*
 * Holds the data of an AxCephRomexisData document and writes it back out as XML. Simple XML
 * annotations on the fields describe the element layout for reading, while generateXML builds the
 * output text by hand from the same fields and the text returned by the patient, AxCeph and
 * Romexis children. A separate static helper builds a date-based string and AES-encrypts it
 * through TxtEncrypter.
 */
package renvitec.axceph;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

import ralradex.tools.TxtEncrypter;

/**
 * Declares the xsi prefix so the prefixed schema-location attribute below resolves to the XML
 * Schema instance namespace.
 */
@NamespaceList(@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"))
@Root(name = "AxCephRomexisData")
public class AxCephRomexisXML extends CephXmlElement implements IIntegrationXML {
	public static final String INTEGRATION_XML = "integration.xml";

	/**
	 * Optional, so documents without a schema location still deserialize; the default names the
	 * schema file.
	 */
	@Attribute(name = "xsi:noNamespaceSchemaLocation", required = false)
	String schemaLocation = "AxCephRomexisData.xsd";
	@Attribute(required = false)
	String noNamespaceSchemaLocation;

	@Element(name = "comID", required = false)
	private String comID = "";
	@Element(name = "language", required = false)
	private String language = "";

	/**
	 * The three child elements are required when reading, so a document missing any of them fails
	 * to deserialize; starting them as empty objects lets generateXML run on a freshly built
	 * instance.
	 */
	@Element(name = "patient")
	private AxPatient patient = new AxPatient();

	@Element(name = "AxCeph")
	private AxCeph axCeph = new AxCeph();

	@Element(name = "Romexis")
	private Romexis romexis = new Romexis();

	public String getComID() {
		return comID;
	}

	public void setComID(String comID) {
		this.comID = comID;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public AxPatient getPatient() {
		return patient;
	}

	public void setPatient(AxPatient patient) {
		this.patient = patient;
	}

	public AxCeph getAxCeph() {
		return axCeph;
	}

	public void setAxCeph(AxCeph axCeph) {
		this.axCeph = axCeph;
	}

	public Romexis getRomexis() {
		return romexis;
	}

	public void setRomexis(Romexis romexis) {
		this.romexis = romexis;
	}

	@Override
	public String generateXML() {
		// The header and schema location are literals here, so changing schemaLocation has no
		// effect on the generated text.
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlBuffer
				.append("<AxCephRomexisData xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\""
						+ "AxCephRomexisData.xsd" + "\">\n");

		// Only comID and language pass through the inherited validateElement; the child strings
		// are appended as returned, so each child must produce its own well-formed markup.
		xmlBuffer.append("<comID>" + validateElement(comID) + "</comID>\n");
		xmlBuffer.append("<language>" + validateElement(language)
				+ "</language>\n");
		xmlBuffer.append(patient.getPatientString());
		xmlBuffer.append(axCeph.getAxCephString());
		xmlBuffer.append(romexis.getRomexisString());
		xmlBuffer.append("</AxCephRomexisData>\n");

		return xmlBuffer.toString();
	}

	/*
	 * Builds <dd><mm><yyyy><ending> from the current date and encrypts it
	 * with AES, using PASS_PHRASE as the key.
	 */
	public static String GeneratePassPhrase() {
		final String PASS_PHRASE = "AES_KEY_HERE_16B";
		// The result depends on the JVM's local date and time zone, so it changes at local
		// midnight.
		Calendar today = Calendar.getInstance();
		String currentDayOfMonth = "" + today.get(Calendar.DAY_OF_MONTH);
		String currentMonth = "" + (today.get(Calendar.MONTH) +1); // index from 0
		String currentYear = "" + today.get(Calendar.YEAR);
		String endingString = "ACMEDENT";

		String currDateDateString = "";
		// Day and month are zero-padded to two digits, e.g. day 5 and Calendar month 2 give "05"
		// and "03"; the year is appended as is.
		currDateDateString += (currentDayOfMonth.length() < 2) ? ("0" + currentDayOfMonth) : currentDayOfMonth;
		currDateDateString += (currentMonth.length() < 2) ? ("0" + currentMonth) : currentMonth;
		currDateDateString += currentYear;
		currDateDateString += endingString;

		String encryptedPw = "";
		// On any failure the stack trace is printed and the empty string is returned instead of
		// throwing.
		try {
			encryptedPw = TxtEncrypter.encryptUsingAES(
					PASS_PHRASE.getBytes("UTF-8"),
					currDateDateString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return encryptedPw;
	}
}
