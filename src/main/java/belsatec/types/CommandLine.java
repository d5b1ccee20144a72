package belsatec.types;

import java.util.LinkedList;

import romexis_lib_resource.types.CPatient;

/**
 * Builds the argument list of an external program that is launched with an exported image.
 * A launch target's command line is a template split into arguments at spaces (text in double
 * quotes stays one argument) whose placeholders are replaced: %F and %O by the exported file
 * (%O where the file is the XML of launch values), %1 to %9 by the n-th alternative file, %A by
 * all alternative files as separate arguments, %P by the patient's external ID, %L and %N by
 * the last and first name, %% by a percent sign.
 */
public class CommandLine {

	/** The program path and any arguments that follow it. */
	public static LinkedList<String> formatLaunchCommand(String launchCommand) {
		return split(launchCommand);
	}

	public static LinkedList<String> formatCommandLineAsList(String template, CPatient patient, String fileName, LinkedList<String> altFiles) {
		LinkedList<String> args = new LinkedList<String>();
		for (String arg : split(template)) {
			if (arg.equals("%A")) {
				if (altFiles != null)
					args.addAll(altFiles);
				continue;
			}
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < arg.length(); i++) {
				char c = arg.charAt(i);
				if (c != '%' || i + 1 == arg.length()) {
					out.append(c);
					continue;
				}
				char code = arg.charAt(++i);
				switch (code) {
				case 'F':
				case 'O':
					out.append(fileName == null ? "" : fileName);
					break;
				case 'P':
					out.append(patient == null || patient.getExternalID() == null ? "" : patient.getExternalID());
					break;
				case 'L':
					out.append(patient == null || patient.getLastName() == null ? "" : patient.getLastName());
					break;
				case 'N':
					out.append(patient == null || patient.getFirstName() == null ? "" : patient.getFirstName());
					break;
				case '%':
					out.append('%');
					break;
				default:
					if (code >= '1' && code <= '9') {
						int n = code - '1';
						out.append(altFiles != null && n < altFiles.size() ? altFiles.get(n) : "");
					} else {
						out.append(c).append(code);
					}
				}
			}
			args.add(out.toString());
		}
		return args;
	}

	private static LinkedList<String> split(String line) {
		LinkedList<String> args = new LinkedList<String>();
		if (line == null)
			return args;
		StringBuilder cur = new StringBuilder();
		boolean quoted = false, any = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (c == ' ' && !quoted) {
				if (any)
					args.add(cur.toString());
				cur.setLength(0);
				any = false;
			} else {
				cur.append(c);
				any = true;
			}
		}
		if (any)
			args.add(cur.toString());
		return args;
	}
}
