// Stand-in for the jaw tracker vendor's capture API (a device): the patient sent with a capture.
package com.taltalor.pmiiwrapper;

public class PersonInfo {
	public String databaseId;
	public String familyName;
	public String firstName;
	public PmiiDate dateOfBirth;

	public static class PmiiDate {
		public int day;
		public int month;
		public int year;
	}
}
