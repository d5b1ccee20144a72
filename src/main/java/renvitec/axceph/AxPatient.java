/*
 * Models the patient element of the ceph integration XML, either bound to XML through Simple's
 * annotations or written by hand by getPatientString. Each field starts as an empty string, and
 * required = false lets a field's element be absent when the XML is read.
 */
package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** The patient of the ceph integration XML. */
@Root(name = "patient")
public class AxPatient extends CephXmlElement {

	@Element(name = "patientID", required = false)
	private String patientID = "";
	@Element(name = "firstName", required = false)
	private String firstName = "";
	@Element(name = "lastName", required = false)
	private String lastName = "";
	@Element(name = "birthDate", required = false)
	private String birthDate = "";
	@Element(name = "gender", required = false)
	private String gender = "";

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Writes the elements in a fixed order and escapes each value through validateElement, so "A &
	 * B" comes out as "A &amp; B" and a null set through a setter prints as an empty element.
	 */
	public String getPatientString() {
		return "<patient>\n"
				+ "<patientID>" + validateElement(patientID) + "</patientID>\n"
				+ "<firstName>" + validateElement(firstName) + "</firstName>\n"
				+ "<lastName>" + validateElement(lastName) + "</lastName>\n"
				+ "<birthDate>" + validateElement(birthDate) + "</birthDate>\n"
				+ "<gender>" + validateElement(gender) + "</gender>\n"
				+ "</patient>\n";
	}
}
