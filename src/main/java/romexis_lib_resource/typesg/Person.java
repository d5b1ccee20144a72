/*
 * Carries one person's stored fields as a serializable bean: an id, four name parts plus maiden
 * name, initials and title, two identifier strings, a numeric birth date, gender, language and the
 * id of whoever last updated the row. The copy constructor copies field by field, so setters
 * called on the copy leave the original's fields alone. The String references are shared between
 * both objects, but a String cannot be changed in place.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;

/** The stored row of a person (patient, user or provider): names, ids, birth date, gender and language. */
public class Person implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_PersonID;
	private String m_FirstName;
	private String m_SecondName;
	private String m_ThirdName;
	private String m_LastName;
	private String m_MaidenName;
	private String m_Initials;
	private String m_Title;
	private String m_ExternalID;
	private String m_OtherID;
	private int m_DateOfBirth;
	private String m_Gender;
	private String m_LanguageID;
	/**
	 * Id of whoever last changed the row; this class has a setter for it but no getter.
	 */
	private int m_UpdatedBy;

	/**
	 * Leaves every field at its Java default, so int fields are 0 and String fields are null; a
	 * date of birth of 0 therefore reads as not known.
	 */
	public Person() {
	}

	/**
	 * Copies all fourteen fields; a field added to the class must also be copied here, or the copy
	 * keeps its default. A null argument throws NullPointerException at the first field read.
	 */
	public Person(Person other) {
		m_PersonID = other.m_PersonID;
		m_FirstName = other.m_FirstName;
		m_SecondName = other.m_SecondName;
		m_ThirdName = other.m_ThirdName;
		m_LastName = other.m_LastName;
		m_MaidenName = other.m_MaidenName;
		m_Initials = other.m_Initials;
		m_Title = other.m_Title;
		m_ExternalID = other.m_ExternalID;
		m_OtherID = other.m_OtherID;
		m_DateOfBirth = other.m_DateOfBirth;
		m_Gender = other.m_Gender;
		m_LanguageID = other.m_LanguageID;
		m_UpdatedBy = other.m_UpdatedBy;
	}

	public int getPersonID() { return m_PersonID; }
	public void setPersonID(int personID) { m_PersonID = personID; }
	public String getFirstName() { return m_FirstName; }
	public void setFirstName(String firstName) { m_FirstName = firstName; }
	public String getSecondName() { return m_SecondName; }
	public void setSecondName(String secondName) { m_SecondName = secondName; }
	public String getThirdName() { return m_ThirdName; }
	public void setThirdName(String thirdName) { m_ThirdName = thirdName; }
	public String getLastName() { return m_LastName; }
	public void setLastName(String lastName) { m_LastName = lastName; }
	public void setMaidenName(String maidenName) { m_MaidenName = maidenName; }
	public void setInitials(String initials) { m_Initials = initials; }
	public void setTitle(String title) { m_Title = title; }
	public String getExternalID() { return m_ExternalID; }
	public void setExternalID(String externalID) { m_ExternalID = externalID; }
	public String getOtherID() { return m_OtherID; }
	public void setOtherID(String otherID) { m_OtherID = otherID; }
	/** Date of birth as yyyyMMdd, 0 when not known. */
	public int getDateOfBirth() { return m_DateOfBirth; }
	/**
	 * Stores the int as given with no range or format check, so a value that is not in yyyyMMdd
	 * form is kept unchanged.
	 */
	public void setDateOfBirth(int dateOfBirth) { m_DateOfBirth = dateOfBirth; }
	public String getGender() { return m_Gender; }
	public void setGender(String gender) { m_Gender = gender; }
	public void setLanguageID(String languageID) { m_LanguageID = languageID; }
	public void setUpdatedBy(int updatedBy) { m_UpdatedBy = updatedBy; }
}
