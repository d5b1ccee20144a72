package com.taltalor.romexis.solanna.tools;

/**
 * Reads the JVM's system properties (-Dname=value).
 */
public class SystemProperty {

	/** The property's value, or the default when it is not set or empty. */
	public static String getString(String name, String defaultValue)
	{
		String value = System.getProperty(name);
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}
}
