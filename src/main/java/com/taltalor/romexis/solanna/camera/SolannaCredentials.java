/*
 * Holds a mutable username and password, either of which may be null. equals compares by value
 * against any Credentials implementation, and hashCode is built from the same two fields.
 */
package com.taltalor.romexis.solanna.camera;

/**
 * Username and password credentials.
 */
public class SolannaCredentials implements Credentials {
	private String m_username=null;
	private String m_password=null;

	public SolannaCredentials(String username, String password) {
		this.setUsername(username);
		this.setPassword(password);
	}

	@Override
	public String getUsername() {
		return m_username;
	}

	@Override
	public String getPassword() {
		return m_password;
	}

	@Override
	public void setUsername(String username) {
		this.m_username=username;
	}

	@Override
	public void setPassword(String password) {
		this.m_password=password;
	}
	
	/**
	 * Any Credentials implementation can be equal to this one, not only SolannaCredentials. Two
	 * null usernames, or two null passwords, count as a match.
	 */
	@Override
	public boolean equals(Object other) {
		if (other==null) {
			return false;
		}
		if (!(other instanceof Credentials) ) {
			return false;
		}
		Credentials otherCredentials=(Credentials)other;
		
		// checking two nullities
		// either both null values or both OK
		if (this.getUsername()==null && otherCredentials.getUsername()!=null) {
			return false;
		}
		if (this.getUsername()!=null && otherCredentials.getUsername()==null) {
			return false;
		}

		if (this.getPassword()==null && otherCredentials.getPassword()!=null) {
			return false;
		}
		if (this.getPassword()!=null && otherCredentials.getPassword()==null) {
			return false;
		}
		
		// After the null checks above, the two values are either both null or both non-null, so
		// equals is called only when both are set.
		if (this.getUsername()!=null && !this.getUsername().equals(otherCredentials.getUsername())) {
			return false;
		}
		// password strings might be null, so guard before calling .equals()
		if (this.getPassword()!=null && !this.getPassword().equals(otherCredentials.getPassword())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// A null field counts as 0. For example, a null username and password "x" give 31*0 + 120
		// = 120. Changing either field through its setter changes the hash, so an object stored in
		// a hash-based collection should not be changed.
		int result=(this.getUsername()==null) ? 0 : this.getUsername().hashCode();
		result=31*result+((this.getPassword()==null) ? 0 : this.getPassword().hashCode());
		return result;
	}
	
}
