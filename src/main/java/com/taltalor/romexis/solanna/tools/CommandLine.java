package com.taltalor.romexis.solanna.tools;

import java.util.List;

/**
 * A program's command line: options, each followed by its values.
 */
public abstract class CommandLine {

	/** The complete list of command line arguments. */
	public abstract List<String> toCommandLine();

	/** Appends the option and its values; nothing when the values are null. */
	protected static void addList(List<String> result, String option, List<String> values)
	{
		if (values == null) {
			return;
		}
		result.add(option);
		result.addAll(values);
	}
}
