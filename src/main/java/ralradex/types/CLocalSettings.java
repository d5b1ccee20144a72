package ralradex.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import ralradex.tools.RxLogWriter;

/**
 * This workstation's settings by number, kept in a local file: the system property
 * rx.localsettings names it, else localsettings.properties in the user's home folder.
 */
public class CLocalSettings {

	private static Properties m_Values = null;

	private static File getFile() {
		return new File(System.getProperty("rx.localsettings",
				System.getProperty("user.home") + File.separator + "localsettings.properties"));
	}

	private static synchronized Properties values() {
		if (m_Values == null) {
			m_Values = new Properties();
			File file = getFile();
			if (file.isFile()) {
				try (InputStream is = new FileInputStream(file)) {
					m_Values.load(is);
				} catch (IOException e) {
					RxLogWriter.writeLogMsg("Cannot read local settings " + file + ": " + e);
				}
			}
		}
		return m_Values;
	}

	public static int getIntVal(int settingID) {
		return getIntVal(settingID, 0, false);
	}

	/** The value, or the default when there is none; bStore keeps the default in the file. */
	public static synchronized int getIntVal(int settingID, int defaultValue, boolean bStore) {
		String val = values().getProperty(Integer.toString(settingID));
		if (val != null) {
			try {
				return Integer.parseInt(val.trim());
			} catch (NumberFormatException e) {
				RxLogWriter.writeLogMsg("Local setting " + settingID + " is not a number: " + val);
			}
		}
		if (bStore)
			setVal(settingID, Integer.toString(defaultValue));
		return defaultValue;
	}

	public static void setIntVal(int settingID, int value) {
		setVal(settingID, Integer.toString(value));
	}

	private static synchronized void setVal(int settingID, String value) {
		values().setProperty(Integer.toString(settingID), value);
		File file = getFile();
		try (OutputStream os = new FileOutputStream(file)) {
			m_Values.store(os, "Local settings");
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("Cannot write local settings " + file + ": " + e);
		}
	}

	/** The DICOM AE title this workstation uses unless one is configured. */
	public static String getDefaultClientAeTitle(int deviceID) {
		return "RX_WS" + deviceID;
	}
}
