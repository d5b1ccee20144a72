/*
 * Username and password that can be changed after creation and compared with equals.
 */
package com.taltalor.romexis.solanna.camera;

/**
 * General interface for credentials.
 * 
 */
public interface Credentials {
	public String getUsername();
	public String getPassword();
	
	public void setUsername(String username);
	public void setPassword(String password);
	
	public boolean equals(Object other);
}
