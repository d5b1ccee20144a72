/*
 * Wraps a native camera library through JNI. A static initializer tries once to load the 32- or
 * 64-bit library, first through ClassPathLibraryLoader and then through System.loadLibrary, and
 * records success in the static m_IsLoaded flag shared by every instance. init and SetKeyboardHook
 * check that flag, hand the Romexis version to the library and verify the major version it writes
 * back, clearing the flag on any failure. The other public methods forward to native calls with a
 * fresh one-element status array, and acquire turns a null result into an exception through
 * throwPmTwainErr.
 */
package renvitec.cam;

import java.util.Vector;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

public class CamWrapper {
	
	/**
	 * Status codes written by the native side; success is 1, not 0.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_PMLIB_NOT_LOADED = 2;
	public static final int STATUS_TWAINLIB_NOT_LOADED = 3;
	public static final int STATUS_VERSION_CONFLICT = 4;
	public static final int STATUS_CREATE_WINDOW_FAILED = 5;
	public static final int STATUS_OPEN_DSM_FAILED = 6;
	public static final int STATUS_DISPLAY_UI_FAILED = 7;
	public static final int STATUS_OPEN_DSOURCE_FAILED = 8;
	public static final int STATUS_GET_IMAGE_INFO_FAILED = 9;
	public static final int STATUS_COMPRESSSION_NOT_SUPPORTED = 10;
	public static final int STATUS_UNSUPPORTED_BIT_COUNT = 11;
	public static final int STATUS_TRANSFER_ABORTED = 12;
	public static final int STATUS_TRANSFER_FAILED = 13;

	/**
	 * Only the major number is compared; the minor appears only in the error message.
	 */
	public static final int LIB_VERSION_MAJOR = 1;
	public static final int LIB_VERSION_MINOR = 4;
	
	/**
	 * Values for the preferredFormat argument of acquire.
	 */
	public static final int FORMAT_TIFF = 0;
	public static final int FORMAT_JPEG = 1;
	public static final int FORMAT_BMP = 2;
	
	/**
	 * Static, so one failed init on any instance makes isLoaded report false for all of them.
	 */
	private	static boolean m_IsLoaded = false;
	
	private final static String LIB_INTRACAM = "IntraCamJ";
	private final static String LIB_INTRACAM_64 = "IntraCamJ_64";
	
	//Library loader
	static {
		// ClassPathLibraryLoader.loadNativeLibrary takes no name, so libName only affects the
		// fallback load and the log text.
		String libName = LIB_INTRACAM;
		if (RxTools.is64bitWindowsProcess()) {
			libName = LIB_INTRACAM_64;
		}
		
		try {
			// Both a false return and an UnsatisfiedLinkError lead to the same System.loadLibrary
			// fallback; any other throwable escapes the static block as
			// ExceptionInInitializerError.
			boolean bRet = ClassPathLibraryLoader.loadNativeLibrary();
			
			if (bRet) {
				m_IsLoaded = true;
				System.out.println ("Library " + libName + " loaded using temp dir.");
			} else {
				RxLogWriter.writeLogMsg("Failed to load library " + libName + " using classloader from temp dir. Use normal loading", false);
				System.out.println ("Could not load library " + libName + " using classloader from temp dir. Use normal loading");
				// fall back to the library path
				try {
					// Searches java.library.path; if this also fails the class still loads with
					// m_IsLoaded false, and later calls that check the flag throw.
					System.loadLibrary(libName);
					
					m_IsLoaded = true;
				} catch (UnsatisfiedLinkError ex) {
					ex.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
					System.out.println ("Could not load library " + libName);
				}
			}
		} catch (UnsatisfiedLinkError e) {
			RxLogWriter.writeLogMsg("Failed to load library " + libName + " using classloader from temp dir. Use normal loading", false);
			System.out.println ("Could not load libary " + libName + " using classloader from temp dir. Use normal loading");
			// fall back to the library path
			try {
				System.loadLibrary(libName);
				
				m_IsLoaded = true;
			} catch (UnsatisfiedLinkError ex) {
				ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
				System.out.println ("Could not load libary " + libName);
			}
		}
	}
	
	public static boolean isLoaded() {
		return m_IsLoaded;
	}
	
