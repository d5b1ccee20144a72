package ralradex.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Program log: each message goes to stdout and, once a log file is open, to that file. */
public class RxLogWriter {

	private static PrintWriter m_LogFile = null;

	/** Opens (or reopens) the log file; bAppend keeps what the file already holds. */
	public static synchronized void openLogFile(String fileName, boolean bAppend) {
		if (m_LogFile != null)
			m_LogFile.close();
		try {
			m_LogFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, bAppend), StandardCharsets.UTF_8), true);
		} catch (IOException e) {
			m_LogFile = null;
			System.out.println("Cannot open log file " + fileName + ": " + e);
		}
	}

	public static void writeLogMsg(String msg) {
		writeLogMsg(msg, false);
	}

	/** bError marks the message as an error in the log. */
	public static synchronized void writeLogMsg(String msg, boolean bError) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + (bError ? " ERROR " : " ") + msg;
		System.out.println(line);
		if (m_LogFile != null)
			m_LogFile.println(line);
	}

	public static void writeLogMsg(String msg, Throwable e) {
		writeLogMsg(msg + "\n" + stackTrace(e), true);
	}

	public static void writeStackTrace(Throwable e) {
		writeLogMsg(stackTrace(e), true);
	}

	/** Logs the stack of every live thread, e.g. when the program seems stuck. */
	public static void writeAllStackTraces() {
		StringBuilder sb = new StringBuilder("All stack traces:\n");
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			sb.append(entry.getKey()).append('\n');
			for (StackTraceElement elem : entry.getValue())
				sb.append("\tat ").append(elem).append('\n');
		}
		writeLogMsg(sb.toString());
	}

	private static String stackTrace(Throwable e) {
		if (e == null)
			return "null";
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
