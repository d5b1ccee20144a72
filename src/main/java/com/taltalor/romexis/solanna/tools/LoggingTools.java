/*
 * Builds a throwable's toString and then each stack frame, each on its own newline-terminated
 * line.
 */
package com.taltalor.romexis.solanna.tools;

public class LoggingTools {
	public static String formatStackTrace(Throwable t)
	{
		String trace = "";
		
		trace += t.toString() + "\n";
		StackTraceElement[] elements = t.getStackTrace();
		for (StackTraceElement elem : elements)
		{
			trace += elem.toString() + "\n";
		}
		return trace;
	}
}
