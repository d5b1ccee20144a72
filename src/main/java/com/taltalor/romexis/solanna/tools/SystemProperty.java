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

	/** True for "true" in any case, false for any other value, the default when not set or empty. */
	public static boolean getBoolean(String name, boolean defaultValue)
	{
		String value = getString(name, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