	public void SetKeyboardHook() throws Exception {
		if (! m_IsLoaded) {
			throw new Exception("IntraCamJ/_64 library is not loaded");
		}
		// The native call fills this out-array; only entries 0 and 1 are read.
		int [] libVersion = {0, 0, 0, 0}; //major, minor, aux1, aux2
		
		RomexisVersion rxVersion = new RomexisVersion();
		int status = SetKBHook(rxVersion.getMajor(), rxVersion.getMinor(), libVersion);
		
		if (status != STATUS_OK) {
			String msg = "Failed to initialize IntraCamJ library";
			RxLogWriter.writeLogMsg(msg, false);
			// Clearing the flag makes later init or SetKeyboardHook calls fail at the loaded
			// check, although the library itself stays loaded in the JVM.
			m_IsLoaded = false;
			throw new Exception(msg);
		}
		
		// A library reporting 2.0 yields "Version Conflict. Library version is: 2.0 Required
		// version: 1.4", while 1.2 passes because minors are not compared.
		if (libVersion[0] != LIB_VERSION_MAJOR) {
			String msg = "Version Conflict. Library version is: " + 
			libVersion[0] + "." + libVersion[1] + 
			" Required version: " + 
			LIB_VERSION_MAJOR + "." + LIB_VERSION_MINOR;
			
			RxLogWriter.writeLogMsg(msg, false);
			m_IsLoaded = false;
			
			throw new Exception(msg);
		}
	}
	
	/**
	 * Same handshake as SetKeyboardHook but through the native Initialize.
	 */
	public void init() throws Exception {
		if (! m_IsLoaded) {
			throw new Exception("IntraCamJ/_64 library is not loaded");
		}
		int [] libVersion = {0, 0, 0, 0}; //major, minor, aux1, aux2
		
		RomexisVersion rxVersion = new RomexisVersion();
		int status = Initialize(rxVersion.getMajor(), rxVersion.getMinor(), libVersion);
		
		if (status != STATUS_OK) {
			String msg = "Failed to initialize IntraCamJ library";
			RxLogWriter.writeLogMsg(msg, false);
			m_IsLoaded = false;
			throw new Exception(msg);
		}
		
		if (libVersion[0] != LIB_VERSION_MAJOR) {
			String msg = "Version Conflict. Library version is: " + 
			libVersion[0] + "." + libVersion[1] + 
			" Required version: " + 
			LIB_VERSION_MAJOR + "." + LIB_VERSION_MINOR;
			
			RxLogWriter.writeLogMsg(msg, false);
			m_IsLoaded = false;
			
			throw new Exception(msg);
		}
	}
	
	public void selectSource() throws Exception {
		if (! m_IsLoaded) {
			throw new Exception("IntraCam library is not loaded");
		}
	}

	/**
	 * Does not check m_IsLoaded. The native call returns the saved file name, or null with the
	 * reason in status[0].
	 */
	public String acquire(int preferredFormat) throws Exception	{
		int [] status = {0};

		String fileName = AcquireAndSave(preferredFormat, status);
		if (fileName == null) {
			// Codes without a message (1, 4 or unknown values) do not throw, so acquire can still
			// return null.
			throwPmTwainErr(status[0]);
		} 

		return fileName;
	}
	
	/**
	 * Maps a status code to a message, logs it with the T_TWAIN_ERROR prefix and throws it;
	 * unmatched codes leave msg null and the method returns quietly.
	 */
	private void throwPmTwainErr(int code) throws Exception {
		String msg = null;

		switch(code) {
			case STATUS_PMLIB_NOT_LOADED:
				msg = "Failed to load library IntraCamJ";
				break;
			case STATUS_TWAINLIB_NOT_LOADED:
				msg = "Failed to load IntraCam library";
				break;
			case STATUS_CREATE_WINDOW_FAILED:
				msg = "Failed to create a window for IntraCam";
				break;
			case STATUS_OPEN_DSM_FAILED:
				msg = "Failed to open TWAIN data source manager";
				break;
			case STATUS_DISPLAY_UI_FAILED:
				msg = "Failed to display user interface";
				break;
			case STATUS_OPEN_DSOURCE_FAILED:
				msg = "Failed to open TWAIN default data source";
				break;
			case STATUS_GET_IMAGE_INFO_FAILED:
				msg = "Unable to obtain image information (acquire)";
				break;
			case STATUS_COMPRESSSION_NOT_SUPPORTED:
				msg = "Only uncompressed images are supported currently";
				break;
			case STATUS_UNSUPPORTED_BIT_COUNT:
				msg = "Unsupported bit count. 8,16 or 24 bits per pixel are supported currently";
				break;
			case STATUS_TRANSFER_ABORTED:
				msg = "User aborted transfer or failure (acquire)";
				break;
			case STATUS_TRANSFER_FAILED:
				msg = "Could not save image to file";
				break;

		}

		if (msg != null) {
			RxLogWriter.writeLogMsg(ResImg.T_TWAIN_ERROR + " " + msg, true);
			
			throw new Exception(msg);
		}
	}
	
