package belsatec.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ralradex.tools.RxLogWriter;

/**
 * Class that is responsible for getting the content of legal notices file that
 * exists as a resource in the jar file
 */
public class LegalNotices {
	
	private List<String> m_legalNotices = null;
	
	/**
	 * The divider holds no regex metacharacters, so compiling it as a pattern matches it
	 * literally.
	 */
	private static final String NOTICE_DIVIDER = ">--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->";
	private static final String MSG_UNABLE_TO_READ = "(Unable to read legal notices file)";
	private static final int READ_BUF_SIZE = 16384;
	
	/**
	 * Read LegalNotices object for the given file resource (this is usually a resource within the local jar)
	 * @param fileName file name
	 * @return LegalNotices object
	 */
	public static LegalNotices fromLocalJarFile(String fileName) {
		LegalNotices ln = new LegalNotices();
		ln.readFromResource(fileName);
		return ln;
	}

	//constructor
	private LegalNotices() {
		m_legalNotices = new ArrayList<>();
	}
	
	//read from resource
	private void readFromResource(String resourceName) {
			
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(resourceName);
		if (is == null) {
			RxLogWriter.writeLogMsg("Could not open notice file resource "+resourceName);
			return;
		}
		
		readFromStream(is);
			
		try { is.close(); } catch (IOException exi) {}
	}
	
	
	//read from stream
	private void readFromStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		char[] readBuffer = new char[READ_BUF_SIZE];
		// The resource is decoded as UTF-8 regardless of the platform default charset.
		InputStreamReader isr = new InputStreamReader(is,Charset.forName("UTF-8"));
			
		try {
			int readChars = 0;
			while ((readChars = isr.read(readBuffer)) != -1) {
				sb.append(new String(readBuffer,0,readChars));
			}
		} catch (IOException ex) {
			RxLogWriter.writeLogMsg("Error reading notice file resource: "+ex.toString());
			return;
		} finally {
			try { isr.close(); } catch (IOException exi) {}
		}
			
		String notices = sb.toString();

		// Each notice becomes one list element. Trailing empty parts are dropped by splitAsStream.
		m_legalNotices = Pattern.compile(NOTICE_DIVIDER)
		        .splitAsStream(notices)
		        .collect(Collectors.toList());
	}

	@Override
	public String toString() {
		// An empty list means the resource was missing or reading failed, since both paths leave
		// the list as the constructor made it.
		if (m_legalNotices.size() == 0)
			return MSG_UNABLE_TO_READ; //unable to read file
		
		StringBuilder sb = new StringBuilder();
		
		for (String elem : m_legalNotices) {
			sb.append(elem);
			// The divider follows every notice, including the last one.
			sb.append(NOTICE_DIVIDER);
		}
		return sb.toString();
	}

}
