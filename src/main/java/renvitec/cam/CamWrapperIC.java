/*
 * Second JNI wrapper, built like CamWrapper, for a library loaded as "intracam". A single static
 * attempt through ClassPathLibraryLoaderIC, with a System.loadLibrary fallback, sets the shared
 * static m_IsLoaded flag, and init hands the Romexis version to the native side and clears the
 * flag on a non-OK status. Public methods forward to native calls with a fresh one-element status
 * array. Besides the preview and still controls, it lists sources and compressors as ';'-separated
 * strings, forwards encoder, capture and playback settings including a file name, and copies data
 * into arrays supplied by the caller.
 */
package renvitec.cam;

import java.util.Vector;

import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

public class CamWrapperIC {
	
	public static final int STATUS_OK = 1;

	public static final int LIB_VERSION_MAJOR = 3;
	public static final int LIB_VERSION_MINOR = 1;
	
	private	static boolean m_IsLoaded = false;
	
	/**
	 * A single name with no 64-bit variant, unlike CamWrapper.
	 */
	private final static String LIB_INTRACAM = "intracam";
	
	//Library loader
	static {
		String libName = LIB_INTRACAM;
		
		try {
			boolean bRet = ClassPathLibraryLoaderIC.loadNativeLibrary();
			
			if (bRet) {
				m_IsLoaded = true;
				System.out.println ("Library " + libName + " loaded using temp dir.");
			} else {
				// In this branch the failure goes only to standard output; the exception branch
				// below also writes to the log.
				System.out.println ("Could not load library " + libName + " using classloader from temp dir. Use normal loading");
				// fall back to the library path
				try {
					System.loadLibrary(libName);
					
					m_IsLoaded = true;
				} catch (UnsatisfiedLinkError ex) {
					ex.printStackTrace(System.out);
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
	
	/**
	 * These signatures must match the library's exported JNI functions, or the first call fails
	 * with UnsatisfiedLinkError.
	 */
	private native int Initialize(int major, int minor, int [] libVersion);

	private native int Freeze(int index, int [] status);
	private native int Resume(int index, int [] status);
	private native int Save(int index, int [] status);
	private native int SetupSource(int index, int [] status);
	private native int SetupFormat(int index, int [] status);
	private native int SetupDisplay(int index, int [] status);
	private native int SetupVideoEncoderFilter(int compressionIndex, int [] status);
	private native int SetupAudioEncoderFilter(int compressionIndex, int [] status);
	private native String GetCaptureSources(int index, int [] status);
	private native String GetVideoCompressors(int [] status); 
	private native String GetAudioSources(int index, int [] status);
	private native String GetAudioCompressors(int [] status);
	private native String StartPreview(int captureSource, int useNativeRendering, int [] status);
	private native String StartVideoCapture(int captureSource, int compressionIndex, int useAudio, int useDirectCapture, 
			                                 int audioDevIndex, int audioCompressionIndex,  String fileName, int [] status);
	private native String PlaybackVideo(String fileName, int compressionIndex, int [] status);
	private native int StopPreview(int [] status);
	private native int StopCapture(int [] status);
	private native int PausePreview(int index, int [] status);
	private native int GetImage(byte [] byteArray);
	private native int GetImagePixs(int [] intArray);
	
	
	/**
	 * Checks only the returned status; libVersion is filled by the native call but not inspected.
	 */
	public void init() throws Exception {
		if (! m_IsLoaded) {
			throw new Exception("IntraCam/_64 library is not loaded");
		}
		int [] libVersion = {0, 0, 0, 0}; //major, minor, aux1, aux2
		
		RomexisVersion rxVersion = new RomexisVersion();
		int status = Initialize(rxVersion.getMajor(), rxVersion.getMinor(), libVersion);
		
		if (status != STATUS_OK) {
			String msg = "Failed to initialize IntraCam library";
			RxLogWriter.writeLogMsg(msg, false);
			// Shared static flag: after this, isLoaded is false for every instance.
			m_IsLoaded = false;
			throw new Exception(msg);
		}
	}
	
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
	 * Splits the ';'-separated native result, e.g. "A;B" gives two entries; null or blank gives an
	 * empty vector. The three list methods below use the same parsing.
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
	 * The native call receives index 0.
	 */
	public Vector<String> getAudioSources () {
		
		Vector<String> v = new Vector<String>();
		int [] status = {0};

		String sources = GetAudioSources(0, status);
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
	 * The native call takes no index; the parsing matches getCaptureSources.
	 */
	public Vector<String> getAudioCompressors() {
		Vector<String> v = new Vector<String>();
		int [] status = {0};

		String names = GetAudioCompressors(status);
		try {
			 if ((names != null) && (names.trim().length() > 0)) {
				String [] s = names.split(";");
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
	
	public Vector<String> getVideoCompressors() {
		Vector<String> v = new Vector<String>();
		int [] status = {0};

		String names = GetVideoCompressors(status);
		try {
			 if ((names != null) && (names.trim().length() > 0)) {
				String [] s = names.split(";");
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
	
	public int setPreviewPos (int x, int y) {
		int [] status = {0};
		return status[0];
	}
	
	public int setPreviewSize (int width, int height) {
		int [] status = {0};
		return status[0];
	}
	
	/**
	 * The String returned by the native call is discarded; only status[0] reaches the caller.
	 */
	public int startPreview(int captureSource, int useNativeRendering) {
		int [] status = {0};
		
		StartPreview(captureSource, useNativeRendering, status);
		
		return status[0];
	}
	
	
	/**
	 * All arguments, including fileName, pass to the native call unchanged; the returned String is
	 * discarded and only the status is returned.
	 */
	public int startVideoCapture(int captureSource, int compressionIndex,
			int useAudio, int useDirectCapture, int audioDevIndex,
			int audioCompressionIndex, String fileName) {
		int [] status = {0};
		
		StartVideoCapture(captureSource, compressionIndex, useAudio, useDirectCapture, audioDevIndex, audioCompressionIndex, fileName, status);
		
		return status[0];
	}
	
	/**
	 * Returns the status the native call writes for the given compressor index.
	 */
	public int setupVideoEncoderFilter(int compressionIndex) {
		int [] status = {0};
		
		SetupVideoEncoderFilter(compressionIndex, status);
		
		return status[0];
	}
	
	
	public int setupAudioEncoderFilter(int compressionIndex) {
		int [] status = {0};
		
		SetupAudioEncoderFilter(compressionIndex, status);
		
		return status[0];
	}
	
	/**
	 * The native call's String result is discarded; the status is returned.
	 */
	public int playbackVideo(String fileName, int compressionIndex) {
		int [] status = {0};
		
		PlaybackVideo(fileName, compressionIndex, status);
		
		return status[0];
	}
	
	
	/**
	 * Both stop methods discard the status and the native return value.
	 */
	public void stopPreview() {
		int [] status = {0};
		StopPreview(status);
	}
	
	public void stopCapture() {
		int [] status = {0};
		StopCapture(status);
	}
	
	public void pausePreview() {
		int [] status = {0};
		PausePreview(0, status);
	}
	
	/**
	 * The native call fills the caller's array in place and its int result is returned unchanged;
	 * this code does not check the array length.
	 */
	public int getImage(byte [] byteArray) {
		return GetImage(byteArray);
	}
	
	public int getImagePixs(int [] intArray) {
		return GetImagePixs(intArray);
	}
	
	public static boolean isLoaded() {
		return m_IsLoaded;
	}
	
	/**
	 * Manual test run: a worker thread initializes, starts a preview, waits 20 seconds and prints
	 * the capture sources, while the main thread sleeps about 22 seconds. Exceptions in the worker
	 * are swallowed.
	 */
	public static void main(String[] args) {
		final CamWrapperIC twwr = new CamWrapperIC();
		try {
			Thread test = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						twwr.init();
						twwr.startPreview(0, 1);
						Thread.sleep( 20000);
						System.out.println("return from preview");
						System.out.println("File: " + twwr.getCaptureSources());
						
					} catch (Exception e1) {
					}
				}
			});
			test.start();
			Thread.sleep( 2000);
			Thread.sleep(20000);		
			
		} catch(Throwable e) {
			e.printStackTrace(System.out);
		}
	}
}