	/**
	 * These names and signatures must match the functions the loaded library exports; a mismatch
	 * surfaces as UnsatisfiedLinkError on the first call.
	 */
	private native int Initialize(int major, int minor, int [] libVersion);
	private native int SetKBHook(int major, int minor, int [] libVersion);

	private native int SelectSource (int index);
	private native String AcquireAndSave(int preferredFormat, int [] status);
	private native int Freeze(int index, int [] status);
	private native int Resume(int index, int [] status);
	private native int Save(int index, int [] status);
	private native int SetupSource(int index, int [] status);
	private native int SetupFormat(int index, int [] status);
	private native int SetupDisplay(int index, int [] status);
	
	private native String GetCaptureSources(int index, int [] status);
	private native String StartPreview(int captureSource, int useNativeRendering, int [] status);
	private native int StopPreview(int index, int [] status);
	private native int PausePreview(int index, int [] status);
	private native int SetPreviewPos(int x, int y, int [] status);
	private native int SetPreviewSize(int width, int height, int [] status);
	private native int SetPreviewLoc(int x, int y, int [] status);
	private native int EscPressed(int nPrevRes, int [] status);
	private native int AltKeyPressed(int [] status);
	
	/**
	 * This group of wrappers always passes index 0 and discards both the status and the native
	 * return value.
	 */
	public void freeze() {
		int [] status = {0};
		Freeze(0, status);
	}
	
	public void resume() {
		int [] status = {0};
		Resume(0, status);
	}
	
	public void save() {
		int [] status = {0};
		Save(0, status);
	}
	
	public void setupSource() {
		int [] status = {0};
		SetupSource(0, status);
	}
	
	public void setupFormat() {
		int [] status = {0};
		SetupFormat(0, status);
	}
	
	public void setupDisplay() {
		int [] status = {0};
		SetupDisplay(0, status);
	}

	/**
	 * The native side returns names joined by ';', e.g. "Cam A;Cam B" becomes two entries; a null
	 * or blank result gives an empty vector, and split drops trailing empty entries but keeps
	 * empty ones in between.
	 */
	public Vector<String> getCaptureSources () {
		
		Vector<String> v = new Vector<String>();
		int [] status = {0};

		String sources = GetCaptureSources(0, status);
		try {
			 if ((sources != null) && (sources.trim().length() > 0)) {
				String [] s = sources.split(";");
				if (s != null) {
					for (String so:s) {
						v.add(new String(so));
					}
				}
			 }
		}catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		return v;
	}
	
	/**
	 * Returns the status written by the native call, not its return value.
	 */
	public int setPreviewPos (int x, int y) {
		int [] status = {0};
		SetPreviewPos(x, y, status);
		return status[0];
	}
	
	public int setPreviewSize (int width, int height) {
		int [] status = {0};
		SetPreviewSize(width, height, status);
		return status[0];
	}
	
	public int startPreview(int captureSource, int useNativeRendering) {
		int [] status = {0};
		
		StartPreview(captureSource, useNativeRendering, status);
		
		return status[0];
	}
	
	public void stopPreview() {
		int [] status = {0};
		StopPreview(0, status);
	}
	
	public void pausePreview() {
		int [] status = {0};
		PausePreview(0, status);
	}
	
	/**
	 * Returns the native return value; the status array is ignored.
	 */
	public int escPressed(int nPrevRes) {
		int [] status = {0};
		return EscPressed(nPrevRes, status);
	}
	
	public int altKeyPressed() {
		int [] status = {0};
		return AltKeyPressed(status);
	}
	
	/**
	 * Manual test run: a worker thread initializes and starts a preview, while the main thread
	 * waits two seconds and prints the capture sources. Exceptions in the worker are swallowed,
	 * and the long sleeps keep both threads alive.
	 */
	public static void main(String[] args) {
		final CamWrapper twwr = new CamWrapper();
		try {
			Thread previewThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						twwr.init();
						twwr.startPreview(0, 1);
						Thread.sleep( 20000);
						System.out.println("return from preview");
						Thread.sleep( 2000000);
						
					} catch (Exception e1) {
					}
				}
			});
			previewThread.start();
			Thread.sleep( 2000);
			System.out.println("File: " + twwr.getCaptureSources());
			Thread.sleep(200000);
			
			
		} catch(Throwable e) {
			e.printStackTrace(System.out);
		}
	}
}
